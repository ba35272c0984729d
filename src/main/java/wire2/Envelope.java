/*
 * Base for reply messages; create maps a class id already read from the stream to EmptyMessageA or
 * EmptyMessageB and lets that object read its body.
 */
package wire2;

import rpc.RpcObject;
import transport.DataStream;

public abstract class Envelope extends RpcObject {

    public static Envelope create(DataStream ds, int c, boolean strict) {
        Envelope obj;
        switch (c) {
            case -964185597:
                obj = new EmptyMessageB();
                break;
            case 569818601:
                obj = new EmptyMessageA();
                break;
            default:
                if (strict)
                    throw new AssertionError();
                return null;
        }
        obj.readFrom(ds, strict);
        return obj;
    }

}
