/*
 * Request with no body: writeTo sends only its class id, and parseResponse builds a StoryBoxList
 * from the stream when the reply id equals StoryBoxList's class id.
 */
package app.story;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class EmptyBox extends RpcObject implements RpcRequest<StoryBoxList> {
	@Override
	public int getClassId() {
		return -1291342924;
	}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
	}
	@Override
	public StoryBoxList parseResponse(DataStream stream, int classId, boolean _eof) {
		// Any other reply id gives null, or an AssertionError when _eof is set.
		if (classId != -1682815176) {
			if (_eof) throw new AssertionError();
			return null;
		}
		StoryBoxList response = new StoryBoxList();
		response.readFrom(stream, _eof);
		return response;
	}
}
