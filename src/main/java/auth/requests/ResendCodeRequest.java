/*
 * Reuses PhoneCodeSent's fields and reply decoding but writes its own class id with only the phone
 * number and code hash, so nextType never goes on the wire.
 */
package auth.requests;

import transport.DataStream;

@SuppressWarnings("WeakerAccess")
public class ResendCodeRequest extends PhoneCodeSent {

	@Override
	public void writeTo(DataStream out) {
		out.writeInt(getClassId());
		out.writeString(phone);
		out.writeString(codeHash);
	}

	@Override
	public int getClassId() {
		return -1728155202;
	}

	@Override
	public AuthResult parseResponse(DataStream stream, int classId, boolean safe) {
		return AuthResult.create(stream, classId, safe);

	}
}
