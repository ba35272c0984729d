/*
 * Serializes a Variant subtype as its class id followed by the ints extra, index and offset. The
 * inherited flag and value are neither written nor read.
 */
package app.wire.core;

import transport.DataStream;

public class ExtendedVariant extends Variant {

    public int extra;

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeInt(extra);

        stream.writeInt(index);

        stream.writeInt(offset);

    }

    @Override
    public int getClassId() {

        return 2052430966;

    }

    @Override
    public void readFrom(DataStream stream, boolean preserve) {

        // The class id was already consumed by the caller, so reading starts at extra.
        extra = stream.readInt(preserve);

        index = stream.readInt(preserve);

        offset = stream.readInt(preserve);

    }

}
