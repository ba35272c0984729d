/*
 * Builds a RecyclerView list for choosing story audiences, with an optional own-story row first,
 * then a discussions section and a contacts section, each led by a header row. getItemCount lays
 * out the sections and stores their boundary positions in fields, and getItemViewType,
 * onBindViewHolder and onViewAttachedToWindow read those fields, so they are valid only after the
 * latest getItemCount call. The Host supplies the lists, the selection state, the accent color and
 * the settings action. Rows are filled through CheckableRowData objects: StoryRow resolves a
 * signed id against ChatManager, and ContactRow wraps a ContactListItem.
 */
package app.stories;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.chat.message.Chat;
import app.chat.message.User;
import app.serial2.ContactListItem;
import app.contacts.AppDataStore;
import app.session.ChatManager;
import app.ui.CheckableRowView;
import app.ui.RowStateUtil;
import app.util.DateFormatter;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.ttv.TapTarget;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import futures.Optional2;

import java.util.List;

import messages.Dialog2;

public class StoryListAdapter extends RecyclerAdapters.AdapterDelegate {

    public interface Host {
        List<Dialog2> getDiscussions();
        List<ContactListItem> getContacts();
        boolean isGroupView();
        boolean hasMyStory();
        boolean isEmpty();
        String getMyStoryName();
        boolean isSelected(long chatId);
        String getAccentColor();
        boolean shouldShowTip();
        void openStorySettings();
    }

    /**
     * Every list, selection and text query goes through this host, so the adapter keeps no copy of
     * the data.
     */
    private final Host host;

    /**
     * Section positions from the last getItemCount call. A value of -1 marks a section that is
     * absent, and each End is exclusive.
     */
    private int myStoryIndex;
    private int discussionsHeaderIndex;
    private int discussionsStart;
    private int discussionsEnd;
    private int contactsHeaderIndex;
    private int contactsStart;
    private int contactsEnd;

