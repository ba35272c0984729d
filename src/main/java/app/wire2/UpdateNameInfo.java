/*
 * Update carrying a user id and three strings. writeTo emits the class id, userId, firstName,
 * lastName and username, and readFrom reads them back in that order. Adding a field therefore
 * means changing both methods at the same position.
 */
package app.wire2;

import transport.DataStream;

public class UpdateNameInfo extends Update {
    public String firstName;
    public String lastName;
    public String username;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( userId );
        stream.writeString( firstName );
        stream.writeString( lastName );
        stream.writeString( username );
    }

    @Override
    public int getClassId() {
        return 712917303;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        userId = stream.readInt( exception );
        firstName = stream.readString( exception );
        lastName = stream.readString( exception );
        username = stream.readString( exception );
    }
}
