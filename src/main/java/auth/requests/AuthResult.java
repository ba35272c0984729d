/*
 * Decodes a server reply holding a phone-registered flag, a code hash and a phone number. The
 * class id read ahead of the reply decides whether this type or FirebaseAuthResult is built, and
 * readFrom then consumes the fields in wire order.
 */
package auth.requests;

import rpc.RpcObject;
import transport.DataStream;

public class AuthResult extends RpcObject {
	public boolean phoneRegistered;
	public String codeHash;
	public String e164;

	public static AuthResult create(DataStream stream, int classId, boolean safe) {
		AuthResult object;

		switch (classId) {
			case 983350415:
				object = new AuthResult();
				break;
			case -1011872569:
				object = new FirebaseAuthResult();
				break;
			default:
				object = null;
				break;
		}

		// With safe set, an unknown id throws. Otherwise null is returned and the stream is left
		// unread.
		if (object == null && safe)
			throw new RuntimeException("Can not make instance " + Integer.toHexString(classId));

		if (object != null)
			object.readFrom(stream, safe);

		return object;
	}

	@Override
	public String toString() {
		return super.toString() + "{" +
				"phoneRegistered=" + phoneRegistered +
				", codeHash=" + codeHash +
				'}';
	}

	@Override
	public void readFrom(DataStream stream, boolean safe) {
		// The order boolean, code hash, number must match the encoding being read.
		phoneRegistered = stream.readBoolean(safe);
		codeHash = stream.readString(safe);
		e164 = stream.readString(safe);
	}

	@Override
	public int getClassId() {
		return 983350415;
	}
}
