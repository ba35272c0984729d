package net.lordatro.schema;

import rpc.RpcObject;
import transport.DataStream;

/**
 * A member of a live audio room. voiceActive, glowLevel and lastSpeakTime are local to the
 * speaking indicator and not written.
 */
public class Participant extends RpcObject {

    public int flags;
    public int userId;
    public int date;
    public int recordingState;
    public long raisedTime;
    public boolean muted;
    public boolean canSpeak;
    public boolean canManage;
    public boolean canUnmute;
    public boolean handRaised;
    public boolean kicked;
    public boolean voiceActive;
    public float glowLevel;
    public long lastSpeakTime;

    public static final int CLASS_ID = 0x5103e4c6;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static Participant read(DataStream stream, int constructor, boolean exception) {
        Participant result;
        switch (constructor) {
            case Participant.CLASS_ID:
                result = new Participant();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse Participant " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    /**
     * The booleans travel in flags: 1 muted, 2 can speak, 4 can manage, 8 can unmute, 16 hand
     * raised (raisedTime follows), 32 removed from the room.
     */
    private void applyFlags() {
        muted = (flags & 1) != 0;
        canSpeak = (flags & 2) != 0;
        canManage = (flags & 4) != 0;
        canUnmute = (flags & 8) != 0;
        handRaised = (flags & 16) != 0;
        kicked = (flags & 32) != 0;
    }

    private int collectFlags() {
        return (flags & ~63) | (muted ? 1 : 0) | (canSpeak ? 2 : 0) | (canManage ? 4 : 0)
                | (canUnmute ? 8 : 0) | (handRaised ? 16 : 0) | (kicked ? 32 : 0);
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        flags = stream.readInt(exception);
        userId = stream.readInt(exception);
        date = stream.readInt(exception);
        recordingState = stream.readInt(exception);
        if ((flags & 16) != 0) {
            raisedTime = stream.readLong(exception);
        }
        applyFlags();
    }

    @Override
    public void writeTo(DataStream stream) {
        flags = collectFlags();
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        stream.writeInt(userId);
        stream.writeInt(date);
        stream.writeInt(recordingState);
        if ((flags & 16) != 0) {
            stream.writeLong(raisedTime);
        }
    }
}
