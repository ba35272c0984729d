/*
 * Request sending a user id and a count, whose reply is decoded as a TextMessage. parseResponse
 * accepts only TextMessage's class id. For any other id it throws when unknown is true and returns
 * null otherwise.
 */
package net.soltetix;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class UserCountMessage extends RpcObject implements RpcRequest<TextMessage> {

    public long userId;

    public int count;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(userId);
        s.writeInt(count);
    }

    @Override
    public int getClassId() {
        return -881150889;
    }

    @Override
    public TextMessage parseResponse(DataStream s, int classId, boolean unknown) {
        final TextMessage m;
        switch (classId) {
            case -1055113314: {
                m = new TextMessage();
                break;
            }
            default: {
                if (unknown) {
                    throw new AssertionError();
                } else {
                    return null;
                }
            }
        }
        // Fields are read only after the reply type has been matched.
        m.readFrom(s, unknown);
        return m;
    }
}
