/*
 * Drives the main screen by turning bottom-navigation, drawer, popup-menu, bottom-sheet and
 * activity-result choices into calls on the MainView, reading users, chats and settings from the
 * ChatManager, AppDataStore and AppPreferences singletons. setupView registers for eight EventBus
 * event ids and fills the header. onPause drops the chat and contact events and onResume registers
 * them again, while onDestroy unregisters all eight. Every call action from menus, rows and
 * results goes through requestCall, which filters out restricted users and asks the view to
 * confirm before VoipCallLauncher starts the call. The ready2 flag, set by markLoaded, gates the
 * Brivovia tab.
 */
package app.main;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import app.chat.AvatarHost;
import app.chat.message.ActiveCall;
import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;
import app.contacts.AppDataStore;
import app.contacts.ContactLoader;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.ui.ListRowView;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.service.voip.VoipCallLauncher;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

public class MainPresenter<V extends MainView> extends BasePresenter<V> implements EventBus.NotificationListener
{
    /**
     * Set by markLoaded. Until then the Brivovia tab shows a please-wait message.
     */
    private boolean ready2;

    MainPresenter(final V view)
    {
        super(view);
    }

    /**
     * After this, onBottomNavSelected opens the Brivovia tab instead of showing please_wait__;
     * nothing in this class clears the flag again.
     */
    public void markLoaded()
    {
        ready2 = true;
    }

    /**
     * Sends the view back to the discussions tab and then opens the setup prompt; it does not
     * touch ready2.
     */
    public void resetLoadingState()
    {
        getView().selectDiscussionsTab();
        getView().openSetupPrompt();
    }

    /**
     * Receiver handed to showStoryTypeMenu; the chosen Integer goes straight back to showStories.
     */
    private void handleStoriesResult(Integer result)
    {
        getView().showStories(result);
    }

    /**
     * Passes ChatManager's darkMode flag to setPaymentsVisible; this runs once in setupView and
     * again on every NIGHT_MODE event.
     */
    private void updateNightMode()
    {
        getView().setPaymentsVisible(ChatManager.getInstance().darkMode);
    }

    public void setAlertCount(int count)
    {
        getView().showAlertCount(count);
    }

    public boolean shouldShowNewIndicator()
    {
        return getDataManager().shouldDisplayNewIndicatorOnIxleza();
    }

    /**
     * getMode() of a row serves as the user id here and in the other row handlers (findUser,
     * recipient_id, usersById).
     */
    private static void blockContact(ListRowView.RowData arg)
    {
        ChatManager.getInstance().blockUser(arg.getMode());
    }

    /**
     * Marks contacts as updated before reloading them, then has the data manager check its contact
     * observer; setupView passes it as the callback of requestContactSyncPermission.
     */
    private void checkContacts()
    {
        AppDataStore.getInstance().setContactsUpdated(true);
        AppDataStore.getInstance().loadContacts();
        getDataManager().checkContactObserver();
    }

    /**
     * A null user does nothing, a restricted user gets deleted_account, and any other user is
     * called only through the callback given to confirmCall.
     */
    private void requestCall(User user, boolean isVideo)
    {
        if(user != null && !user.isRestricted())
        {
            getView().confirmCall(isVideo, ()-> startCall(user, isVideo));
        }else if(user != null && user.isRestricted())
        {
            getView().showErrorCode(R.string.deleted_account);
        }
    }

    private void startCall(User user, boolean isVideo)
    {
        // Passes both the given User and a fresh lookup by user.id from ChatManager, so user.id
        // must be set.
        VoipCallLauncher.start(user, isVideo, getView().getHostActivity(), ChatManager.getInstance().findUser(user.id));
    }

    /**
     * getSubline() is the key for the contact lookup; with no matching lookup Uri the editor is
     * not opened and unsupported_action is shown instead.
     */
    private void editContact(ListRowView.RowData arg)
    {
        Uri editedUri = ContactLoader.findLookupUri(arg.getSubline());
        if(null == editedUri)
        {
            getView().showErrorCode(R.string.unsupported_action);
            return;
        }
        getView().openContactEditor(editedUri);
    }