    public StoryListAdapter(Host host) {
        this.host = host;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Header rows (type 1) fall through to false. The own-story row (type 3) is always
        // enabled.
        switch (holder.getItemViewType()) {
        case 2:
            Optional2<CheckableRowView.CheckableRowData> optData = ((CheckableRowView) holder.itemView).getOptData();
            if (optData.isPresent()) {
                long chatId = optData.get().getId();
                // A positive id is a user, enabled if unknown or neither restricted nor self. Any
                // other id is negated and looked up as a chat, enabled if unknown or still joined.
                // A row with no data yet stays enabled.
                if (chatId > 0) {
                    User user = ChatManager.getInstance().getUser((int) chatId);
                    return user == null || (!user.isRestricted() && !user.isSelf());
                }
                Chat chat = ChatManager.getInstance().getChat(-chatId);
                return chat == null || !Chat.isNotMember(chat);
            }
            else {
                return true;
            }
        case 3:
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // Worked example: with an own story, 2 discussions and 3 contacts, myStoryIndex=0,
        // discussionsHeaderIndex=1, discussions span 2..4, contactsHeaderIndex=4, contacts span
        // 5..8, and the count is 8.
        int itemCount = 0;

        List<Dialog2> discussions = host.getDiscussions();
        List<ContactListItem> contacts = host.getContacts();

        if (host.hasMyStory()) {
            myStoryIndex = itemCount++;
        } else {
            myStoryIndex = -1;
        }

        // An empty list gets neither a header nor a range, so its header index can never match a
        // real position.
        if (discussions.size() != 0) {
            discussionsHeaderIndex = itemCount++;
            discussionsStart = itemCount;
            itemCount += discussions.size();
            discussionsEnd = itemCount;
        } else {
            discussionsHeaderIndex = -1;
            discussionsStart = -1;
            discussionsEnd = -1;
        }

        if (contacts.size() != 0) {
            contactsHeaderIndex = itemCount++;
            contactsStart = itemCount;
            itemCount += contacts.size();
            contactsEnd = itemCount;
        } else {
            contactsHeaderIndex = -1;
            contactsStart = -1;
            contactsEnd = -1;
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are tested before the own-story index. Any position not matched here, including
        // every list row, is treated as type 2.
        if (position == discussionsHeaderIndex || position == contactsHeaderIndex) {
            return 1;
        }
        else if (position == myStoryIndex) {
            return 3;
        }
        else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
        case 1:
            ElidedTextView headerView = (ElidedTextView)holder.itemView;
            // Only the discussions header compares its own index, so every other header gets the
            // contacts label.
            int labelId = position == discussionsHeaderIndex ?
                    (host.isGroupView() ? R.string.group_discussions : R.string.discussions) : R.string.contacts;
            String label = headerView.getResources().getString(labelId);
            headerView.setText(label);
            break;

        case 2:
            CheckableRowView rowView = (CheckableRowView)holder.itemView;
            // The ranges are end-exclusive, so a position equal to discussionsEnd is the contacts
            // header, never a discussion row.
            if (position >= discussionsStart && position < discussionsEnd) {
                List<Dialog2> discussions = host.getDiscussions();
                Dialog2 dialog = discussions.get(position - discussionsStart);
                // Check state and highlight are refreshed on every bind because recycled rows keep
                // the values of their previous item.
                rowView.animateCheck(host.isSelected(dialog.id), false);
                rowView.setHighlight(host.getAccentColor(), false);
                // A true result from setData skips the relayout. A false result forces
                // requestLayout so the row re-measures for the new content.
                if (rowView.setData(new StoryRow(dialog.id))) {
                    break;
                }
                else {
                    rowView.requestLayout();
                }
            }
            else if (position >= contactsStart && position < contactsEnd) {
                List<ContactListItem> contacts = host.getContacts();
                ContactListItem contact = contacts.get(position - contactsStart);
                rowView.animateCheck(host.isSelected(contact.userId), false);
                rowView.setHighlight(host.getAccentColor(), false);
                if (rowView.setData(new ContactRow(contact))) {
                    break;
                }
                else {
                    rowView.requestLayout();
                }
            }
            break;

        case 3:
            FrameLayout myStoryFrame = (FrameLayout)holder.itemView;
            // The child indices 0, 1 and 2 rely on the add order in onCreateViewHolder: row,
            // progress bar, settings button.
            CheckableRowView row = (CheckableRowView) myStoryFrame.getChildAt(0);
            // Id 0 stands for the own story, both for the selection query and for the StoryRow
            // data.
            row.animateCheck(host.isSelected(0), false);
            if (!row.setData(new StoryRow(0))) {
                row.requestLayout();
            }

            View settingsButton = myStoryFrame.getChildAt(2);
            // While the host reports isEmpty, the settings button replaces the progress bar.
            // Otherwise the progress bar shows and the button hides.
            if (host.isEmpty()) {
                myStoryFrame.getChildAt(1).setVisibility(View.GONE);
                settingsButton.setVisibility(View.VISIBLE);
                if (host.shouldShowTip()) {
                    // The tip is posted with a delay instead of shown during the bind, so the
                    // settings button it points at is laid out and visible first.
                    Utils.postWithDelay(() -> showPrivacyTip(myStoryFrame, settingsButton), 300);
                }
            } else {
                myStoryFrame.getChildAt(1).setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.GONE);
            }
            break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
        case 1:
            // Headers are bare text views; onBindViewHolder sets their text.
            view = new ElidedTextView(parent.getContext(), Utils.dpToPxRounded(18));
            break;

        case 2:
            view = new CheckableRowView(parent.getContext());
            break;

        case 3:
            FrameLayout myStoryFrame = new FrameLayout(parent.getContext());
            view = myStoryFrame;

            CheckableRowView row = new CheckableRowView(parent.getContext());
            // The row goes in first because onBindViewHolder reads it back as child 0.
            myStoryFrame.addView(row, LayoutParamsFactory.createFrameParamsWithMargins(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0));

            ProgressBar progressBar = new ProgressBar(view.getContext());
            progressBar.setIndeterminate(true);
            myStoryFrame.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(
                    Utils.dpToPxRounded(24), Utils.dpToPxRounded(24), Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, Utils.dpToPxRounded(16), 0));
            // The progress bar starts hidden; onBindViewHolder decides whether to show it.
            progressBar.setVisibility(View.GONE);

            ImageButton settingsButton = new ImageButton(view.getContext());
            myStoryFrame.addView(settingsButton, LayoutParamsFactory.createFrameParamsWithGravity(
                    Utils.dpToPxRounded(56), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            // The button is 56dp wide, full height and pinned to the end, so it overlaps the row's
            // trailing edge.
            settingsButton.setBackground(ThemeColors.selectorBackground(Color.GRAY));
            settingsButton.setImageResource(R.drawable.outline_settings_black_24);
            // SRC_IN tints the icon with the theme icon color while keeping its shape.
            settingsButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconColorKey), PorterDuff.Mode.SRC_IN));
            settingsButton.setVisibility(View.GONE);
            settingsButton.setOnClickListener(this::onSettingsClick);

