/*
 * Provides the per-conversation actions for a list of rows shown in a BaseActivity. showItemMenu
 * builds a bottom sheet whose items are hidden or retitled according to the dialog's pin, mute,
 * user/group, left/kicked and block state. onMenuItemSelected then routes the chosen item to
 * ChatManager calls, mostly behind confirmation dialogs on the host. onAvatarClick either opens
 * the conversation or opens MediaViewer on the avatar picture. Dialog ids use the sign rule:
 * positive for users, negative for chats, whose chat id is the negated value.
 */
package app.braritor;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.ui.RootActivity;

import app.chat.AvatarHost;
import app.chat.DefaultListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;
import app.chat.SuggestionDefaults;

import chat.ConversationFragment;

import java.util.Arrays;
import java.util.function.Consumer;

import app.base.BaseActivity;
import app.base.Navigator;

import app.session.ChatManager;

import sessionmanager.NetworkManager;

import app.util.Utils;

import messages.Dialog2;

import app.ui.ConversationItemView;

public class ConversationMenu {

    /**
     * The activity used for confirmation dialogs, error messages, string formatting and
     * navigation.
     */
    private final BaseActivity host;

    public ConversationMenu(BaseActivity host) {
        this.host = host;
    }

    private static void clearContent(ConversationItemView.ConversationData data) {
        // This is the same deleteDialog call as deleteConversation, differing only in the boolean
        // passed as true.
        ChatManager.getInstance().deleteDialog(data.getDialogId(), true);
    }

    private static void deleteConversation(ConversationItemView.ConversationData data) {
        ChatManager.getInstance().deleteDialog(data.getDialogId(), false);
    }

    private static void leaveGroup(ConversationItemView.ConversationData data) {
        // Passes the current user's id and the positive chat id. Setting chat.left afterwards
        // makes showMenu offer Delete instead of Leave for this group the next time it is built.
        ChatManager.getInstance().leaveChat(AppPreferences.getInstance().getCurrentUser().id, -data.getDialogId());
        var chat = ChatManager.getInstance().getChat(-data.getDialogId());
        if (chat != null) {
            chat.left = true;
        }
    }

    private void confirmLeaveGroup(ConversationItemView.ConversationData data) {
        // This is the second confirmation in the leave flow, with no title; the first is shown
        // from onMenuItemSelected. Only after both does leaveGroup run.
        host.showConfirm(true, 0, R.string.irreversible_action_desc, R.string.leave_group, R.string.cancel, () -> leaveGroup(data));
    }

    private static void blockUser(ConversationItemView.ConversationData data) {
        // The id is cast to int. This action is reached only from user rows, because showMenu
        // hides Block for groups.
        ChatManager.getInstance().blockUser((int) data.getDialogId());
    }

    private void onMenuItemSelected(ConversationItemView.ConversationData data, MenuItem item) {
        int idv = item.getItemId();
        // Archive selections do nothing at all. showMenu also hides both archive items.
        if (idv != R.id.action_archive_conversation) {
            if (idv == R.id.action_pin_conversation) {
                ChatManager.getInstance().setDialogPinned(data.getDialogId(), true);
            } else if (idv == R.id.action_unpin_conversation) {
                ChatManager.getInstance().setDialogPinned(data.getDialogId(), false);
            } else if (idv == R.id.action_mute_notifications) {
                ChatManager.getInstance().setNotificationsEnabled(data.getDialogId(), false);
            } else if (idv == R.id.action_unmute_notifications) {
                ChatManager.getInstance().setNotificationsEnabled(data.getDialogId(), true);
            } else {
                BaseActivity dialogHost;
                int i;
                int i2;
                Runnable runnable;
                // Clear and delete fill in dialogHost, strings and the action for the single
                // showConfirm at the end. Every other branch returns before it.
                if (idv == R.id.clear_content) {
                    dialogHost = host;
                    i = R.string.clear_content;
                    i2 = R.string.clear_content_alert_desc;
                    runnable = () -> clearContent(data);
                } else if (idv == R.id.action_delete) {
                    dialogHost = host;
                    i = R.string.delete_conversation;
                    i2 = R.string.delete_conversation_alert_desc;
                    runnable = () -> deleteConversation(data);
                } else if (idv == R.id.action_leave_group) {
                    // leaving a group needs a live connection
                    if (NetworkManager.getInstance().getConnectionState() != 3) {
                        // When not connected, an error is shown and no confirmation is offered.
                        host.showErrorCode(R.string.not_connected);
                        return;
                    } else {
                        host.showConfirm(true, R.string.leave_group, R.string.leave_group_desc, R.string.leave, R.string.cancel, () -> confirmLeaveGroup(data));
                        return;
                    }
                } else if (idv == R.id.action_block) {
                    // Block works as a toggle. An already blocked user is unblocked at once
                    // without confirmation; otherwise confirmBlock asks first.
                    if (ChatManager.getInstance().blockedUsers.indexOfKey((int) data.getDialogId()) >= 0) {
                        ChatManager.getInstance().unblockUser((int) data.getDialogId());
                        return;
                    } else {
                        confirmBlock(data.getTitle(), () -> blockUser(data));
                        return;
                    }
                } else {
                    // Unrecognized item ids are ignored.
                    return;
                }
                // Both clear and delete use R.string.clear_all as the confirm button label.
                dialogHost.showConfirm(true, i, i2, R.string.clear_all, R.string.cancel, runnable);
            }
        }
    }

    private static void runIfConfirmed(Runnable action, DialogInterface dialog, int which) {
        // The dialog and button arguments exist only to match the click-listener signature; the
        // action runs unconditionally.
        action.run();
    }

