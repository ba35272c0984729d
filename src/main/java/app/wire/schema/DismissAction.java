/*
 * Action without fields: writing emits only the class id, and readFrom consumes nothing.
 */
package app.wire.schema;

import transport.DataStream;

public class DismissAction extends Action {

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

    }

    @Override
    public int getClassId() {

        return 1824842348;

    }

    @Override
    public void readFrom(DataStream stream, boolean preserve) {

    }

}
