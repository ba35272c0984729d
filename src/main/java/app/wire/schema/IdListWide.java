/*
 * Same layout as IdListNarrow under a different class id. For example, ids [3, 9] goes out as 2,
 * 3, 9 after the class id, and reading appends to ids.
 */
package app.wire.schema;

import transport.DataStream;

public class IdListWide extends IdListBase {

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeInt(ids.size());

        for (int x : ids) {

            stream.writeInt(x);

        }

    }

    @Override
    public int getClassId() {

        return 1787731544;

    }

    @Override
    public void readFrom(DataStream stream, boolean preserve) {

        int bytes = stream.readInt(preserve);

        for (int i = 0; i < bytes; i++) {

            ids.add(stream.readInt(preserve));

        }

    }

}
