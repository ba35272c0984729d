/*
 * An Update2 whose readFrom reads only a long deadline and an int retries, so the lists and header
 * from Update2 stay unread.
 */
package app.wire2;

import transport.DataStream;

public class TimedUpdate extends Update2{
    public long deadline;
    public int retries;

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        deadline = stream.readLong(exception);
        retries = stream.readInt(exception);
    }

    @Override
    public int getClassId() {
        return 0x2ef21a9d;
    }
}