    /**
     * The switch is bound with isDarkTheme(), so checked means dark and the stored light flag is
     * !isChecked. Unchecking while isDarkTheme() is true returns before anything changes.
     * Otherwise the colors are refreshed, the view and THEME listeners are told, the colors are
     * saved, and the MessageItem layout cache is cleared so cached layouts are not reused with the
     * old colors.
     */
    private void onLightThemeToggled(CompoundButton compoundButton, boolean isChecked)
    {
        if(!isChecked && isDarkTheme())
        {
            return;
        }
        getDataManager().setLightThemeEnabled(!isChecked);
        ThemeColors.refresh();

        MainView view = getView();
        view.updateThemeState();
        EventBus.getInstance().post(EventBus.THEME);
        ThemeColors.save();
        MessageItem.layoutCache.clear();
    }

    /**
     * Audio and video calls fall through to requestCall, and every other handled item returns
     * early. An unknown item id leaves u null, so requestCall does nothing. For block, a row whose
     * id is in usersById (isContact) is unblocked at once, and any other row is blocked only after
     * confirmBlock.
     */
    private void onContactMenuItem(ListRowView.RowData data, int position, boolean isContact, MenuItem action)
    {
        boolean isVideo = false;
        User u = null;
        int key = action.getItemId();
        if(key == R.id.action_make_audio_call)
        {
            u = ChatManager.getInstance().findUser(data.getMode());
        }else
        {
            if(key == R.id.action_make_video_call)
            {
                u = ChatManager.getInstance().findUser(data.getMode());
                isVideo = true;
            }else if(key == R.id.action_start_conversation)
            {
                openContactChat(data, position);
                return;
            }else if(key == R.id.action_edit)
            {
                getView().requestContactsPermission(()-> editContact(data));
                return;
            }else if(key == R.id.action_block)
            {
                if(isContact)
                {
                    ChatManager.getInstance().unblockUser(data.getMode());
                }else
                {
                    getView().confirmBlock(data.getTitle(), ()-> blockContact(data));
                }
                return;
            }
        }
        requestCall(u, isVideo);
    }

    /**
     * The User is resolved by showDiscussMenu before the menu opens, so the call items need no
     * lookup here; unknown item ids are ignored.
     */
    private void onDiscussMenuItem(User user, ActiveCall discuss, int position, MenuItem item)
    {
        int key = item.getItemId();
        if(key == R.id.action_make_audio_call)
        {
            requestCall(user, false);
        }else if(key == R.id.action_make_video_call)
        {
            requestCall(user, true);
        }else if(key == R.id.action_start_conversation)
        {
            openDiscuss(discuss, position);
        }else if(key == R.id.action_delete)
        {
            ChatManager.getInstance().deleteDiscussion(discuss);
        }
    }

    public void openDiscuss(ActiveCall discuss, int position)
    {
        Bundle extras = new Bundle();
        int currentUserSid = AppPreferences.getInstance().getCurrentUser().id;
        // The recipient is the side that is not the current user. With current user 7, caller 7
        // and callee 9 the chat opens for 9, and with current user 5 it falls to the caller, 7.
        int recipientId = discuss.callerId == currentUserSid ? discuss.calleeId : discuss.callerId;
        extras.putInt("recipient_id", recipientId);
        getView().openChat(extras);
    }

    /**
     * Each known tab id maps to one view action; any other id throws IllegalStateException, so a
     * new tab needs its own branch here.
     */
    public void onBottomNavSelected(int id)
    {
        if(id == R.id.navigation_contacts)
        {
            getView().close();
        }else if(id == R.id.navigation_discusses)
        {
            getView().openDiscussions();
        }else if(id == R.id.navigation_stories)
        {
            getView().showStoryTypeMenu(this::handleStoriesResult);
        }else if(id == R.id.navigation_calls)
        {
            getView().openCalls();
        }else if(id == R.id.navigation_brivovia)
        {
            if(!ready2)
            {
                getView().showErrorCode(R.string.please_wait__);
                return;
            }
            getView().openBrivovia();
        }else
        {
            throw new IllegalStateException();
        }
    }

    public void showContactMenu(ListRowView.RowData data, int position)
    {
        // Membership in usersById decides the showExtra flag and whether the block item later
        // unblocks; the last menu flag is true when the row has a subline.
        boolean isContact = ChatManager.getInstance().usersById.indexOfKey(data.getMode()) >= 0;
        getView().showPopupMenu(isContact, data.getTitle(), false, data.getSubline() != null, (item)-> onContactMenuItem(data, position, isContact, item));
    }

