/*
 * AuthResult variant whose wire form holds only the registration flag and the number, with no code
 * hash, so codeHash stays unset.
 */
package auth.requests;

import transport.DataStream;

public class FirebaseAuthResult extends AuthResult {

	@Override
	public String toString() {
		return "TryFirebase{" +
				"phoneRegistered=" + phoneRegistered +
				"e164=" + e164 +
				'}';
	}

	@Override
	public void readFrom(DataStream stream, boolean safe) {
		phoneRegistered = stream.readBoolean(safe);
		e164 = stream.readString(safe);
	}

	@Override
	public int getClassId() {
		return -1011872569;
	}
}
