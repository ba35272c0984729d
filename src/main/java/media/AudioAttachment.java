package media;

import app.chat.message.MessageItem;

/**
 * A recorded voice note (type 13) or an edited music clip (type 14) on its way to
 * MessageSender.sendAudioAttachment.
 */
public class AudioAttachment {

    public int type;
    public String path;
    public String mimeType;
    public long size;
    public long offset;
    /** Whole seconds, null when unknown. */
    public Integer duration;
    public String title;
    public String caption;
    public byte[] thumbnail;
    /** The recorder's waveform for a voice note. */
    public byte[] data;
    public byte[] extra;
    public long userId;
    public long dialogId;
    /** The message it replies to, or null. */
    public MessageItem message;
}
