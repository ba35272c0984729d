/*
 * Request mixing scalars with two counted string lists. The layout is kind, from, tags, to,
 * extras, payload, ttl, and the reply is built by Message.create.
 */
package app.rpc;

import java.util.ArrayList;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class QueryValue extends RpcObject implements RpcRequest<Message> {

    public int kind;
    public String from;
    /**
     * Not initialised by the class, so tags and extras must both be assigned before writeTo, or
     * size() throws NullPointerException.
     */
    public ArrayList<String> tags;
    public String to;
    public ArrayList<String> extras;
    public String payload;
    public long ttl;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(kind);
        s.writeString(from);
        // Each list is written as its size followed by that many strings. For example, two tags
        // write the int 2 and then two strings.
        s.writeInt(tags.size());
        for (String e : tags) {
            s.writeString(e);
        }
        s.writeString(to);
        s.writeInt(extras.size());
        for (String e : extras) {
            s.writeString(e);
        }
        s.writeString(payload);
        s.writeLong(ttl);
    }

    @Override
    public int getClassId() {
        return 2105965159;
    }

    @Override
    public Message parseResponse(DataStream s, int magic, boolean exact) {
        return Message.create(s, magic, exact);
    }
}
