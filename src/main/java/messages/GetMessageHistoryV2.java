/*
 * History request form whose body is the peer, addOffset, limit, maxId and offsetDate in that
 * order; its fields and reply parsing come from MessageHistoryRequest.
 */
package messages;

import transport.DataStream;

public class GetMessageHistoryV2 extends MessageHistoryRequest {



    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        peer.writeTo(output);
        output.writeInt(addOffset);
        output.writeInt(limit);
        output.writeLong(maxId);
        // offsetDate is an int here, written after the long maxId.
        output.writeInt(offsetDate);
    }

    @Override
    public int getClassId() {
        return 2049871537;
    }

    @Override
    public String toString() {
        return "GetMessageHistoryV2{" +
                "peer=" + peer +
                ", addOffset=" + addOffset +
                ", limit=" + limit +
                ", maxId=" + maxId +
                ", offsetDate=" + offsetDate +
                "}";
    }
}
