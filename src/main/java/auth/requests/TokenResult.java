/*
 * Holds one token string. writeTo emits the class id before it, while readFrom expects the id
 * already consumed and reads only the string.
 */
package auth.requests;

import rpc.RpcObject;
import transport.DataStream;

public class TokenResult extends RpcObject {

	public String token;

	@Override
	public void writeTo(DataStream out) {
		out.writeInt(getClassId());
		out.writeString(token);
	}

	@Override
	public int getClassId() {
		return 1794480271;
	}

	@Override
	public void readFrom(DataStream stream, boolean safe) {
		token = stream.readString(safe);
	}
}
