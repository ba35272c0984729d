package app.wire;

import rpc.RpcObject;
import transport.DataStream;

/**
 * A search filter sent with a history search.
 */
public abstract class InputObject extends RpcObject {
}
