/*
 * Request carrying a phone number, code hash and a nextType string. AuthResult.create turns its
 * reply into an AuthResult or FirebaseAuthResult by class id, and ResendCodeRequest reuses these
 * fields.
 */
package auth.requests;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class PhoneCodeSent extends RpcObject implements RpcRequest<AuthResult> {

	public String phone;
	public String codeHash;
	public String nextType;

	@Override
	public void writeTo(DataStream out) {
		out.writeInt(getClassId());
		out.writeString(phone);
		out.writeString(codeHash);
		out.writeString(nextType);
	}

	@Override
	public int getClassId() {
		return 961199636;
	}

	@Override
	public AuthResult parseResponse(DataStream stream, int classId, boolean safe) {
		return AuthResult.create(stream, classId, safe);
	}
}
