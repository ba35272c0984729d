/*
 * A fixed-layout record of a flags word, a timestamp, seven strings and two ints, written and read
 * in the same order. Reading starts at parseTagged, which compares the tag against the record's
 * class id and then calls readFrom. Because readFrom consumes only the fields, the caller must
 * already have read the class id that writeTo emits. Bit 0 of flags mirrors active in both
 * directions.
 */
package app.wire;

import rpc.RpcObject;
import transport.DataStream;

public class DetailedRecord extends RpcObject {

    public int flags;
    public boolean active;
    public long timestamp;
    public String firstText;
    public String secondText;
    public String thirdText;
    public String fourthText;
    public String fifthText;
    public String sixthText;
    public String seventhText;
    public int minValue;
    public int maxValue;

    /**
     * On a tag mismatch it throws AssertionError when isTag is set and otherwise returns null
     * without reading from the stream.
     */
    public static DetailedRecord parseTagged(final DataStream stream, final int tag, final boolean isTag) {
        if (tag == 0x44D820D9) {
            DetailedRecord object = new DetailedRecord();
            object.readFrom(stream, isTag);
            return object;
        }

        if (isTag)
            throw new AssertionError();
        else
            return null;
    }

    @Override
    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        // Bit 0 is synced with active before writing and the other bits are kept; for example,
        // flags 0x3 with active false is written as 0x2.
        flags = active ? (flags | 0x1) : (flags & ~0x1);
        stream.writeInt(flags);
        stream.writeLong(timestamp);
        stream.g(firstText);
        stream.g(secondText);
        stream.g(thirdText);
        stream.g(fourthText);
        stream.g(fifthText);
        stream.g(sixthText);
        stream.g(seventhText);
        stream.writeInt(minValue);
        stream.writeInt(maxValue);
    }

    @Override
    public int getClassId() {
        return 0x44D820D9;
    }

    @Override
    public void readFrom(final DataStream stream, final boolean isTag) {
        flags = stream.e(isTag);
        active = (flags & 0x1) != 0;
        timestamp = stream.h(isTag);
        firstText = stream.a(isTag);
        secondText = stream.a(isTag);
        thirdText = stream.a(isTag);
        fourthText = stream.a(isTag);
        fifthText = stream.a(isTag);
        sixthText = stream.a(isTag);
        seventhText = stream.a(isTag);
        minValue = stream.e(isTag);
        maxValue = stream.e(isTag);
    }

}
