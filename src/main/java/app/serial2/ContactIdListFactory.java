/*
 * Parameterless request that writes only its class id; the reply is accepted only when its tag
 * equals ContactIdList's class id.
 */
package app.serial2;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class ContactIdListFactory extends RpcObject implements RpcRequest<ContactIdList> {

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
    }

    @Override
    public int getClassId() {
        return -706525750;
    }

    @Override
    public ContactIdList parseResponse(DataStream in, int tag, boolean strict) {
        if (tag != 371563855) {
            if (!strict) return null;
            throw new AssertionError();
        }
        ContactIdList result = new ContactIdList();
        result.readFrom(in, strict);
        return result;
    }
}
