/*
 * Sends a phone number, flags, first and last names, a version number, language and device model,
 * and decodes the reply as a User.
 */
package auth.requests;

import app.chat.message.User;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class RegistrationRequest extends RpcObject implements RpcRequest<User> {

	public String phone;
	public int flags;
	public String firstName;
	public String lastName;
	public int version;
	public String language;
	public String deviceModel;

	@Override
	public void writeTo(DataStream out) {
		// Strings and ints interleave in this exact order, and reordering these writes changes the
		// bytes the receiver parses.
		out.writeInt(getClassId());
		out.writeString(phone);
		out.writeInt(flags);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeInt(version);
		out.writeString(language);
		out.writeString(deviceModel);
	}

	@Override
	public int getClassId() {
		return -2054335583;
	}

	@Override
	public User parseResponse(DataStream stream, int classId, boolean safe) {
		return User.readUser(stream, classId, safe);
	}

}
