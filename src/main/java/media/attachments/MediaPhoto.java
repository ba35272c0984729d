/*
 * Photo attachment encoded as flags, url when bit 1 is set, thumbUrl when bit 2 is set, then size
 * and caption. readFrom mirrors writeTo, so flags 1 puts only url between flags and size.
 */
package media.attachments;

import transport.DataStream;

public class MediaPhoto extends MediaContent {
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
		return -821756914;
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
