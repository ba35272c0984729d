/*
 * Contract for requests: serialize, report size, and parse a typed response by constructor id.
 */
package rpc;

import transport.DataStream;

public interface RpcRequest<T extends RpcObject> {

    void writeTo(DataStream stream);

    T parseResponse(DataStream stream, int constructor, boolean exception);

    int toBytes();

    void onSent();

}
