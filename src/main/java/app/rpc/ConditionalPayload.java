/*
 * Request of kind and flags whose optional string is written only when flag bit 1 is set. Reply
 * decoding is left to Envelope.create.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class ConditionalPayload extends RpcObject implements RpcRequest<Envelope> {

    public int kind, flags;
    public String extra;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(kind);
        s.writeInt(flags);
        // For example, flags 3 writes extra after the two ints; flags 2 ends the message after
        // flags, so the receiver must check the same bit.
        if ((flags & 1) != 0) {
            s.writeString(extra);
        }
    }

    @Override
    public int getClassId() {
        return 1053575498;
    }

    @Override
    public Envelope parseResponse(DataStream s, int magic, boolean exact) {
        return Envelope.create(s, magic, exact);
    }
}
