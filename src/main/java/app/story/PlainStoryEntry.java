/*
 * StoryEntry kind holding only userId and unreadCount, written after its class id.
 */
package app.story;

import transport.DataStream;

public class PlainStoryEntry extends StoryEntry {
	@Override
	public int getClassId() {return 1538596361;}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
		stream.writeInt(userId);
		stream.writeInt(unreadCount);
	}
	@Override
	public void readFrom(DataStream stream, boolean _eof) {
		userId = stream.readInt(_eof);
		unreadCount = stream.readInt(_eof);
	}
}
