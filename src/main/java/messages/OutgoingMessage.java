/*
 * Text send request written as class id, text, the entity id list with its size first, link, flags
 * and randomId; Message.create from app.wire2 reads the reply.
 */
package messages;

import java.util.ArrayList;

import transport.DataStream;
import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;

public class OutgoingMessage extends RpcObject implements RpcRequest<Message> {

    public String text;
    public ArrayList<Integer> entityIds = new ArrayList<>();
    public String link;
    public int flags;
    public long randomId;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeString(text);
        output.writeInt(entityIds.size());
        for (Integer i : entityIds) {
            // Each Integer is unboxed here, so a null element throws NullPointerException.
            output.writeInt(i);
        }
        output.writeString(link);
        output.writeInt(flags);
        output.writeLong(randomId);
    }

    @Override
    public int getClassId() {
        return 364665692;
    }

    @Override
    public Message parseResponse(DataStream input, int constructorId, boolean p) {
        return Message.create(input, constructorId, p);
    }
}
