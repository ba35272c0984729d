package net.lordatro.schema;

import app.wire.core.Variant;
import net.tl.TlObject;
import net.tl.WebPage;
import theming.ThemeList;
import transport.DataStream;

/**
 * A running live room. The booleans travel in flags (1 join muted, 2 can change join muted,
 * 4 can invite, 8 speakers only, 16 new members can speak, 32 hand raising, 64 recording,
 * 128 scheduled) and flags gate the optional fields: 256 place, 512 pinned text, 1024 pinned
 * link, 2048 themes, 4096 language, 8192 call parameters.
 */
public class GroupCallInfo extends CallInfo {

    public static final int CLASS_ID = -576484746;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        flags = stream.readInt(exception);
        chatId = stream.readLong(exception);
        title = stream.readString(exception);
        participantsCount = stream.readInt(exception);
        version = stream.readInt(exception);
        duration = stream.readInt(exception);
        int count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            Variant participant = Variant.readVariant(stream, stream.readInt(exception), exception);
            if (participant == null) {
                return;
            }
            participants.add(participant);
        }
        joinMuted = (flags & 1) != 0;
        canChangeJoinMuted = (flags & 2) != 0;
        canInvite = (flags & 4) != 0;
        canSpeakOnly = (flags & 8) != 0;
        newCanSpeak = (flags & 16) != 0;
        handRaising = (flags & 32) != 0;
        isRecording = (flags & 64) != 0;
        scheduled = (flags & 128) != 0;
        locationEnabled = (flags & 256) != 0;
        if (locationEnabled) {
            latitude = stream.readDouble(exception);
            longitude = stream.readDouble(exception);
        }
        if ((flags & 512) != 0) {
            pinnedText = stream.readString(exception);
        }
        if ((flags & 1024) != 0) {
            webPage = (WebPage) TlObject.readObject(stream, stream.readInt(exception), exception);
        }
        if ((flags & 2048) != 0) {
            themes = ThemeList.read(stream, stream.readInt(exception), exception);
        }
        if ((flags & 4096) != 0) {
            lang = stream.readString(exception);
            langName = stream.readString(exception);
        }
        if ((flags & 8192) != 0) {
            params = stream.readString(exception);
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        flags = (flags & ~0x3fff) | (joinMuted ? 1 : 0) | (canChangeJoinMuted ? 2 : 0) | (canInvite ? 4 : 0)
                | (canSpeakOnly ? 8 : 0) | (newCanSpeak ? 16 : 0) | (handRaising ? 32 : 0) | (isRecording ? 64 : 0)
                | (scheduled ? 128 : 0) | (locationEnabled && latitude != null && longitude != null ? 256 : 0)
                | (pinnedText != null ? 512 : 0) | (webPage != null ? 1024 : 0) | (themes != null ? 2048 : 0)
                | (lang != null ? 4096 : 0) | (params != null ? 8192 : 0);
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        stream.writeLong(chatId);
        stream.writeString(title);
        stream.writeInt(participantsCount);
        stream.writeInt(version);
        stream.writeInt(duration);
        stream.writeInt(participants.size());
        for (Variant participant : participants) {
            participant.writeTo(stream);
        }
        if ((flags & 256) != 0) {
            stream.writeDouble(latitude);
            stream.writeDouble(longitude);
        }
        if ((flags & 512) != 0) {
            stream.writeString(pinnedText);
        }
        if ((flags & 1024) != 0) {
            webPage.writeTo(stream);
        }
        if ((flags & 2048) != 0) {
            themes.writeTo(stream);
        }
        if ((flags & 4096) != 0) {
            stream.writeString(lang);
            stream.writeString(langName);
        }
        if ((flags & 8192) != 0) {
            stream.writeString(params);
        }
    }
}
