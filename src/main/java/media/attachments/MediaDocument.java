/*
 * Document attachment written as class id, flags, url only if bit 1 is set, thumbUrl only if bit 2
 * is set, then size and caption. With flags 2, only thumbUrl sits between flags and size.
 */
package media.attachments;

import transport.DataStream;

public class MediaDocument extends MediaContent {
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
		return -1832386766;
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
