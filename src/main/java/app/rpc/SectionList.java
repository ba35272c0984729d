/*
 * Holds a counted list of sections that can be both encoded and decoded. Each Section writes its
 * own id, and readFrom reads that id before calling Section's factory.
 */
package app.rpc;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

public class SectionList extends RpcObject {

    public ArrayList<Section> sections = new ArrayList<>();

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(sections.size());
        for (Section sect : sections) {
            sect.writeTo(s);
        }
    }

    @Override
    public int getClassId() {
        return -957723817;
    }

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        int n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            sections.add(Section.deserialize(s, s.readInt(hasExtra), hasExtra));
        }
    }
}
