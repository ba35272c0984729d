/*
 * Sends a phone number with its code hash and decodes the reply as a User through User.readUser,
 * which receives the reply's class id and the safe flag unchanged.
 */
package auth.requests;

import app.chat.message.User;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class PhoneCodeRequest extends RpcObject implements RpcRequest<User> {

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
		return -1287700328;
	}

	@Override
	public User parseResponse(DataStream stream, int classId, boolean safe) {
		return User.readUser(stream, classId, safe);
	}

}