    /**
     * The preview opens one suggestion built from pictureUrl. The callback supplies the row's
     * current avatar bitmap as the icon, and hides the row avatar while the item is loaded and
     * shows it otherwise. It also reports the avatar bounds, corner radii and the overlay's screen
     * rectangle to the viewer.
     */
    public static void showAvatarPreview(Activity activity, AvatarHost holder, String title, String pictureUrl, View overlay) {
        MediaViewer.getInstance().attachActivity(activity);
        MediaViewer.getInstance().openSingle(SuggestionDefaults.createSuggestion(pictureUrl), new DefaultListCallback() {
            @Override
            public boolean isLoading() {
                return true;
            }

            @Override
            public Drawable getIcon(Suggestion suggestion, int y) {
                return new BitmapDrawable(activity.getResources(), holder.getAvatarBitmap());
            }

            @Override
            public void onItemChanged(Suggestion item, int index, boolean isLoaded) {
                if (isLoaded) {
                    holder.hideAvatar();
                } else {
                    holder.showAvatar();
                }
            }

            @Override
            public boolean onTouchTarget(Suggestion suggestion, int idx, Rect targetRect, int[] radii, Rect overlayRect) {
                holder.getAvatarBounds(targetRect);

                var ourRadius = holder.getAvatarRadius();
                // All corners get the avatar's single radius.
                Arrays.fill(radii, ourRadius);

                var location = new int[2];
                // The overlay's on-screen position plus its size gives overlayRect in screen
                // coordinates, matching what getLocationOnScreen returns.
                overlay.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                overlayRect.set(x, y, x + overlay.getWidth(),
                        y + overlay.getHeight());
                return true;
            }
        }, title);
    }

    public void showItemMenu(ConversationItemView.ConversationData data) {
        // The Dialog2 record supplies the pin, mute and id state that showMenu uses to pick
        // visible items.
        var dialog = ChatManager.getInstance().dialogsById.get(data.getDialogId());
        showMenu(dialog, item -> onMenuItemSelected(data, item), data.getTitle());
    }

    public void onAvatarClick(AvatarHost holder, View itemView) {
        // This cast assumes the AvatarHost passed in is a ConversationItemView.
        var holderView = (ConversationItemView) holder;
        var url = holderView.getAvatarUrl();
        // With no avatar URL, a tap on the avatar acts like a tap on the row.
        if (Utils.isBlank(url)) {
            openDialog(holderView);
        } else {
            ConversationMenu.showAvatarPreview(host, holder, holderView.getTitle(), url, itemView);
        }
    }

    public void openDialog(ConversationItemView holder) {
        // prepareForNavigation runs before the host type check, so it is called even when no
        // fragment is opened.
        host.prepareForNavigation();
        var args = new Bundle();
        var dialogId = holder.getDialogId();
        // Users go in as recipient_id (int) and chats as chat_id with the sign flipped, so -42
        // becomes chat_id 42. MediaSharePresenter reads these same keys.
        if (dialogId > 0) {
            args.putInt("recipient_id", (int) dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        if (host instanceof RootActivity) {
            Navigator.open(host, new ConversationFragment(), args);
        }
    }

    public void confirmBlock(String name, Runnable callback) {
        // The title is the block question formatted with the name. Cancel just dismisses, and only
        // the positive button runs the callback.
        DialogBuilder.create(host)
                .setTitle(host.getString(R.string.block__question, name))
                .setMessage(R.string.block_explain)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.block, (d, p) -> runIfConfirmed(callback, d, p))
                .show();
    }

    public void showMenu(Dialog2 dialog, Consumer<MenuItem> action, String name) {
        var builder = new MenuBottomSheet(host, R.menu.main_discuss_sheet_menu);
        builder.setTitle(name);

        // Exactly one of pin and unpin stays visible.
        if (dialog.pinned) {
            builder.getMenu().findItem(R.id.action_pin_conversation).setVisible(false);
        } else {
            builder.getMenu().findItem(R.id.action_unpin_conversation).setVisible(false);
        }

        // Archive and unarchive are always hidden.
        builder.getMenu().findItem(R.id.action_archive_conversation).setVisible(false);
        builder.getMenu().findItem(R.id.action_unarchive_conversation).setVisible(false);

        // A non-zero notifySettings.mask shows Unmute; a zero mask shows Mute.
        if (dialog.notifySettings.mask != 0) {
            builder.getMenu().findItem(R.id.action_mute_notifications).setVisible(false);
        } else {
            builder.getMenu().findItem(R.id.action_unmute_notifications).setVisible(false);
        }
        // User rows never offer Leave. A blocked user's Block item is retitled to the unblock
        // string. Otherwise the last item is drawn as destructive.
        if (dialog.id > 0) {
            builder.getMenu().findItem(R.id.action_leave_group).setVisible(false);
            if (ChatManager.getInstance().blockedUsers.indexOfKey((int) dialog.id) >= 0) {
                builder.getMenu().findItem(R.id.action_block).setTitle(host.getString(R.string.unblock_s_, name));
            } else {
                builder.setLastItemDestructive(true);
            }
        } else {
            var group = ChatManager.getInstance().getChat(-dialog.id);
            // A group that was left or kicked shows Delete instead of Leave. If the chat cannot be
            // found, Leave stays and Delete is hidden.
            if (group != null && (group.left || group.kicked)) {
                builder.getMenu().findItem(R.id.action_leave_group).setVisible(false);
            } else {
                builder.getMenu().findItem(R.id.action_delete).setVisible(false);
            }
            builder.getMenu().findItem(R.id.action_block).setVisible(false);
            builder.setLastItemDestructive(true);
        }
        builder.setOnItemSelected(action);
        builder.show();
    }
}
