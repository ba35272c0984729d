package net.tl;

import java.util.ArrayList;

import transport.DataStream;

/**
 * A shared contact: its name (label), the user id when the contact uses the app, and its phone
 * numbers (strings) with the type of each (ints, parallel to strings).
 */
public class ListPayload extends ContactMedia {

    public static final int CLASS_ID = 0x6beef9f3;

    public int total;
    public ArrayList<String> strings = new ArrayList<>();
    public ArrayList<Integer> ints = new ArrayList<>();

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        label = stream.readString(exception);
        userId = stream.readLong(exception);
        total = stream.readInt(exception);
        int count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            strings.add(stream.readString(exception));
            ints.add(stream.readInt(exception));
        }
        contactName = label;
        phoneNumbers = strings;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(label);
        stream.writeLong(userId);
        stream.writeInt(total);
        stream.writeInt(strings.size());
        for (int i = 0; i < strings.size(); i++) {
            stream.writeString(strings.get(i));
            stream.writeInt(i < ints.size() ? ints.get(i) : 0);
        }
    }
}
