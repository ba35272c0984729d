/*
 * Reply holding three lists of StoryEntry followed by a flags int. readFrom reads each list as a
 * count and that many tag-prefixed entries through StoryEntry.readStoryEntry, then flags. writeTo
 * writes the class tag and the same sequence, so each list keeps its position: an entry read into
 * second is written back second.
 */
package protocol;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;
import app.story.StoryEntry;

public class RecordBundle extends RpcObject {
    public static final int TAG = 176797395;

    @Override
    public int getClassId() {
        return TAG;
    }

    @Override
    public void readFrom(DataStream stream, boolean exact) {
        // The caller has read the class tag, so reading begins at the first list's count.
        int count = stream.readInt(exact);
        for (int i = 0; i < count; i++) {
            int tag = stream.readInt(exact);
            first.add(StoryEntry.readStoryEntry(stream, tag, exact));
        }

        count = stream.readInt(exact);
        for (int i = 0; i < count; i++) {
            int tag = stream.readInt(exact);
            second.add(StoryEntry.readStoryEntry(stream, tag, exact));
        }

        count = stream.readInt(exact);
        for (int i = 0; i < count; i++) {
            int tag = stream.readInt(exact);
            third.add(StoryEntry.readStoryEntry(stream, tag, exact));
        }

        // flags comes last, so it is read only after every entry of all three lists has been
        // consumed.
        flags = stream.readInt(exact);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(first.size());
        for (StoryEntry value : first) value.writeTo(stream);
        stream.writeInt(second.size());
        for (StoryEntry value : second) value.writeTo(stream);
        stream.writeInt(third.size());
        for (StoryEntry value : third) value.writeTo(stream);
        stream.writeInt(flags);
    }

    public ArrayList<StoryEntry> first = new ArrayList<>();
    public ArrayList<StoryEntry> second = new ArrayList<>();
    public ArrayList<StoryEntry> third = new ArrayList<>();
    public int flags;
}
