/*
 * Reply for SequencedBox, holding story entries and users. Each list is written as a count
 * followed by elements carrying their class ids; readFrom sends each entry through
 * StoryEntry.readStoryEntry, so timed and plain entries can mix in one list.
 */
package app.story;

import app.chat.message.User;
import rpc.RpcObject;
import transport.DataStream;

import java.util.ArrayList;

public class StoryGroup extends RpcObject {
	public ArrayList<StoryEntry> entries = new ArrayList<>();
	public ArrayList<User> items = new ArrayList<>();
	@Override
	public int getClassId() {return 879633734;}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
		stream.writeInt(entries.size());
		for (StoryEntry entry : entries) {
			entry.writeTo(stream);
		}
		stream.writeInt(items.size());
		for (User item : items) {
			item.writeTo(stream);
		}
	}
	@Override
	public void readFrom(DataStream stream, boolean _eof) {
		int n = stream.readInt(_eof);
		// Entries come before users, as in writeTo; swapping the two would misread every field
		// that follows.
		for (int i = 0; i < n; i++) entries.add(StoryEntry.readStoryEntry(stream, stream.readInt(_eof),_eof));
		n = stream.readInt(_eof);
		for (int i = 0; i < n; i++) items.add(User.readUser(stream, stream.readInt(_eof),_eof));
	}
}
