/*
 * Backs a RecyclerView of conversations, reading either ChatManager.groupDialogs or
 * ChatManager.dialogs depending on isGroupList. Rows are conversation rows (type 0), one trailing
 * loading spinner (type 1) while dialogsEndReached is false, or an empty-state InviteView (type 2)
 * when the list is empty and the end is reached. Binding builds a fresh ConversationItem per row.
 * That item fixes badge color and typeface at construction but reads title, unread count, last
 * message and flags live from ChatManager on every call. Positive dialog ids are users cast to
 * int; zero and negative ids are chats looked up by the negated id.
 */
package app.braritor;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import protocol.GroupInfoPacket;

import app.chat.message.Chat;
import app.chat.message.MessageItem;

import app.contacts.AppDataStore;

import app.session.ChatManager;

import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import app.widget.InviteView;

import app.ui.ConversationItemView;

import net.tl.EmptyObject;

import futures.Optional2;

public class ConversationListAdapter extends RecyclerAdapters.AdapterDelegate {

    /**
     * Fixed at construction; getItem, getItemCount and getItemViewType all use it to pick the same
     * source list, so positions agree between them.
     */
    private final boolean isGroupList;

    /**
     * Holds the value last returned by getItemCount and starts at zero. The early return of 0
     * while loading does not update it.
     */
    private int lastItemCount;

    /**
     * Per-row view model for one dialog id. It is created anew on each getItem call, so only the
     * two cached fields can go stale.
     */
    public static class ConversationItem implements ConversationItemView.ConversationData {

        private final long conversationId;
        private final int badgeColor;
        private final Typeface typeface;
        private final boolean group;

        /**
         * Ids above zero take the user branch; zero and negative ids take the chat branch. For
         * example, -42 looks up chat 42 and sets group to true. A missing user or chat gives
         * badgeColor 0, and the default typeface comes from dialogNamePaint.
         */
        ConversationItem(long dialog_id) {
            conversationId = dialog_id;
            if (dialog_id > 0) {
                group = false;
                var user = ChatManager.getInstance().getUser((int) dialog_id);
                if (user == null) {
                    badgeColor = 0;
                    typeface = ThemeColors.dialogNamePaint
                            .getTypeface();
                } else {
                    badgeColor = user.getDisplayColor();
                    typeface = user.getTypeface();
                }
            } else {
                typeface = ThemeColors.dialogNamePaint
                        .getTypeface();
                var chat = ChatManager.getInstance().getChat(-dialog_id);
                if (chat == null) {
                    badgeColor = 0;
                } else {
                    badgeColor = chat.color;
                }
                group = true;
            }
        }

        @Override
        public long getDialogId() {
            return conversationId;
        }

        @Override
        public String getAvatarUrl() {
            // An id of zero matches neither branch and yields null. For a group whose chat is not
            // found, control falls through to the same null.
            if (conversationId < 0) {
                var group_id = -conversationId;
                var chat = ChatManager.getInstance().getChat(group_id);
                if (chat != null) {
                    return chat.getPictureUrl();
                }
            } else if (conversationId > 0){
                var id = (int) conversationId;
                var user = ChatManager.getInstance().getUser(id);
                return user != null ? user.getPictureUrl() : null;
            }
            return null;
        }

        @Override
        public int getStatusIcon() {
            // Groups, missing users and users that are not hidden all return -1. Only a hidden
            // user gets ThemeColors.hiddenStatusIcon.
            if (group)
                return -1;
            var user = ChatManager.getInstance().getUser((int) conversationId);
            return user != null && user.isHidden() ? ThemeColors.hiddenStatusIcon : -1;
        }

        @Override
        public int getUnreadCount() {
            // A dialog id absent from dialogsById counts as zero unread.
            var dialog = ChatManager.getInstance().dialogsById.get(conversationId);
            return dialog == null ? 0 : dialog.unreadCount;
        }

        @Override
        public MessageItem getLastMessage() {
            // There is no caching here. getPreviewText, getSenderName, isSelfMessage and
            // isCallRecord each repeat this lookup, so they can see different messages if the map
            // changes between calls.
            return ChatManager.getInstance().lastMessages.get(conversationId);
        }

