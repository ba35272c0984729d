/*
 * A request whose mask, written right after the class id, decides which strings follow; strings
 * whose bits are clear are not sent.
 */
package app.wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class FlaggedTexts extends RpcObject implements RpcRequest<Envelope> {

    public String firstText;
    public String secondText;
    public String thirdText;
    public String fourthText;
    public String fifthText;
    public int mask;

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(mask);
        // Bit 1 is only checked inside the bit 0 branch, so secondText is sent only when both bits
        // are set; mask 0x2 on its own sends nothing for it.
        if ((mask & (1 << 0)) != 0) {
            stream.g(firstText);
            if ((mask & (1 << 1)) != 0) {
                stream.g(secondText);
            }
        }
        // Bit 2 sends the last three strings together, in this order.
        if ((mask & (1 << 2)) != 0) {
            stream.g(thirdText);
            stream.g(fourthText);
            stream.g(fifthText);
        }
    }

    public int getClassId() {
        return 0xD8591FBB;
    }

    public Envelope parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return Envelope.create(stream, tag, isTag);
    }
}
