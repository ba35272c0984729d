/*
 * Writes only its class id and reads nothing, so the inherited ids list never goes on the wire.
 */
package app.wire.schema;

import transport.DataStream;

public class EmptyIdListA extends IdListBase {

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

    }

    @Override
    public int getClassId() {

        return 446129772;

    }

    @Override
    public void readFrom(DataStream stream, boolean preserve) {

    }

}
