/*
 * Base type for payloads, with a factory that maps an already-read class id to a new instance and
 * lets it read its fields. Unknown ids throw AssertionError when a is set and otherwise return
 * null.
 */
package payload;

import rpc.RpcObject;

import transport.DataStream;

public abstract class Payload extends RpcObject {

    public static Payload readPayload(DataStream m, int n, boolean a) {
        Payload p = null;

        switch (n) {
            case -1363576486:
                p = new EmptyPayload();
                break;
            case -1899219213:
                p = new ReadyPayload();
                break;
            default:
                if (a) {
                    throw new AssertionError();
                } else {
                    return null;
                }
        }

        p.readFrom(m, a);
        return p;
    }
}
