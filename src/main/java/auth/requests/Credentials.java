/*
 * Request carrying a phone number, code hash, first name and last name, whose reply is decoded as
 * a User by User.readUser.
 */
package auth.requests;

import app.chat.message.User;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class Credentials extends RpcObject implements RpcRequest<User> {
	public String phone;
	public String codeHash;
	public String firstName;
	public String lastName;

	@Override
	public void writeTo(DataStream out) {
		// The class id goes first so the receiver can pick a decoder, then the four strings in
		// this fixed order.
		out.writeInt(getClassId());
		out.writeString(phone);
		out.writeString(codeHash);
		out.writeString(firstName);
		out.writeString(lastName);
	}

	@Override
	public int getClassId() {
		return -1711983713;
	}

	@Override
	public User parseResponse(DataStream stream, int classId, boolean safe) {
		return User.readUser(stream, classId, safe);
	}
}
