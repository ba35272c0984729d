/*
 * Request sending a sequence int and then a timestamp long after its class id; the reply is read
 * as a StoryGroup when its id matches StoryGroup's class id.
 */
package app.story;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class SequencedBox extends RpcObject implements RpcRequest<StoryGroup> {
	public int sequence;
	public long timestamp;
	@Override
	public int getClassId() {return -1786692503;}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
		stream.writeInt(sequence);
		stream.writeLong(timestamp);
	}
	@Override
	public StoryGroup parseResponse(DataStream stream, int classId, boolean _eof) {
		// A mismatched id yields null, or an AssertionError when _eof is set.
		if (classId != 879633734) {
			if (_eof) throw new AssertionError();
			return null;
		}
		StoryGroup response = new StoryGroup();
		response.readFrom(stream, _eof);
		return response;
	}
}
