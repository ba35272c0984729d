/*
 * A request whose mask follows the class id and selects the optional parts: bit 0 sends
 * optionalFirst, and bit 1 sends optionalSecond and optionalNumber together.
 */
package app.wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class OptionalFields extends RpcObject implements RpcRequest<Envelope> {

    public String optionalFirst;
    public String optionalSecond;
    public int optionalNumber;
    public int mask;

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(mask);
        // The bits are independent: mask 0x2 sends only the second string and the number, mask 0x3
        // sends all three, and mask 0 sends only the mask.
        if ((mask & (1 << 0)) != 0) {
            stream.g(optionalFirst);
        }
        if ((mask & (1 << 1)) != 0) {
            stream.g(optionalSecond);
            stream.writeInt(optionalNumber);
        }
    }

    public int getClassId() {
        return 0x286C7E1D;
    }

    public Envelope parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return Envelope.create(stream, tag, isTag);
    }
}
