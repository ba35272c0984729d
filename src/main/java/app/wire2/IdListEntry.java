/*
 * An Update written in the order peer, qts, date, maxId, then the ids only when maxId is -1.
 * readFrom mirrors that order exactly.
 */
package app.wire2;

import peers.Location2;
import transport.DataStream;

public class IdListEntry extends Update {
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        peer.writeTo(stream);
        stream.writeLong(qts);
        stream.writeInt(date);
        stream.writeLong(maxId);
        // a maxId of -1 means the ids follow one by one
        if(maxId == -1){
            // The count comes first, so the reader knows how many longs follow; a list of 3 ids
            // writes one int and then 3 longs.
            stream.writeInt(idList.size());
            for(long i: idList)
                stream.writeLong(i);
        }
    }

    @Override
    public int getClassId() {
        return 0x6d70c6e2;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        peer = Location2.read(stream, stream.readInt(exception), exception);
        qts = stream.readLong(exception);
        date = stream.readInt(exception);
        maxId = stream.readLong(exception);
        if(maxId == -1){
            int size = stream.readInt(exception);
            for(int i = 0; i < size; i++) {
                // Ids are appended to idList, so an entry read twice keeps the ids from both
                // reads.
                idList.add(stream.readLong(exception));
            }
        }
    }
}
