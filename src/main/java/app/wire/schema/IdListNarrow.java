/*
 * Wire form is the class id, the id count, then each id as an int. readFrom appends to ids without
 * clearing it, so entries already present are kept.
 */
package app.wire.schema;

import transport.DataStream;

public class IdListNarrow extends IdListBase {

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeInt(ids.size());

        for (int x : ids) {

            stream.writeInt(x);

        }

    }

    @Override
    public int getClassId() {

        return -1857786324;

    }

    @Override
    public void readFrom(DataStream stream, boolean preserve) {

        int bytes = stream.readInt(preserve);

        for (int i = 0; i < bytes; i++) {

            ids.add(stream.readInt(preserve));

        }

    }

}