        @Override
        public Optional2<String> getPreviewText() {
            // A preview is offered only for a last message whose media is present and not an
            // EmptyObject. Text-only messages, and a missing message, give absent.
            var message = getLastMessage();
            if (message == null || message.message.media == null || message.message.media instanceof EmptyObject)
                return Optional2.absent();
            return Optional2.of(message.text.toString());
        }

        @Override
        public Typeface getTypeface() {
            return typeface;
        }

        @Override
        public int getAvatarColor() {
            return badgeColor;
        }

        @Override
        public String getTitle() {
            // A user or chat that cannot be found yields the empty string, never null.
            String name = "";
            var manager = ChatManager.getInstance();

            if (conversationId > 0) {
                var user = manager.getUser((int) conversationId);
                name = user != null ? user.getPrefixedName() : "";
            } else {
                var chat = manager.getChat(-conversationId);
                name = chat != null ? chat.title : "";
            }
            return name;
        }

        @Override
        public boolean hasMention() {
            // User rows never report a mention. Group rows report one only when their dialog
            // exists with mentionUnreadCount above zero.
            if (conversationId > 0)
                return false;

            var dialog = ChatManager.getInstance().dialogsById.get(conversationId);
            return dialog != null && dialog.mentionUnreadCount > 0;
        }

        @Override
        public boolean isPinned() {
            if (conversationId > 0) {
                var user = ChatManager.getInstance().getUser((int) conversationId);
                // For users the pin comes from a bit in User.flags, and for groups from
                // chat.pinned. Both differ from isBadgeVisible, which reads Dialog2.pinned.
                return user != null && (user.flags & 0x200) != 0;
            } else if (conversationId < 0) {
                var chat = ChatManager.getInstance().getChat(-conversationId);
                return chat != null && chat.pinned;
            }
            return false;
        }

        @Override
        public boolean hasSenderName() {
            // True for every row built through the chat branch, including id 0, so sender names
            // appear only in group rows.
            return group;
        }

        @Override
        public String getSenderName() {
            var message = getLastMessage();
            // Call records, meaning last messages whose payload is a GroupInfoPacket, show no
            // sender, even when one exists.
            if (isCallRecord())
                return null;

            // An outgoing message always shows the localized "you" string. An incoming one needs a
            // non-zero fromId, otherwise null is returned.
            if (message != null && (message.isSentByMe() || message.message.fromId != 0)) {
                if (message.isSentByMe())
                    return AppShell.getLocalizedString(R.string.you);
                var manager = ChatManager.getInstance();
                var user = manager.getUser(message.message.fromId);
                // fill in the name from the contacts store when the user has none yet
                if (user != null && user.displayName == null && AppDataStore.getInstance().hasContact(user.id)) {
                    // This writes into the User instance returned by getUser. It runs only when
                    // that user has no displayName and the contacts store has an entry for the id.
                    user.displayName = AppDataStore.getInstance().contacts.get(user.id).getName();
                }
                return user != null ? user.getDisplayName() : null;
            }
            return null;
        }

        @Override
        public boolean isBadgeVisible() {
            var dialog = ChatManager.getInstance().dialogsById.get(conversationId);
            // The badge follows Dialog2.pinned; a row with no dialog record shows no badge.
            return dialog != null && dialog.pinned;
        }

        @Override
        public boolean isVerified() {
            if (conversationId < 0) {
                var chat = ChatManager.getInstance().getChat(-conversationId);
                // All four conditions must hold: the chat exists, is not deactivated, is verified
                // and has verificationVisible set. User rows are never verified.
                return chat != null && !Chat.isDeactivated(chat) && chat.verified && chat.verificationVisible;
            }
            return false;
        }

        @Override
        public boolean isSelfMessage() {
            var message = getLastMessage();
            // A missing last message gives false rather than throwing.
            return message != null && message.getType() == 14;
        }

        @Override
        public boolean isCallRecord() {
            var message = getLastMessage();
            return (message != null && message.message instanceof GroupInfoPacket);
        }
    }

    public ConversationListAdapter(boolean isGroupList) {
        this.isGroupList = isGroupList;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Only conversation rows are clickable. The spinner and empty-state rows report disabled.
        return holder.getItemViewType() == 0;
    }

