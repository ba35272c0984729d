/*
 * Defines a value carrying a flag byte, two ints and an optional String or Integer payload. It
 * also holds the factory that turns a class id read off a stream into a Variant or
 * ExtendedVariant. Writing emits the class id first. Reading expects the caller to have consumed
 * that id already and passed it to readVariant.
 */
package app.wire.core;

import transport.DataStream;
import rpc.RpcObject;

public class Variant extends RpcObject {

    public byte flag;

    public int index;

    public int offset;

    public Object value;



    /**
     * For an unknown class id this throws AssertionError when preserve is set. Otherwise it
     * returns null without reading any body.
     */
    public static Variant readVariant(DataStream stream, int classId, boolean preserve) {

        Variant value;

        switch (classId) {

            case 1567672745:

                value = new Variant();

                break;

            case 2052430966:

                value = new ExtendedVariant();

                break;

            default:

                if (preserve) {

                    throw new AssertionError();

                } else {

                    return null;

                }

        }

        value.readFrom(stream, preserve);

        return value;

    }

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeByte(flag);

        stream.writeInt(index);

        stream.writeInt(offset);

        // value type tag: 5 = String, 4 = Integer, 0 = none
        if (value != null) {

            if (value instanceof String) {

                stream.writeInt(5);

                stream.writeString((String) value);

                return;

            }

            if (value instanceof Integer) {

                stream.writeInt(4);

                stream.writeInt((Integer) value);

                return;

            }

        }

        // Reached for a null value and for any other payload type, such as a Long, which therefore
        // reads back as null.
        stream.writeInt(0);

    }

    @Override
    public int getClassId() {

        return 1567672745;

    }

    @Override
    public void readFrom(DataStream stream, boolean preserve) {

        flag = stream.readByte(preserve);

        index = stream.readInt(preserve);

        offset = stream.readInt(preserve);

        int magic = stream.readInt(preserve);

        // Tag 4 reads an int that is autoboxed into value, and tag 5 reads a string. Any other tag
        // leaves value null and reads nothing more.
        switch (magic) {

            case 4:

                value = stream.readInt(preserve);

                break;

            case 5:

                value = stream.readString(preserve);

                break;

            default:

                value = null;

                break;

        }

    }

}