            // The frame needs explicit RecyclerView layout params so it spans the list width and
            // wraps its content height.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            break;

        default:
            // Only types 1 to 3 come from getItemViewType, so any other value is rejected.
            throw new AssertionError("Bad view type " + viewType);
        }

        return new RecyclerAdapters.SectionViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Only contact rows are checked. An unbound holder's position of -1 never falls in the
        // range: contactsStart is at least 1 when contacts exist, and an empty range (-1..-1)
        // admits nothing.
        if (holder.getAdapterPosition() >= contactsStart && holder.getAdapterPosition() < contactsEnd) {
            CheckableRowView rowView = (CheckableRowView)holder.itemView;
            Optional2<CheckableRowView.CheckableRowData> optData = rowView.getOptData();
            if (optData.isPresent()) {
                long chatId = optData.get().getId();
                // Restricted users in view are passed to AppDataStore.loadUser when their row
                // attaches, so the refresh happens only for contacts that come on screen.
                if (chatId > 0) {
                    User user = ChatManager.getInstance().getUser((int)chatId);
                    if (user != null && user.isRestricted()) {
                        AppDataStore.getInstance().loadUser(user);
                    }
                }
            }
        }
    }

    /**
     * Sends a tap on the tip's target to the wrapped view, so tapping the highlighted settings
     * button behaves like tapping the real one.
     */
    private class PrivacyTipListener extends TapTargetView.Listener {
        final View view;

        PrivacyTipListener(View view) {
            this.view = view;
        }

        @Override
        public void onTargetClick(TapTargetView tip) {
            // The super call runs the listener's default tap handling before the forwarded click.
            super.onTargetClick(tip);
            // performClick fires the settings button's listener, which ends in
            // Host.openStorySettings.
            view.performClick();
        }
    }

    private void showPrivacyTip(FrameLayout myStoryFrame, View settingsButton) {
        // The frame's context must be a BaseActivity, or the cast fails.
        TapTargetView.showFor(
                (BaseActivity) myStoryFrame.getContext(),
                TapTarget.forView(
                        settingsButton,
                        AppShell.getLocalizedString(R.string.story_privacy),
                        AppShell.getLocalizedString(R.string.story_privacy_desc))
                        .transparentTarget(true)
                        .outerCircleColor(R.color.colorAccent)
                        .outerCircleAlpha(0.9f)
                        .targetCircleColor(R.color.white)
                        .titleTextColor(R.color.white)
                        .drawShadow(true)
                        .titleTypeface(Fonts.titleTypeface())
                        .descriptionTextSize(15)
                        .descriptionTextColor(R.color.white)
                        .descriptionTextAlpha(0.9f)
                        .descriptionTypeface(Fonts.bodyTypeface()),
                new PrivacyTipListener(settingsButton));
    }

    private void onSettingsClick(View v) {
        // The settings button's click listener delegates here, and tapping the tip also reaches it
        // through PrivacyTipListener.
        host.openStorySettings();
    }

    // Positive ids are users, negative ids are chats, zero is the own story.
    public class StoryRow implements CheckableRowView.CheckableRowData {
        /**
         * StoryRow is an inner class because id 0 needs host.getMyStoryName for its detail line.
         */
        final long id;

        public StoryRow(long id) {
            this.id = id;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getAvatarUrl() {
            if (id > 0) {
                // The long id is narrowed to int for the user lookup, matching the cast in
                // isEnabled.
                User user = ChatManager.getInstance().getUser((int) id);
                return user == null ? null : user.getPictureUrl();
            }
            else if (id < 0) {
                // Chats are stored under the positive value, so the negative row id is negated
                // before the lookup.
                Chat chat = ChatManager.getInstance().getChat(-id);
                return chat == null ? null : chat.getPictureUrl();
            }
            else {
                return null;
            }
        }

        @Override
        public int getAvatarColor() {
            if (id > 0) {
                User user = ChatManager.getInstance().getUser((int) id);
                return user == null ? ThemeColors.defaultAvatarColor : user.getAvatarColor();
            }
            else if (id < 0) {
                Chat chat = ChatManager.getInstance().getChat(-id);
                // An unknown user or chat, and the own story, all fall back to the theme's default
                // avatar color.
                return chat == null ? ThemeColors.defaultAvatarColor : chat.avatarColor;
            }
            else {
                return ThemeColors.defaultAvatarColor;
            }
        }

        @Override
        public int getAvatarRes() {
            // Both this value and isHighlighted are delegated to RowStateUtil with the row itself.
            return RowStateUtil.getSortOrder(this);
        }

        @Override
        public boolean isHighlighted() {
            return RowStateUtil.isMuted(this);
        }

        @Override
        public CharSequence getDetail() {
            if (id > 0) {
                User user = ChatManager.getInstance().getUser((int) id);
                return user == null ? null : DateFormatter.getInstance().formatStatus(user);
            }
            else if (id < 0) {
                Chat chat = ChatManager.getInstance().getChat(-id);
                if (chat == null) {
                    return null;
                }
                else if (Chat.isNotMember(chat)) {
                    // Leaving takes priority over removal. A non-member who neither left nor was
                    // removed gets the generic not-a-member text.
                    return AppShell.getLocalizedString(chat.left ? R.string.you_left_the_group : (chat.kicked ? R.string.you_have_been_removed : R.string.you_are_not_a_member));
                }
                else {
                    Resources resources = AppShell.context.getResources();
                    int memberCount = chat.memberCount;
                    // memberCount is passed twice, once to choose the plural form and once as the
                    // format argument.
                    return resources.getQuantityString(R.plurals.__member_s, memberCount, memberCount);
                }
            }
            else {
                return host.getMyStoryName();
            }
        }

        @Override
        public String getTitle() {
            if (id > 0) {
                User user = ChatManager.getInstance().getUser((int) id);
                // "#" is the title whenever the user or chat is not known to ChatManager.
                return user == null ? "#" : user.getPrefixedName();
            }
            else if (id < 0) {
                Chat chat = ChatManager.getInstance().getChat(-id);
                return chat == null ? "#" : chat.title;
            }
            else {
                return AppShell.getLocalizedString(R.string.my_story);
            }
        }

        @Override
        public boolean isSelf() {
            // Only the own-story row, id 0, counts as self here. User rows are not compared to the
            // current account.
            return id == 0;
        }
    }

    /**
     * ContactRow is static because it reads only its ContactListItem and ChatManager, never the
     * host.
     */
    public static class ContactRow implements CheckableRowView.CheckableRowData {
        private final ContactListItem contact;

        public ContactRow(ContactListItem contact) {
            this.contact = contact;
        }

        @Override
        public long getId() {
            // The contact's user id is positive, so isEnabled and onViewAttachedToWindow treat
            // this row as a user.
            return contact.userId;
        }

        @Override
        public String getAvatarUrl() {
            User user = ChatManager.getInstance().getUser(contact.userId);
            return user == null ? null : user.getPictureUrl();
        }

        @Override
        public int getAvatarColor() {
            User user = ChatManager.getInstance().getUser(contact.userId);
            return user == null ? ThemeColors.defaultAvatarColor : user.getAvatarColor();
        }

        @Override
        public int getAvatarRes() {
            return RowStateUtil.getSortOrder(this);
        }

        @Override
        public boolean isHighlighted() {
            return RowStateUtil.isMuted(this);
        }

        @Override
        public CharSequence getDetail() {
            User user = ChatManager.getInstance().getUser(contact.userId);
            // An unknown user yields an empty detail here, whereas StoryRow returns null in the
            // same case.
            return user == null ? "" : DateFormatter.getInstance().formatStatus(user);
        }

        @Override
        public String getTitle() {
            String title = contact.getTitle();
            // Blank titles fall back to "#", the same placeholder StoryRow uses for unknown ids.
            return Utils.isBlank(title) ? "#" : title;
        }

        @Override
        public boolean isSelf() {
            // Unlike StoryRow, self status here is delegated to RowStateUtil.isPinned instead of
            // being derived from the id.
            return RowStateUtil.isPinned(this);
        }
    }
}
