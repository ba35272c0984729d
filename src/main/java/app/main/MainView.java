/*
 * Declares what the main screen must offer MainPresenter: navigation to other screens, badge and
 * counter updates, and access to the host Activity for starting calls. It also covers confirmation
 * dialogs and permission requests, which take the follow-up action as a Runnable or Consumer.
 */
package app.main;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import app.base.BaseView;
import app.chat.AvatarHost;

import java.util.function.Consumer;

interface MainView extends BaseView
{
    void openContactEditor(Uri uri);

    void showUnreadCount(Integer count);

    void openProfile(AvatarHost holder, String avatarUrl, String title);

    void showNearbyDisabled();

    void showGroupDiscussions();

    /**
     * isDarkTheme sets the switch's initial checked state; the presenter's listener treats checked
     * as dark.
     */
    void bindLightThemeSwitch(boolean isDarkTheme, CompoundButton.OnCheckedChangeListener changeListener);

    void openCreateBrivovia(Bundle extras);

    void confirmBlock(String title, Runnable onClick);

    void showUserInfo(String pseudo, String phoneNumber, String pictureUrl);

    void requestContactsPermission(Runnable onEditClick);

    void confirmCall(boolean isVideo, Runnable onValidation);

    void selectTab(int set);

    void refreshAudioBanner();

    void openSettingsScreen();

    void openGroupPicker();

    void openChat(Bundle extra);

    void openDirectTransfer();

    void showStories(Integer count);

    void openConnectedDevices();

    /**
     * showExtra is true when the user is in ChatManager.usersById, and isDiscuss is true for
     * discussion rows and false for contact rows. onSelect receives the tapped item.
     */
    void showPopupMenu(boolean showExtra, String discussTitle, boolean isDiscuss, boolean isContact, Consumer<MenuItem> onSelect);

    void openPayments();

    void requestContactSyncPermission(Runnable onContentChanged);

    void openSetupPrompt();

    void openDrawer();

    void setPaymentsVisible(boolean nightMode);

    void openNearbyBrivovia();

    void updateIxlezaBadge();

    void updateThemeState();

    void reloadBrivoviaFeed();

    void showBrivoviaLink(String shareUrl);

    void showStoryTypeMenu(Consumer<Integer> storiesReceiver);

    void openDiscussions();

    Activity getHostActivity();

    void openCreateGroup();

    void showAlertCount(Integer alertCount);

    void openCalls();

    void closeDrawer();

    void openImportantMessages();

    void requestNotificationPermission();

    void selectDiscussionsTab();

    void openBrivovia();

    void openIxleza();

    void openContactSelector();
}
