/*
 * Sends a phone number and code hash under its own class id and expects an AuthResult or
 * FirebaseAuthResult, chosen by AuthResult.create from the reply's class id.
 */
package auth.requests;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class SessionInfo extends RpcObject implements RpcRequest<AuthResult> {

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
		return -252446832;
	}

	@Override
	public AuthResult parseResponse(DataStream stream, int classId, boolean safe) {
		return AuthResult.create(stream, classId, safe);
	}
}
