/*
 * Request carrying a list of long ids, written as its class id, then a count, then each id; a
 * reply with MessageRange's id is read into a new MessageRange.
 */
package app.story;

import messages.MessageRange;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

import java.util.ArrayList;

public class LongListBox extends RpcObject implements RpcRequest<MessageRange> {
	public ArrayList<Long> ids = new ArrayList<>();
	@Override
	public int getClassId() {return -215423387;}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
		// The count goes before the ids so the reader knows how many longs follow; an empty list
		// writes just 0.
		stream.writeInt(ids.size());
		for (Long id : ids) {
			stream.writeLong(id);
		}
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
