/*
 * Request carrying one timestamp long after its class id; as with LongListBox, the reply is read
 * as a MessageRange only when it carries MessageRange's id.
 */
package app.story;

import messages.MessageRange;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class TimestampBox extends RpcObject implements RpcRequest<MessageRange> {
	public long timestamp;
	@Override
	public int getClassId() {return -576978733;}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
		stream.writeLong(timestamp);
	}
	@Override
	public MessageRange parseResponse(DataStream stream, int classId, boolean _eof) {
		// Other ids return null, or throw AssertionError when _eof is true.
		if (classId != -1380011647) {
			if (_eof) throw new AssertionError();
			return null;
		}
		MessageRange response = new MessageRange();
		response.readFrom(stream, _eof);
		return response;
	}
}
