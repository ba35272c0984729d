/*
 * An Update written as its class id, pts and a title string; readFrom reads pts then title, with
 * the id already consumed.
 */
package app.wire2;

import transport.DataStream;

public class TextPayload extends Update{
    public String title;
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(pts);
        stream.writeString(title);
    }

    @Override
    public int getClassId() {
        return 0xd2d34c0e;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        pts = stream.readLong(exception);
        title = stream.readString(exception);
    }
}
