package messages;

import transport.DataStream;

public class GetMessageHistoryV2 extends MessageHistoryRequest {



    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getConstructorId());
        peer.writeTo(output);
        output.writeInt(addOffset);
        output.writeInt(limit);
        output.writeLong(maxId);
        output.writeInt(offsetDate);
    }

    @Override
    public int getConstructorId() {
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
