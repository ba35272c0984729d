package app.intent;

import android.os.Bundle;

import java.util.ArrayList;

import app.base.BaseView;
import app.base2.ToolbarFragment;
import app.wire.core.Variant;
import media.MediaItem;

/**
 * The root screen as IntentPresenter drives it: which screen to show on launch, the screens
 * intents and links open, and the shell's banners and dialogs.
 */
public interface MainScreenView extends BaseView {

    /** Home (registered). */
    void showHome();

    /** Sign-in by phone number. */
    void showPhoneSignIn();

    /** The first-launch welcome. */
    void showWelcome();

    /** Profile set-up after sign-in. */
    void showProfileSetup();

    /** A chat, by the arguments given. */
    void openChat(Bundle args);

    /** A recipient's chat, by recipient id. */
    void openRecipientChat(Bundle args);

    /** The story composer. */
    void openStoryEditor(Bundle args);

    /** Preview of shared media, then sending it to the chats picked. */
    void previewSharedMedia(ArrayList<MediaItem> media, ArrayList<Long> chatIds, String caption, ArrayList<Variant> spans);

    void navigateTo(Class<? extends ToolbarFragment> screen, Bundle args);

    /** The group call screen. */
    void openGroupCall();

    /** The 1:1 call screen. */
    void openCallScreen();

    /** The forced-update wall. */
    void showObsoleteScreen();

    /** Play in-app update check. */
    void checkPlayUpdate();

    /** The "update available" dialog. */
    void showUpdateAvailableDialog(Runnable onUpdate);

    /** The "no more space" dialog. */
    void showNoSpaceDialog(Runnable onClose);

    /** The passcode lock. */
    void showPassCodeLock(boolean enabled, boolean animate);

    /** The chat picker for an incoming share. */
    void openSharePicker(boolean withStoryRow);

    /** Deep links: group, user, talk room, sticker set. */
    void openDeepLink(String groupHash, String username, String roomHash, String stickerSet);

    /** The connection banner for a connection state. */
    void showConnectionBanner(int state);

    void hideConnectionBanner();

    /** True when no screen is stacked yet. */
    boolean hasNoScreens();
}
