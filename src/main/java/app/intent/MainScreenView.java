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
    void dismissDialog2();

    /** Sign-in by phone number. */
    void showLoading();

    /** The first-launch welcome. */
    void showRefreshing();

    /** Profile set-up after sign-in. */
    void hideRefreshing();

    /** A chat, by the arguments given. */
    void openWithArguments(Bundle args);

    /** A recipient's chat, by recipient id. */
    void onRestoreState(Bundle args);

    /** The story composer. */
    void openStoryEditor(Bundle args);

    /** Preview of shared media, then sending it to the chats picked. */
    void onSaveState(ArrayList<MediaItem> media, ArrayList<Long> chatIds, String caption, ArrayList<Variant> spans);

    void navigateTo(Class<? extends ToolbarFragment> screen, Bundle args);

    /** The group call screen. */
    void finishScreen();

    /** The 1:1 call screen. */
    void clearDevices();

    /** The forced-update wall. */
    void showNavigation();

    /** Play in-app update check. */
    void hideProgress();

    /** The "update available" dialog. */
    void runWhenReady(Runnable onUpdate);

    /** The "no more space" dialog. */
    void postRunnable(Runnable onClose);

    /** The passcode lock. */
    void setButtonsEnabled(boolean enabled, boolean animate);

    /** The chat picker for an incoming share. */
    void setLoadingVisible(boolean withStoryRow);

    /** Deep links: group, user, talk room, sticker set. */
    void showInfoDialog(String groupHash, String username, String roomHash, String stickerSet);

    /** The connection banner for a connection state. */
    void showErrorMessage(int state);

    void showEmptyState();

    /** True when no screen is stacked yet. */
    boolean isActive2();
}