    public void showDiscussMenu(ActiveCall discuss, int position)
    {
        int currentUserId = AppPreferences.getInstance().getCurrentUser().id;
        // Resolves the other party the same way openDiscuss does; if ChatManager has no User for
        // that id, no menu is shown.
        int id = discuss.callerId == currentUserId ? discuss.calleeId : discuss.callerId;
        boolean isUser = ChatManager.getInstance().usersById.indexOfKey(id) >= 0;
        User u = ChatManager.getInstance().findUser(id);
        if(u == null)
        {
            return;
        }
        getView().showPopupMenu(isUser, discuss.getTitle(), true, AppDataStore.getInstance().isContact(id),
               (item)-> onDiscussMenuItem(u, discuss, position, item));
    }

    public void openChatById(long chatId)
    {
        Bundle extra = new Bundle();
        extra.putLong("chat_id", chatId);
        getView().openChat(extra);
    }

    public void openSettings()
    {
        getView().openSettingsScreen();
    }

    public void setBadgeCount(int count)
    {
        getView().selectTab(count);
    }

    /**
     * Rows with a non-blank avatar URL open the profile view on tap; only rows without one open
     * the discussion directly.
     */
    public void onDiscussClick(AvatarHost holder, ActiveCall call, int position)
    {
        String avatarUrl = call.getAvatarUrl();
        if(Utils.isBlank(avatarUrl))
        {
            openDiscuss(call, position);
        }else
        {
            getView().openProfile(holder, avatarUrl, call.getTitle());
        }
    }

    @Override
    public void onResume()
    {
        // Re-registers the two events that onPause drops; the other six stay registered from
        // setupView until onDestroy.
        super.onResume();
        EventBus.getInstance().register(this, EventBus.CHATS_CHANGED);
        EventBus.getInstance().register(this, EventBus.CONTACTS_CHANGED);
        getView().refreshAudioBanner();
    }

    /**
     * Calls back the participant who is not the current user, keeping the same media: call.video
     * picks video or audio. An unknown user is ignored.
     */
    public void callDiscussPeer(ActiveCall call, int position)
    {
        int currentUserId = AppPreferences.getInstance().getCurrentUser().id;
        int otherUserId = call.callerId == currentUserId ? call.calleeId : call.callerId;
        User u = ChatManager.getInstance().findUser(otherUserId);
        if(u != null)
        {
            requestCall(u, call.video);
        }
    }

    /**
     * Same rule as onDiscussClick: a non-blank avatar opens the profile, otherwise the contact's
     * chat opens.
     */
    public void onContactClick(AvatarHost holder, ListRowView.RowData data, int position)
    {
        String avatarUrl = data.getAvatarUrl();
        if(Utils.isBlank(avatarUrl))
        {
            openContactChat(data, position);
        }else
        {
            getView().openProfile(holder, avatarUrl, data.getTitle());
        }
    }

    public void openContactChat(ListRowView.RowData data, int position)
    {
        Bundle extras = new Bundle();
        extras.putInt("recipient_id", data.getMode());
        getView().openChat(extras);
    }

    public void onNavMenuItemSelected(int id)
    {
        // Dark-mode and settings items leave the drawer open; every other id closes it first,
        // including ids that no branch handles.
        if(id != R.id.nav_dark_mode && id != R.id.nav_settings)
        {
            getView().closeDrawer();
        }
        if(id == R.id.nav_help)
        {
            getView().showError("https://www.chatapp.example/help");
        }else if(id == R.id.nav_connected_devices)
        {
            getView().openConnectedDevices();
        }else if(id == R.id.nav_new_group)
        {
            getView().openCreateGroup();
        }else if(id == R.id.nav_new_ixleza)
        {
            getView().openIxleza();
            // The new indicator is cleared only the first time, after which the view redraws the
            // badge.
            if(shouldShowNewIndicator())
            {
                getDataManager().setShouldDisplayNewIndicatorOnIxleza(false);
                getView().updateIxlezaBadge();
            }
        }else if(id == R.id.nav_invite)
        {
            getView().close();
        }else if(id == R.id.nav_settings)
        {
            getView().openSettingsScreen();
        }else if(id == R.id.nav_nearby_brivovia)
        {
            // Location services must be on for the nearby screen; otherwise showNearbyDisabled is
            // called.
            if(Utils.isLocationEnabled())
            {
                getView().openNearbyBrivovia();
            }else
            {
                getView().showNearbyDisabled();
            }
        }else if(id == R.id.nav_group_discussions)
        {
            getView().showGroupDiscussions();
        }else if(id == R.id.nav_important_messages)
        {
            getView().openImportantMessages();
        }else if(id == R.id.nav_payments)
        {
            getView().openPayments();
        }else if(id == R.id.nav_direct_transfer)
        {
            getView().openDirectTransfer();
        }
    }

