package app.calllog;

import android.text.format.DateUtils;

import com.cyvevo.ondjoss.R;

import app.chat.message.ActiveCall;
import app.chat.message.User;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.ui.ContactRowView;

/**
 * One call of the history as a contact row shows it: the other user, when and how long, with a
 * video or voice icon; a missed incoming call is highlighted.
 */
class CallRowData implements ContactRowView.ContactRowData {

    private final ActiveCall call;
    private final User user;

    CallRowData(ActiveCall call) {
        this.call = call;
        int self = AppPreferences.getInstance().getCurrentUserVersion();
        int other = call.callerId == self ? call.calleeId : call.callerId;
        this.user = ChatManager.getInstance().getUser(other);
    }

    private boolean isIncoming() {
        return call.callerId != AppPreferences.getInstance().getCurrentUserVersion();
    }

    @Override
    public int getIconRes() {
        return call.video ? R.drawable.ic_videocam_blue_grey_700_18dp : R.drawable.ic_call_blue_grey_700_18dp;
    }

    @Override
    public String getTitle() {
        return user != null ? user.getDisplayName() : "";
    }

    @Override
    public String getSubtitle() {
        return DateUtils.getRelativeTimeSpanString(call.date * 1000L).toString();
    }

    @Override
    public String getDetail() {
        return call.duration > 0 ? DateUtils.formatElapsedTime(call.duration) : "";
    }

    @Override
    public boolean isHighlighted() {
        return isIncoming() && call.duration == 0;
    }

    @Override
    public int getAvatarColor() {
        return user != null ? user.getDisplayColor() : 0;
    }

    @Override
    public String getAvatarUrl() {
        return user != null ? user.getPictureUrl() : null;
    }
}
