/*
 * Abstract base holding the fields shared by two call-description types read from the stream. The
 * static read chooses the concrete class from the constructor id and lets that class's readFrom
 * fill these fields, so the wire layout lives in the subclasses. toString reports a subset of the
 * fields.
 */
package net.lordatro.schema;

import app.wire.core.Variant;
import theming.ThemeList;
import net.tl.WebPage;
import rpc.RpcObject;
import transport.DataStream;

import java.util.ArrayList;

public abstract class CallInfo extends RpcObject {
    public boolean canChangeJoinMuted;
    public boolean canInvite;
    public boolean canSpeakOnly;
    public long chatId;
    public int duration;
    public boolean joinMuted;
    /**
     * Latitude and longitude are boxed, so they can be null, and toString then prints "null".
     */
    public Double latitude;
    public boolean locationEnabled;
    public Double longitude;
    public String params;
    public String pinnedText;
    public int participantsCount;
    public ThemeList themes;
    public String title;
    public int version;
    public WebPage webPage;
    public boolean scheduled;
    public ArrayList<Variant> participants = new ArrayList<>();
    public int flags;
    public boolean newCanSpeak;
    public boolean handRaising;
    public boolean isRecording;
    public String lang;
    public String langName;

    // Picks the concrete subclass by its constructor id.
    public static CallInfo read(DataStream dataStream, int constructor, boolean exception) {
        // With exception true an unknown id throws AssertionError; with exception false it returns null and reads
        // nothing more from the stream.
        if (constructor != -1471415400) {
            // Id -1471415400 builds an AccountsListRequest and -576484746 builds a GroupCallInfo.
            // Both are then read through the same readFrom call.
            if (constructor != -576484746) {
                if (!exception) {
                    return null;
                }
                throw new AssertionError();
            }
            // The stream is already past the constructor id, which the caller read and passed in.
            CallInfo groupCallInfo = new GroupCallInfo();
            // The subclass reads its own fields, and exception is passed on so nested reads fail the same
            // way.
            groupCallInfo.readFrom(dataStream, exception);
            return groupCallInfo;
        }
        CallInfo callInfo = new AccountsListRequest();
        callInfo.readFrom(dataStream, exception);
        return callInfo;
    }

    @Override
    public String toString() {
        // Omits canInvite, canSpeakOnly, isRecording, flags and participants, and prints chatId
        // under the key "id".
        return super.toString() + "{join_muted=" + this.joinMuted + ", can_change_join_muted=" + this.canChangeJoinMuted + ", id=" + this.chatId + ", participants_count=" + this.participantsCount + ", params='" + this.params + "', version=" + this.version + ", duration=" + this.duration + ", pinnedText='" + this.pinnedText + "', webPage=" + this.webPage + ", newCanSpeak=" + this.newCanSpeak + ", handRaising=" + this.handRaising + ", locationEnabled=" + this.locationEnabled + ", title='" + this.title + "', themes=" + this.themes + ", lang='" + this.lang + "', langName='" + this.langName + "', lat=" + this.latitude + ", lon=" + this.longitude + ", scheduled=" + this.scheduled + "}";
    }

}