    public void openAccount()
    {
        getView().openSettingsScreen();
    }

    public void refreshUi()
    {
        getView().openDrawer();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the eight ids registered in setupView; CHATS_CHANGED and CONTACTS_CHANGED
        // may already be off after onPause.
        EventBus.getInstance().unregister(this, EventBus.CURRENT_USER);
        EventBus.getInstance().unregister(this, EventBus.CHATS_CHANGED);
        EventBus.getInstance().unregister(this, EventBus.CONTACTS_CHANGED);
        EventBus.getInstance().unregister(this, EventBus.NIGHT_MODE);
        EventBus.getInstance().unregister(this, EventBus.UNREAD_COUNT);
        EventBus.getInstance().unregister(this, EventBus.ALERT_COUNT);
        EventBus.getInstance().unregister(this, EventBus.STORIES);
        EventBus.getInstance().unregister(this, EventBus.BADGE_COUNT);
    }

    public void onBottomSheetChoice(int choice)
    {
        // Choices above 4 show coming_soon, 1 opens the group picker and 3 the contact selector.
        // Any other value up to 4, such as 2, opens the creator directly with sheet_choice 2.
        // onActivityResultData keys 5 and 6 later open the creator with sheet_choice 1 and 3.
        if(choice > 4)
        {
            getView().showErrorCode(R.string.coming_soon);
        }else
        {
            if(choice == 1)
            {
                getView().openGroupPicker();
            }else if(choice == 3)
            {
                getView().openContactSelector();
            }else
            {
                Bundle extras = new Bundle();
                extras.putInt("sheet_choice", choice);
                getView().openCreateBrivovia(extras);
            }
        }
    }

    @Override
    public void onEvent(int id, Object... args)
    {
        // A CURRENT_USER event with no user refreshes the view instead of filling the header,
        // NIGHT_MODE updates payments, and the six list and counter events only refresh the audio
        // banner.
        if(id == EventBus.CURRENT_USER)
        {
            User u = getDataManager().getCurrentUser();
            if(u == null)
            {
                getView().refresh();
            }else
            {
                getView().showUserInfo(u.getPseudo(), u.e164Phone, u.getPictureUrl());
            }
        }else if(id == EventBus.NIGHT_MODE)
        {
            updateNightMode();
        }else if(id == EventBus.CHATS_CHANGED || id == EventBus.CONTACTS_CHANGED || id == EventBus.UNREAD_COUNT ||
                id == EventBus.STORIES || id == EventBus.ALERT_COUNT || id == EventBus.BADGE_COUNT)
        {
            getView().refreshAudioBanner();
        }
    }

    public void openMessage(MessageItem message)
    {
        long chatId;
        Bundle extra = new Bundle();
        // The sign of getDialogId() picks the target: 15 opens recipient_id 15, -42 opens chat_id
        // 42, and 0 opens chat_id 0.
        if(message.getDialogId() > 0)
        {
            chatId = message.getDialogId();
            extra.putInt("recipient_id", (int)chatId);
        }else
        {
            chatId = -message.getDialogId();
            extra.putLong("chat_id", chatId);
        }
        extra.putLong("start_msg_id", message.getId());
        getView().openChat(extra);
    }

    public void setUnreadCount(int count)
    {
        getView().showUnreadCount(count);
    }

