/*
 * Base for the two entry kinds, which share userId and unreadCount; readStoryEntry picks
 * TimedStoryEntry or PlainStoryEntry by class id, then that subclass reads its own fields.
 */
package app.story;

import rpc.RpcObject;
import transport.DataStream;

public abstract class StoryEntry extends RpcObject {
	public int userId;
	public int unreadCount;

	// Picks the concrete entry type by its class id
	public static StoryEntry readStoryEntry(DataStream stream, int classId, boolean _eof) {
		StoryEntry result;
		switch(classId) {
			case -1746468602: {
				result = new TimedStoryEntry();
				break;
			}
			case 1538596361: {
				result = new PlainStoryEntry();
				break;
			}
			// An unknown id returns before any field is read.
			default: {
				if (_eof) throw new AssertionError();
				return null;
			}
		}
		result.readFrom(stream, _eof);
		return result;
	}
}
