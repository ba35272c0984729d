/*
 * StoryEntry kind that adds a lastMessageId long after userId and unreadCount.
 */
package app.story;

import transport.DataStream;

public class TimedStoryEntry extends StoryEntry {
	public long lastMessageId;
	@Override
	public int getClassId() {return -1746468602;}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
		stream.writeInt(userId);
		stream.writeInt(unreadCount);
		stream.writeLong(lastMessageId);
	}
	@Override
	public void readFrom(DataStream stream, boolean _eof) {
		userId = stream.readInt(_eof);
		unreadCount = stream.readInt(_eof);
		lastMessageId = stream.readLong(_eof);
	}
}
