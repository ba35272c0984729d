package transport;

import rpc.RpcError;
import rpc.RpcObject;

/**
 * Result of one request: the parsed reply, or the error the server answered with.
 */
public interface RequestCallback<T extends RpcObject> {

    void onResult(T response, RpcError error);
}
