package app.main;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import app.base.BaseView;
import app.chat.AvatarHost;

import java.util.function.Consumer;

/**
 * Commands the main presenter sends to its screen.
 */
interface MainView extends BaseView
{
    void openUri(Uri uri);

    void showUnreadCount(Integer count);

    void openProfile(AvatarHost holder, String avatarUrl, String title);

    void showNearbyDisabled();

    void showGroupDiscussions();

    void bindLightThemeSwitch(boolean isDarkTheme, CompoundButton.OnCheckedChangeListener changeListener);

    void showSheet(Bundle extras);

    /**
     * The presenter passes the block action as onClick.
     */
    void confirmBlock(String title, Runnable onClick);

    void showUserInfo(String pseudo, String phoneNumber, String pictureUrl);

    void showEditDialog(Runnable onEditClick);

    /**
     * The presenter passes the call start as onValidation.
     */
    void confirmCall(boolean isVideo, Runnable onValidation);

    void showBadgeCount(int set);

    void refresh6();

    void openSettingsScreen();

    void openNewGroup();

    void openChat(Bundle extra);

    void openDirectTransfer();

    void showStories(Integer count);

    void openConnectedDevices();

    /**
     * onSelect receives the chosen item. The presenter passes isDiscuss as true for discussion
     * menus and false for contact menus.
     */
    void showPopupMenu(boolean showExtra, String discussTitle, boolean isDiscuss, boolean isContact, Consumer<MenuItem> onSelect);

    void openPayments();

    void setContactObserver(Runnable onContentChanged);

    void hideLoading10();

    void refreshContacts();

    void setNightMode(boolean nightMode);

    void openNearbyBrivovia();

    void hideIxlezaBadge();

    void updateThemeState();

    void showEmptyState();

    void openUrl(String shareUrl);

    /**
     * The presenter forwards the received count to showStories.
     */
    void requestStoryCount(Consumer<Integer> storiesReceiver);

    void openDiscussions();

    Activity getHostActivity();

    void openCreateGroup();

    void showAlertCount(Integer alertCount);

    void openCalls();

    void closeDrawer();

    void openImportantMessages();

    void showContent2();

    void showLoadingState();

    void openBrivovia();

    void openIxleza();

    void openContactSelector();
}
