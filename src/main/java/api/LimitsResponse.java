package api;

import rpc.RpcObject;
import transport.DataStream;

/**
 * The invite link hash of a group.
 */
public class LimitsResponse extends RpcObject {

    public static final int CLASS_ID = 0x6157c53a;

    public String inviteHash;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static LimitsResponse read(DataStream stream, int constructor, boolean exception) {
        LimitsResponse result;
        switch (constructor) {
            case LimitsResponse.CLASS_ID:
                result = new LimitsResponse();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse LimitsResponse " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        inviteHash = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(inviteHash);
    }
}
