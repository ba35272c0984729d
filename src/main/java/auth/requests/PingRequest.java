/*
 * Request with no body beyond its class id. The reply is decoded by Envelope.create from the class
 * id that preceded it.
 */
package auth.requests;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class PingRequest extends RpcObject implements RpcRequest<Envelope> {
	@Override
	public void writeTo(DataStream out) {
		out.writeInt(getClassId());
	}

	@Override
	public int getClassId() {
		return -2090345885;
	}

	@Override
	public Envelope parseResponse(DataStream stream, int classId, boolean safe) {
		return Envelope.create(stream, classId, safe);
	}
}
