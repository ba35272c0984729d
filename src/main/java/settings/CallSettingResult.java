package settings;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Reply to a call setting change: the call and the value now in force.
 */
public class CallSettingResult extends RpcObject {

    public static final int CLASS_ID = 0x4bd3bf2c;

    public long callId;
    public boolean enabled;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static CallSettingResult read(DataStream stream, int constructor, boolean exception) {
        CallSettingResult result;
        switch (constructor) {
            case CallSettingResult.CLASS_ID:
                result = new CallSettingResult();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse CallSettingResult " + Integer.toHexString(constructor));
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
        callId = stream.readLong(exception);
        enabled = stream.readBool(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(callId);
        stream.writeBool(enabled);
    }
}