    public void onActivityResultData(int key, boolean success, Bundle data)
    {
        // Unsuccessful results and any key other than 1, 2, 4, 5 and 6 are ignored.
        if(!success)
        {
            return;
        }
        if(key == 1)
        {
            if(data == null)
            {
                return;
            }
            int tempUserSid = data.getInt("discuss_add.extra_user_sid", -1);
            // -1 is the default when the extra is missing, so the branch ends without opening a
            // chat.
            if(tempUserSid == -1)
            {
                return;
            }
            Bundle extra = new Bundle();
            extra.putInt("recipient_id", tempUserSid);
            getView().openChat(extra);
        }else if(key == 2)
        {
            if(data == null)
            {
                return;
            }
            User u = ChatManager.getInstance().findUser(data.getInt("call_add.extra_user", -1));
            if(u == null)
            {
                return;
            }
            int action = data.getInt("call_add.extra_requested_action", -1);
            if(action == -1)
            {
                return;
            }
            // Action 1 requests an audio call and 2 a video call; any other value does nothing.
            if(action == 1)
            {
                requestCall(u, false);
            }else if(action == 2)
            {
                requestCall(u, true);
            }
        }else if(key == 4)
        {
            if(data != null)
            {
                // The share link is baseUrl + "/talk/" + access_hash, so token abc gives
                // <baseUrl>/talk/abc; the feed reloads whether or not a hash came back.
                if(data.containsKey("access_hash"))
                {
                    String token = data.getString("access_hash");
                    String url = ChatManager.getInstance().baseUrl + "/talk/" + token;
                    getView().showBrivoviaLink(url);
                }
            }
            getView().reloadBrivoviaFeed();
        }else if(key == 5)
        {
            ArrayList<Long> list = data == null ? null : (ArrayList)data.getSerializable("ids");
            // Exactly one id must come back; zero, several or no bundle refreshes the view
            // instead.
            if(list == null || list.size() != 1)
            {
                getView().refresh();
                return;
            }
            long id = list.get(0);
            // The id is negated for the chat, so id 42 looks up chat -42 and passes chat_id -42 to
            // the creator.
            Chat chat = ChatManager.getInstance().findChat(-id);
            if(chat == null)
            {
                return;
            }
            if(!chat.isAllowedForMembers())
            {
                getView().showErrorCode(R.string.brivovia_action_prohibited_by_administrator);
                return;
            }
            Bundle extras = new Bundle();
            extras.putInt("sheet_choice", 1);
            extras.putLong("chat_id", -id);
            getView().openCreateBrivovia(extras);
        }else if(key == 6)
        {
            ArrayList<Integer> ids = data == null ? null : data.getIntegerArrayList("result");
            // A null or empty selection does nothing; otherwise the ids go to the creator with
            // sheet_choice 3.
            if(ids == null || ids.isEmpty())
            {
                return;
            }
            Bundle extras = new Bundle();
            extras.putInt("sheet_choice", 3);
            extras.putIntegerArrayList("contacts", ids);
            getView().openCreateBrivovia(extras);
        }
    }

    @Override
    public void onPause()
    {
        // Drops the two list events while paused; onResume registers them again.
        EventBus.getInstance().unregister(this, EventBus.CHATS_CHANGED);
        EventBus.getInstance().unregister(this, EventBus.CONTACTS_CHANGED);
        super.onPause();
    }

    /**
     * Registers all eight events, selects the discussions tab, applies night mode and binds the
     * theme switch to the current dark state. Without a current user it only refreshes the view.
     * With one it fills the header and then asks for contact-sync and notification permissions.
     */
    public void setupView()
    {
        EventBus.getInstance().register(this, EventBus.CURRENT_USER);
        EventBus.getInstance().register(this, EventBus.CHATS_CHANGED);
        EventBus.getInstance().register(this, EventBus.CONTACTS_CHANGED);
        EventBus.getInstance().register(this, EventBus.NIGHT_MODE);
        EventBus.getInstance().register(this, EventBus.UNREAD_COUNT);
        EventBus.getInstance().register(this, EventBus.ALERT_COUNT);
        EventBus.getInstance().register(this, EventBus.STORIES);
        EventBus.getInstance().register(this, EventBus.BADGE_COUNT);
        getView().selectDiscussionsTab();
        updateNightMode();
        getView().bindLightThemeSwitch(isDarkTheme(), (buttonView, isChecked)-> onLightThemeToggled(buttonView, isChecked));
        User u = getDataManager().getCurrentUser();
        if(u == null)
        {
            getView().refresh();
        }else
        {
            getView().showUserInfo(u.getPseudo(), u.e164Phone, u.getPictureUrl());
            getView().requestContactSyncPermission(()-> checkContacts());
            getView().requestNotificationPermission();
        }
    }
}
