/*
 * Grouped attachment encoded like the other media types, but with a count-prefixed list of tag
 * strings between size and caption.
 */
package media.attachments;

import transport.DataStream;

public class MediaGroup extends MediaContent {
	@Override
	public void writeTo(DataStream out) {
		out.writeInt(getClassId());
		out.writeInt(flags);
		if ((flags & 1) != 0) out.writeString(url);
		if ((flags & 2) != 0) out.writeString(thumbUrl);
		out.writeInt(size);
		out.writeInt(tags.size());
		for (String v : tags) out.writeString(v);
		out.writeString(caption);
	}

	@Override
	public int getClassId() {
		return -1170474793;
	}

	@Override
	public void readFrom(DataStream stream, boolean safe) {
		flags = stream.readInt(safe);
		if ((flags & 1) != 0) url = stream.readString(safe);

		if ((flags & 2) != 0) thumbUrl = stream.readString(safe);

		size = stream.readInt(safe);
		// The count is read once as the loop starts. Tags are appended to the existing list, so
		// reading into a reused object keeps earlier tags.
		for (int i = 0, m = stream.readInt(safe); i < m; i++) {
			tags.add(stream.readString(safe));
		}

		caption = stream.readString(safe);
	}
}
