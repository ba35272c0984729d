/*
 * Video attachment laid out like a photo under its own class id: flags, url only under bit 1,
 * thumbUrl only under bit 2, then size and caption. Reads must follow this order for later fields
 * to line up.
 */
package media.attachments;

import transport.DataStream;

public class MediaVideo extends MediaContent {
	@Override
	public void writeTo(DataStream out) {
		out.writeInt(getClassId());
		out.writeInt(flags);
		if ((flags & 1) != 0) out.writeString(url);
		if ((flags & 2) != 0) out.writeString(thumbUrl);
		out.writeInt(size);
		out.writeString(caption);
	}

	@Override
	public int getClassId() {
		return -476921140;
	}

	@Override
	public void readFrom(DataStream stream, boolean safe) {
		flags = stream.readInt(safe);
		if ((flags & 1) != 0) url = stream.readString(safe);

		if ((flags & 2) != 0) thumbUrl = stream.readString(safe);

		size = stream.readInt(safe);
		caption = stream.readString(safe);
	}
}
