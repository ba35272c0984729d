package app.wire2;

import transport.DataStream;

/**
 * Update holding userId and an int status, written and read as two ints in that order. toString
 * lists status before userId, which is the reverse of the wire order.
 */
public class UpdateUserStatus extends Update {
    public int status;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( userId );
        stream.writeInt( status );
    }

    @Override
    public int getClassId() {
        return -424691260;
    }

    @Override
    public String toString() {
        return "UpdateUserStatus{" +
                "status=" + status +
                ", userId=" + userId +
                '}';
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        userId = stream.readInt( exception );
        status = stream.readInt( exception );
    }
}
