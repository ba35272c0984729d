/*
 * One user's box: user id, unread count, last message id and last message date. writeTo emits the
 * class id and then the four fields, and readFrom reads the fields back in the same order.
 */
package app.story;

import rpc.RpcObject;
import transport.DataStream;

public class StoryBox extends RpcObject {
	public int userId;
	public int unreadCount;
	public long lastMessageId;
	public int lastMessageDate;
	@Override
	public int getClassId() {return -522769949;}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
		stream.writeInt(userId);
		stream.writeInt(unreadCount);
		stream.writeLong(lastMessageId);
		stream.writeInt(lastMessageDate);
	}
	@Override
	public void readFrom(DataStream stream, boolean _eof) {
		// The order must match writeTo exactly, since the stream has no field tags: int, int,
		// long, int.
		userId = stream.readInt(_eof);
		unreadCount = stream.readInt(_eof);
		lastMessageId = stream.readLong(_eof);
		lastMessageDate = stream.readInt(_eof);
	}
	@Override
	public String toString() {
		return "StoryBox{" +
				"uid=" + userId +
				", unreadCount=" + unreadCount +
				", lastMid=" + lastMessageId +
				", lastMsgDate=" + lastMessageDate +
				'}';
	}

	/**
	 * The caller reads the class id and passes it in, as StoryBoxList does. Only this class's own
	 * id builds a box; any other id returns null, or throws AssertionError when _eof is set.
	 */
	public static StoryBox readStoryBox(DataStream stream, int classId, boolean _eof) {
		switch(classId) {
			case -522769949: {
				StoryBox result = new StoryBox();
				result.readFrom(stream, _eof);
				return result;
			} default: {
				if (_eof) throw new AssertionError();
				return null;
			}
		}
	}
}