    public ConversationItemView.ConversationData getItem(int position) {
        // Returns null outside the source range, which includes the trailing spinner or
        // empty-state position equal to source.size().
        var source = isGroupList ? ChatManager.getInstance().groupDialogs : ChatManager.getInstance().dialogs;
        if (position < 0 || position >= source.size())
            return null;
        var dialog = source.get(position);
        return new ConversationItem(dialog.id);
    }

    public boolean needsRefresh() {
        // Java evaluates the left operand first. lastItemCount is read, then getItemCount stores a
        // fresh count, and the second test sees that fresh value. So the result is true when the
        // count changed, or when it is now exactly 1.
        return lastItemCount != getItemCount() || lastItemCount == 1;
    }

    @Override
    public int getItemCount() {
        var source = isGroupList ? ChatManager.getInstance().groupDialogs : ChatManager.getInstance().dialogs;
        // An empty list that is still loading gives zero rows, so neither the spinner nor the
        // empty view appears.
        if (source.size() == 0 && ChatManager.getInstance().loadingDialogs)
            return 0;
        // With 5 dialogs and the end not reached, the count is 6, and position 5 is the spinner.
        // With 0 dialogs, the end reached and no loading, the count is 1, and position 0 is the
        // empty view.
        var count = source.size();
        // one extra row for the loading indicator or the empty view
        if (!ChatManager.getInstance().dialogsEndReached || count == 0)
            count += 1;
        lastItemCount = count;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        var source = isGroupList ? ChatManager.getInstance().groupDialogs : ChatManager.getInstance().dialogs;
        // Only position source.size() is special. The choice between spinner and empty view
        // depends on the global dialogsEndReached flag, whichever list is shown.
        if (position == source.size()) {
            if (!ChatManager.getInstance().dialogsEndReached) {
                return 1;
            } else {
                return 2;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Conversation rows are matched by view class. The empty-state row's InviteView is child 0
        // of the FrameLayout that onCreateViewHolder wraps it in, and its light theme is reapplied
        // on every bind.
        if (holder.itemView instanceof ConversationItemView) {
            var valueHolder = (ConversationItemView) holder.itemView;
            valueHolder.setData(getItem(position));
        } else if (holder.getItemViewType() == 2) {
            var frameLayout = (FrameLayout) holder.itemView;
            var invite = (InviteView) frameLayout.getChildAt(0);
            invite.applyLightTheme();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 0) {
            view = new ConversationItemView(parent.getContext(), false);
        } else if (viewType == 1) {
            var frameLayout = new FrameLayout(parent.getContext());
            view = frameLayout;
            var progress = new ProgressBar(parent.getContext());
            // The spinner sits centered in a wrapping FrameLayout, with sizes and margins
            // converted from dp by dpToPxRounded.
            frameLayout.addView(progress, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32), Utils.dpToPxRounded(32), Gravity.CENTER, 0, Utils.dpToPxRounded(4), 0, Utils.dpToPxRounded(4)));
        } else if (viewType == 2) {
            var invite = new InviteView(parent.getContext());
            // The title and subtitle strings switch between the group and general variants with
            // isGroupList.
            invite.getTitle().setText(isGroupList ? R.string.no_group_conversation : R.string.no_conversation);
            invite.getSubtitle().setText(isGroupList ? R.string.no_group_conversation_desc : R.string.no_conversation_desc);
            invite.getImage().setImageResource(R.drawable.ic_forum_black_48dp);
            invite.getButton().setText(R.string.refresh);
            // The refresh button gets its label but stays hidden.
            invite.getButton().setVisibility(View.GONE);

            var frameLayout = new FrameLayout(parent.getContext());
            view = frameLayout;
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the invite view keeps its own size,
            // centered in the frame.
            frameLayout.addView(invite, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
        } else {
            // Any type other than 0, 1 or 2 fails fast. getItemViewType only produces those three.
            throw new IllegalStateException("Unknown view type " + viewType);
        }

        // -1 is MATCH_PARENT. Every row spans the list width, and only the empty-state row also
        // takes the full height, so it fills the empty list.
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, viewType == 2 ? -1 : -2));
        return new RecyclerAdapters.SectionViewHolder(view);
    }
}
