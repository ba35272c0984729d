/*
 * Connects the settings list to DataManager: it supplies every value the adapter shows and turns
 * row events into stored changes. Each write is followed by refreshItems for the rows that show
 * the value or depend on it, because the adapter re-reads values only on rebind. Choosing a
 * ringtone is a round trip: onItemClick asks the view to open the picker with request code 1 or 2,
 * and onRingtoneResult stores the picked URI under the same code. A stored ringtone URI of null is
 * shown as default, and a blank one as silent.
 */
package app.sounds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import app.util.Utils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

class SoundsPresenter extends BasePresenter<SoundsView>
        implements NotificationsAdapter.SettingsSource, NotificationsAdapter.ActionListener {

    SoundsPresenter(SoundsView view) {
        super(view);
    }

    @Override
    public void onSwitchChanged(boolean isChecked, int position) {
        if (position == NotificationsAdapter.receiveNotifications) {
            getDataManager().setMsgNotificationEnabled(isChecked);
            // These four message rows take their enabled state from this switch, so they are
            // rebound to grey out or come back.
            getView().refreshItems(NotificationsAdapter.vibrateMessages,
                    NotificationsAdapter.ringtoneMessages,
                    NotificationsAdapter.ledColor,
                    NotificationsAdapter.priority);
        } else if (position == NotificationsAdapter.vibrateMessages) {
            // The remaining switches only persist the new value and trigger no rebind.
            getDataManager().setMsgNotificationVibrateEnabled(isChecked);
        } else if (position == NotificationsAdapter.priority) {
            getDataManager().setMsgNotificationPriorityEnabled(isChecked);
        } else if (position == NotificationsAdapter.vibrateCalls) {
            getDataManager().setCallRingVibrateEnabled(isChecked);
        } else if (position == NotificationsAdapter.contactJoined) {
            getDataManager().setContactJoinedEventNotificationEnabled(isChecked);
        }
    }

    @Override
    public void onItemClick(int position) {
        boolean msg = position == NotificationsAdapter.ringtoneMessages;

        if (msg || position == NotificationsAdapter.ringtoneCalls) {
            DataManager d = getDataManager();
            String ringUri = msg ? d.getMsgRingUri() : d.getCallRingUri();

            // A null stored value falls back to the system default URI, a blank one is passed as
            // null, and anything else is parsed. For example, a message tone that was never set
            // opens the picker at DEFAULT_NOTIFICATION_URI.
            Uri currentTone = ringUri != null ? (Utils.isBlank(ringUri) ? null : Uri.parse(ringUri)) : (msg ? Settings.System.DEFAULT_NOTIFICATION_URI : Settings.System.DEFAULT_RINGTONE_URI);
            Uri defTone = msg ? Settings.System.DEFAULT_NOTIFICATION_URI : Settings.System.DEFAULT_RINGTONE_URI;
            // Request code 1 picks the message tone, 2 the call tone.
            getView().pickRingtone(currentTone, msg ? 1 : 2, defTone);
        } else if (position == NotificationsAdapter.ledColor) {
            // labels and colors are parallel arrays in which index i names and holds the same
            // color, so the dialog's checked and chosen indexes map straight onto colors.
            String[] labels = {AppShell.getLocalizedString(R.string.red), AppShell.getLocalizedString(R.string.blue), AppShell.getLocalizedString(R.string.green),
                    AppShell.getLocalizedString(R.string.yellow), AppShell.getLocalizedString(R.string.cyan), AppShell.getLocalizedString(R.string.magenta),
                    AppShell.getLocalizedString(R.string.white)};

            int currentColor = getDataManager().getMsgLedColor();
            int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE};

            getView().showLedColorDialog(labels, Utils.indexOfInt(currentColor, colors), chosenIndex -> {
                // Picking the color that is already stored writes nothing and skips the refresh.
                if (colors[chosenIndex] == currentColor) return;
                getDataManager().setMsgLedColor(colors[chosenIndex]);
                getView().refreshItems(NotificationsAdapter.ledColor);
            });
        }
    }

    void onRingtoneResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result for request code 1 or 2 that carries data changes anything; a
        // cancelled picker leaves the stored URI as it was.
        boolean ok = resultCode == Activity.RESULT_OK;
        if (ok) {
            boolean isNotif = requestCode == 1;
            if (requestCode == 2 || isNotif) {
                if (data != null) {
                    Uri u = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null picked URI, which the picker returns for the silent choice, is stored
                    // as an empty string, and the title getters show that as silent.
                    String ringtonePickerUri = u != null ? u.toString() : "";

                    if (requestCode == 2) {
                        getDataManager().setCallRingUri(ringtonePickerUri);
                        getView().refreshItems(NotificationsAdapter.ringtoneCalls);
                    } else {
                        getDataManager().setMsgRingUri(ringtonePickerUri);
                        getView().refreshItems(NotificationsAdapter.ringtoneMessages);
                    }
                }
            }
        }
    }

    @Override
    public boolean isMsgNotificationEnabled() {
        return getDataManager().isMsgNotificationEnabled();
    }

    @Override
    public boolean isMsgPriorityEnabled() {
        return getDataManager().isMsgNotificationPriorityEnabled();
    }

    @Override
    public boolean isCallVibrateEnabled() {
        return getDataManager().isCallRingVibrateEnabled();
    }

    @Override
    public boolean isMsgVibrateEnabled() {
        return getDataManager().isMsgNotificationVibrateEnabled();
    }

    @Override
    public boolean isContactJoinedEnabled() {
        return getDataManager().isContactJoinedEventNotificationEnabled();
    }

    @Override
    public String getMsgRingtoneTitle() {
        String defTone = getDataManager().getMsgRingUri();
        // A null URI and the system default notification URI show default, and any other blank URI
        // shows silent. Any other URI shows the title RingtoneManager resolves for it (default when
        // it resolves none).
        return defTone == null ? AppShell.getLocalizedString(R.string.default_) : Utils.isBlank(defTone) ? AppShell.getLocalizedString(R.string.silent) : (!Settings.System.DEFAULT_NOTIFICATION_URI.equals(Uri.parse(defTone)) ? ringtoneTitle(defTone) : AppShell.getLocalizedString(R.string.default_));
    }

    /** The title the ringtone manager gives the tone; one it cannot resolve plays as the default. */
    private static String ringtoneTitle(String uri) {
        Ringtone ringtone = RingtoneManager.getRingtone(AppShell.appContext, Uri.parse(uri));
        return ringtone != null ? ringtone.getTitle(AppShell.appContext) : AppShell.getLocalizedString(R.string.default_);
    }

    @Override
    public String getCallRingtoneTitle() {
        String defTone = getDataManager().getCallRingUri();
        // Same rules as the message title, except that the system default ringtone URI is the one
        // shown as default.
        return defTone == null ? AppShell.getLocalizedString(R.string.default_) : Utils.isBlank(defTone) ? AppShell.getLocalizedString(R.string.silent) : (!Settings.System.DEFAULT_RINGTONE_URI.equals(Uri.parse(defTone)) ? ringtoneTitle(defTone) : AppShell.getLocalizedString(R.string.default_));
    }

    @Override
    public String getLedColorName() {
        int color = getDataManager().getMsgLedColor();
        // The label starts as white, so white and any color outside the six named ones both show
        // the white label; for example, a stored gray reads as white.
        int id = R.string.white;
        if (color == Color.RED) id = R.string.red;
        else if (color == Color.BLUE) id = R.string.blue;
        else if (color == Color.GREEN) id = R.string.green;
        else if (color == Color.YELLOW) id = R.string.yellow;
        else if (color == Color.CYAN) id = R.string.cyan;
        else if (color == Color.MAGENTA) id = R.string.magenta;

        return AppShell.getLocalizedString(id);
    }

    @Override
    public int getLedColor() {
        // Returns the raw stored value, which the adapter uses to tint the color name.
        return getDataManager().getMsgLedColor();
    }

}
