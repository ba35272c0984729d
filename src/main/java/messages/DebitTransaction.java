/*
 * Record holding one int, mask, written as the class id then mask; read builds one only for its
 * own class id.
 */
package messages;

import transport.DataStream;
import rpc.RpcObject;

public class DebitTransaction extends RpcObject {

    public int mask;

    public static DebitTransaction read(DataStream input, int constructorId, boolean p) {
        DebitTransaction response;
        switch (constructorId) {
            case -978796424:
                response = new DebitTransaction();
                break;
            default:
                // With p true an unknown id is an AssertionError; otherwise the caller gets null
                // and nothing more is read from input.
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readFrom(input, p);

        return response;
    }

    @Override
    public void writeTo(DataStream output) {

        output.writeInt(getClassId());
        output.writeInt(mask);
    }

    @Override
    public int getClassId() {
        return -978796424;
    }

    @Override
    public void readFrom(DataStream input, boolean p) {
        this.mask = input.readInt(p);
    }

}
