/*
 * Request that writes its class id, chatId and title in that order. It decodes the reply as a
 * MeasurementList only when the reply's leading id matches MeasurementList's class id.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class ChatInfo extends RpcObject implements RpcRequest<MeasurementList> {

    public int chatId;
    public String title;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(chatId);
        s.writeString(title);
    }

    @Override
    public int getClassId() {
        return -839769464;
    }

    @Override
    public MeasurementList parseResponse(DataStream s, int magic, boolean exact) {
        MeasurementList o;
        switch (magic) {
            case -1714364857:
                o = new MeasurementList();
                o.readFrom(s, exact);
                break;
            default:
                if (exact) {
                    throw new AssertionError("Bad magic " + Integer.toHexString(magic));
                }
                o = null;
                break;
        }
        return o;
    }
}
