/*
 * Sends a phone number and code hash and expects a TokenResult back.
 */
package auth.requests;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class PhoneCheckRequest extends RpcObject implements RpcRequest<TokenResult> {

	public String phone;
	public String codeHash;

	@Override
	public void writeTo(DataStream out) {
		out.writeInt(getClassId());
		out.writeString(phone);
		out.writeString(codeHash);
	}

	@Override
	public int getClassId() {
		return 1726838131;
	}

	@Override
	public TokenResult parseResponse(DataStream stream, int classId, boolean safe) {
		// Only 1794480271, the id TokenResult reports, is accepted. Any other id throws
		// AssertionError when safe is set and yields null otherwise.
		switch (classId) {
			case 1794480271:
				TokenResult authResult = new TokenResult();
				authResult.readFrom(stream, safe);
				return authResult;
			default:
				if (safe) {
					throw new AssertionError();
				}
				return null;
		}
	}
}
