package net.lordatro.schema;

import java.util.ArrayList;

import app.wire.core.Variant;
import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Changes a room's settings; flags say which fields are present: 1 newCanSpeak, 2 recording (with
 * its title), 4 handRaising, 8 title, 16 pinned text, 32 the pinned text's entities.
 */
public class EditGroupCallRequest extends RpcObject implements RpcRequest<Message> {

    public static final int CLASS_ID = 0x5e8a2b31;

    public int flags;
    public long chatId;
    public boolean newCanSpeak;
    public boolean recording;
    public String recordingTitle;
    public boolean handRaising;
    public String title;
    public String pinnedText;
    public ArrayList<Variant> pinnedEntities = new ArrayList<>();

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        stream.writeLong(chatId);
        if ((flags & 1) != 0) {
            stream.writeBool(newCanSpeak);
        }
        if ((flags & 2) != 0) {
            stream.writeBool(recording);
            stream.writeString(recordingTitle == null ? "" : recordingTitle);
        }
        if ((flags & 4) != 0) {
            stream.writeBool(handRaising);
        }
        if ((flags & 8) != 0) {
            stream.writeString(title);
        }
        if ((flags & 16) != 0) {
            stream.writeString(pinnedText);
        }
        if ((flags & 32) != 0) {
            stream.writeInt(pinnedEntities.size());
            for (Variant entity : pinnedEntities) {
                entity.writeTo(stream);
            }
        }
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        flags = stream.readInt(exception);
        chatId = stream.readLong(exception);
        if ((flags & 1) != 0) {
            newCanSpeak = stream.readBool(exception);
        }
        if ((flags & 2) != 0) {
            recording = stream.readBool(exception);
            recordingTitle = stream.readString(exception);
        }
        if ((flags & 4) != 0) {
            handRaising = stream.readBool(exception);
        }
        if ((flags & 8) != 0) {
            title = stream.readString(exception);
        }
        if ((flags & 16) != 0) {
            pinnedText = stream.readString(exception);
        }
        if ((flags & 32) != 0) {
            int count = stream.readInt(exception);
            for (int i = 0; i < count; i++) {
                Variant entity = Variant.readVariant(stream, stream.readInt(exception), exception);
                if (entity == null) {
                    return;
                }
                pinnedEntities.add(entity);
            }
        }
    }

    @Override
    public Message parseResponse(DataStream stream, int constructor, boolean exception) {
        return Message.create(stream, constructor, exception);
    }
}
