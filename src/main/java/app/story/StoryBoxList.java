/*
 * Reply holding three lists: boxes, users and messages. Each list is written as a count followed
 * by its elements, and each element starts with its own class id. readFrom reads a count, then
 * each element's id, and hands that id to the matching static reader.
 */
package app.story;

import app.chat.message.User;
import protocol.Message;
import rpc.RpcObject;
import transport.DataStream;

import java.util.ArrayList;

public class StoryBoxList extends RpcObject {
	public ArrayList<StoryBox> boxes = new ArrayList<>();
	public ArrayList<User> items = new ArrayList<>();
	public ArrayList<Message> entries = new ArrayList<>();
	@Override
	public int getClassId() {return -1682815176;}
	@Override
	public void writeTo(DataStream stream) {
		stream.writeInt(getClassId());
		stream.writeInt(boxes.size());
		for (StoryBox boxe : boxes) {
			boxe.writeTo(stream);
		}
		stream.writeInt(items.size());
		for (User item : items) {
			item.writeTo(stream);
		}
		stream.writeInt(entries.size());
		for (Message entry : entries) {
			entry.writeTo(stream);
		}
	}
	@Override
	public void readFrom(DataStream stream, boolean _eof) {
		int n = stream.readInt(_eof);
		// The id is read just before each element because the static readers take it as an
		// argument. A null returned for an unknown id is still added. readFrom appends, so the
		// lists hold only stream data on a fresh instance.
		for (int i = 0; i < n; i++) boxes.add(StoryBox.readStoryBox(stream, stream.readInt(_eof),_eof));
		n = stream.readInt(_eof);
		for (int i = 0; i < n; i++) items.add(User.readUser(stream, stream.readInt(_eof),_eof));
		n = stream.readInt(_eof);
		for (int i = 0; i < n; i++) entries.add(Message.read(stream, stream.readInt(_eof),_eof));
	}
}
