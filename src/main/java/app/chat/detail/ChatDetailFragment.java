/*
 * Shows the detail screen for a group or single-user chat: an avatar in a collapsing app bar,
 * three top actions, pin and mute switches, an info card, a shared-files strip and a list. A
 * GroupInfoPresenter built from the fragment arguments receives nearly every click and toggle. It
 * answers through the ContactListView methods overridden here, which fill views, open fragments,
 * show dialogs and request permissions. Views are bound in onViewCreated before
 * presenter.loadInitialData() runs. Shared files arrive in two steps: awaitChoice lays out
 * shimmering placeholder tiles and reports how many fit, then showResults binds them. The list
 * shows either groups in common (showContacts) or members (showItems).
 */
package app.chat.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.FileThumbnailView;

import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import app.base2.ToolbarFragment;

import app.chat.DefaultListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;
import app.chat.SuggestionDefaults;

import chat.ConversationFragment;

import app.favorites.FavoritesFragment;

import app.files.ChatFilesFragment;

import app.groupedit.GroupEditFragment;

import invitelink.InviteLinkFragment;

import group.GroupMember;
import group.PendingMember;

import app.base.Navigator;

import app.people.NewGroupFragment;

import chat.permissions.PermissionsFragment;

import app.session.ChatManager;

import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Utils;
import app.util.KeyboardUtils;
import app.util.RelativeTimeUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Fonts;

import app.ui.SettingsRowView;

import app.permission.RuntimePermissions;


/**
 * The presenter reaches this screen only through the ContactListView overrides; every view field
 * is looked up once in onViewCreated and then reused by those callbacks and by the click handlers.
 */
public class ChatDetailFragment extends ToolbarFragment implements ContactListView {
	private CircleImageView avatarView;

	private TextView addedDateTv;
	private TextView moreCaptionTv;

	private TextView firstActionTv;
	private TextView secondActionTv;
	private TextView thirdActionTv;
	private SwitchCompat pinSwitch;
	private SwitchCompat mutedSwitch;

	/**
	 * For a user these show the pseudo and the formatted phone; for a group, moveItem relabels the
	 * captions and showGroupInfo puts the creator's name and the creation date into pseudoTv and
	 * phoneTv.
	 */
	private TextView pseudoTv;
	private TextView phoneTv;
	private TextView usernameTv;
	private FrameLayout phoneContainer;
	private FrameLayout usernameContainer;

	private CollapsingToolbarLayout collapsingToolbar;
	private GroupInfoPresenter<ContactListView> presenter;
	private CoordinatorLayout coordinatorLayout;
	private AppBarLayout appBarLayout;

	private LinearLayout importantMessagesCtn;
	private Toolbar toolbar6;
	private CardView settingsCard;
	private CardView topActionsCard;
	private CardView sharedFilesCard;
	private CardView recipientInfoCard;


	private CardView groupMembersCard;
	private ODRecyclerView membersList;
	private TextView sharedFilesLinkTv;
	/**
	 * Holds the caption and link views; addSharedFilesStrip appends the placeholder strip, which
	 * showResults and loadAvatar then expect as the third child, at index 2.
	 */
	private FrameLayout sharedFilesContainer;


	/**
	 * Read by the members adapter in showItems: while false, member rows are capped by maxShown
	 * and a see-more row may follow them.
	 */
	private boolean showAllMembers = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fragment calls refresh() and returns early, so presenter stays
		// null and no options menu is requested; with arguments the presenter gets the bundle,
		// which showStatus fills with chat_id or recipient_id.
		final Bundle bundle = getArguments();
		if(bundle == null) {
			refresh();
			return;
		}

		presenter = new GroupInfoPresenter<>(this, bundle);
		// Needed for onCreateOptionsMenu to be called; that method reads presenter state, which
		// only exists on this path.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_chat_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Each lookup is scoped to the container found before it, so an id only has to be found
		// inside its own card.
		coordinatorLayout = view.findViewById(R.id.root);
		appBarLayout = coordinatorLayout.findViewById(R.id.app_bar_layout);
		collapsingToolbar = appBarLayout.findViewById(R.id.collapsing_toolbar);
		toolbar6 = collapsingToolbar.findViewById(R.id.toolbar);
		avatarView = collapsingToolbar.findViewById(R.id.profile_avatar);
		topActionsCard = coordinatorLayout.findViewById(R.id.top_actions_card);

		firstActionTv = topActionsCard.findViewById(R.id.first_action_tv);
		secondActionTv = topActionsCard.findViewById(R.id.second_action_tv);
		thirdActionTv = topActionsCard.findViewById(R.id.third_action_tv);

		settingsCard = coordinatorLayout.findViewById(R.id.setting_and_other_card);

		pinSwitch = settingsCard.findViewById(R.id.pin_switch);
		importantMessagesCtn = settingsCard.findViewById(R.id.important_messages_ctn);
		mutedSwitch = settingsCard.findViewById(R.id.muted_notification_switch);
		recipientInfoCard = coordinatorLayout.findViewById(R.id.recipient_info_card);
		pseudoTv = recipientInfoCard.findViewById(R.id.recipient_info_pseudo_tv);

		phoneContainer = recipientInfoCard.findViewById(R.id.recipient_phone_info_container);
		phoneTv = phoneContainer.findViewById(R.id.recipient_info_phone_tv);

		usernameContainer =
				recipientInfoCard.findViewById(R.id.recipient_username_info_container);
		usernameTv =  usernameContainer.findViewById(R.id.recipient_info_username_tv);

		groupMembersCard = coordinatorLayout.findViewById(R.id.group_members_card);
		membersList = groupMembersCard.findViewById(R.id.group_members_list);
		sharedFilesCard = coordinatorLayout.findViewById(R.id.shared_files_card);
		sharedFilesContainer = sharedFilesCard.findViewById(R.id.shared_files_container);
		moreCaptionTv = sharedFilesContainer.findViewById(R.id.more_caption_tv);
		sharedFilesLinkTv = sharedFilesContainer.findViewById(R.id.shared_files_link_tv);
		addedDateTv = view.findViewById(R.id.added_date_info_tv);

		super.onViewCreated(view, savedInstanceState);

		// The popup theme follows the same isFeatureEnabled() switch as the colors below: light
		// overlay when enabled, dark when not.
		toolbar6.setPopupTheme(isFeatureEnabled() ? R.style.ThemeOverlay_AppCompat_Light :
				R.style.ThemeOverlay_AppCompat_Dark);


		final CollapsingToolbarLayout toolbarLayout =
				view.findViewById(R.id.collapsing_toolbar);
		toolbarLayout.setExpandedTitleTypeface(Fonts.toolbarTitle());
		toolbarLayout.setCollapsedTitleTypeface(Fonts.toolbarTitle());
		avatarView.setOnClickListener(this::onAvatarClick);

		//top actions
		firstActionTv.getCompoundDrawables()[1].mutate().setColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
				PorterDuff.Mode.SRC_IN);
		// Index 1 of getCompoundDrawables() is the top drawable. It is mutated before tinting so
		// the SRC_IN filter changes only this view's copy, not state shared with other drawables
		// from the same resource.
		secondActionTv.getCompoundDrawables()[1].mutate()
				.setColorFilter(ThemeColors.getColor(ThemeColors.iconTint), PorterDuff.Mode.SRC_IN);
		thirdActionTv.getCompoundDrawables()[1].mutate()
				.setColorFilter(ThemeColors.getColor(ThemeColors.iconTint), PorterDuff.Mode.SRC_IN);

		firstActionTv.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
		secondActionTv.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
		thirdActionTv.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));

		firstActionTv.setTypeface(Fonts.regular());
		secondActionTv.setTypeface(Fonts.regular());
		thirdActionTv.setTypeface(Fonts.regular());

		firstActionTv.setOnClickListener(this::onFirstActionClick);
		secondActionTv.setOnClickListener(this::onSecondActionClick);
		thirdActionTv.setOnClickListener(this::onThirdActionClick);

		//shared
		sharedFilesLinkTv.setOnClickListener(this::onLinkClick);
		moreCaptionTv.setOnClickListener(this::onSharedFilesClick);

		//pin switch
		pinSwitch.setTypeface(Fonts.regular());
		pinSwitch.setOnCheckedChangeListener(this::onPinChecked);

		//mute notif
		mutedSwitch.setTypeface(Fonts.regular());
		mutedSwitch.setOnCheckedChangeListener(this::onMutedChecked);

		//important
		((TextView) importantMessagesCtn.getChildAt(1)).setTypeface(Fonts.regular());
		// Children of this container are reached by index: child 1 is cast to TextView here and
		// child 0 to ImageButton further down, so the layout must keep that order.
		importantMessagesCtn.setOnClickListener(this::onImportantClick);

		// The status bar uses the dark accent color when isFeatureEnabled() is true and the themed
		// app bar background otherwise.
		applyStatusBarColor(
				isFeatureEnabled() ? ColorUtils.getResolvedColor(R.color.colorAccentDark) :
						 ThemeColors.getColor(ThemeColors.appBarBackground));
		// Only when the feature is off does the code recolor the app bar, titles, cards, dividers
		// and icons from ThemeColors; with it on, the layout's own colors stay.
		if(!isFeatureEnabled()) {
			appBarLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.appBarBackground));
			toolbarLayout.setCollapsedTitleTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			toolbarLayout.setExpandedTitleColor(ThemeColors.getColor(ThemeColors.textPrimary));

			// Holds the themed card background, applied to the five cards below.
			int iconColor = ThemeColors.getColor(ThemeColors.cardBackground);
			toolbarLayout.setContentScrimColor(ThemeColors.getColor(ThemeColors.appBarBackground));
			toolbarLayout.setStatusBarScrimColor(ThemeColors.getColor(ThemeColors.appBarBackground));

			// Toolbar icons may be absent, so each is tinted only when present, and mutated so the
			// filter stays on this toolbar's copy.
			if(toolbar6.getNavigationIcon() != null)
				toolbar6.getNavigationIcon().mutate()
						.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.toolbarIcon),
								PorterDuff.Mode.SRC_IN));

			if(toolbar6.getOverflowIcon() != null)
				toolbar6.getOverflowIcon().mutate()
						.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.toolbarIcon),
								PorterDuff.Mode.SRC_IN));

			coordinatorLayout.setBackgroundColor(ThemeColors.backgroundPaint.getColor());
			moreCaptionTv.setTextColor(ThemeColors.getColor(ThemeColors.captionText));
			sharedFilesLinkTv.setTextColor(ThemeColors.getColor(ThemeColors.accentText));
			topActionsCard.setCardBackgroundColor(iconColor);
			settingsCard.setCardBackgroundColor(iconColor);
			sharedFilesCard.setCardBackgroundColor(iconColor);
			groupMembersCard.setCardBackgroundColor(iconColor);
			recipientInfoCard.setCardBackgroundColor(iconColor);
			((ImageButton) settingsCard.findViewById(R.id.pin_row_ib)).setColorFilter(
					new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
							PorterDuff.Mode.SRC_IN));

			pinSwitch.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			settingsCard.findViewById(R.id.pin_notif_divider)
					.setBackgroundColor(ThemeColors.dividerPaint.getColor());

			((ImageButton) settingsCard.findViewById(R.id.notification_row_ib)).setColorFilter(
					new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
							PorterDuff.Mode.SRC_IN));

			mutedSwitch.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			settingsCard.findViewById(R.id.notif_imp_divider)
					.setBackgroundColor(ThemeColors.dividerPaint.getColor());

			((ImageButton) importantMessagesCtn.getChildAt(0)).setColorFilter(
					new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
							PorterDuff.Mode.SRC_IN));

			((TextView) importantMessagesCtn.getChildAt(1)).setTextColor(
					ThemeColors.getColor(ThemeColors.textPrimary));

			((TextView) settingsCard.findViewById(R.id.set_and_other_info_tv)).setTextColor(
					ThemeColors.getColor(ThemeColors.accentText));

			//recipient info card
			((ImageButton) recipientInfoCard.findViewById(R.id.info_ib_1)).setColorFilter(
					new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
							PorterDuff.Mode.SRC_IN));

			((ImageButton) recipientInfoCard.findViewById(R.id.info_ib_2)).setColorFilter(
					new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
							PorterDuff.Mode.SRC_IN));

			((ImageButton) recipientInfoCard.findViewById(R.id.info_ib_3)).setColorFilter(
					new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
							PorterDuff.Mode.SRC_IN));

			phoneTv.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			pseudoTv.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			usernameTv.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			final TextView aboutTv = recipientInfoCard.findViewById(R.id.about_info_tv);
			final TextView cap1 = recipientInfoCard.findViewById(R.id.info_caption_1);
			final TextView cap2 = recipientInfoCard.findViewById(R.id.info_caption_2);
			final TextView cap3 = recipientInfoCard.findViewById(R.id.info_caption_3);
			aboutTv.setTextColor(ThemeColors.getColor(ThemeColors.accentText));
			cap1.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
			cap2.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
			cap3.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));

			recipientInfoCard.findViewById(R.id.cap1_cap2_divider)
					.setBackgroundColor(ThemeColors.dividerPaint.getColor());
			recipientInfoCard.findViewById(R.id.cap2_cap3_divider)
					.setBackgroundColor(ThemeColors.dividerPaint.getColor());
		}

		// Called last so that presenter callbacks arriving from here find every view bound, styled
		// and wired to its listener.
		presenter.loadInitialData();
	}

	/**
	 * setChecked() also fires this listener, so when setSearchEnabled sets the switch, the value
	 * goes back to presenter.setPinned as well.
	 */
	private void onPinChecked(final CompoundButton cb, final boolean isChecked) {
		presenter.setPinned(isChecked);
	}

	private void onThirdActionClick(final View v) {
		presenter.navigateBack();
	}

	/**
	 * Also fired by setRefreshing, which checks the switch with the inverse of its argument, so
	 * presenter.setMuted receives !state from that path.
	 */
	private void onMutedChecked(final CompoundButton cb, final boolean isChecked) {
		presenter.setMuted(isChecked);
	}

	private void onImportantClick(final View v) {
		presenter.showMedia();
	}

	private void onSharedFilesClick(final View v) {
		presenter.onChatTapped();
	}

	private void onFirstActionClick(final View v) {
		presenter.onCallClicked();
	}

	private void onSecondActionClick(final View v) {
		presenter.onSecondaryActionClicked();
	}

	/**
	 * Menu click handlers return true so the menu treats the selection as consumed.
	 */
	private boolean onSharedFilesMenu(final MenuItem item) {
		presenter.onOpenChatClicked();
		return true;
	}

	private void onAvatarClick(final View v) {
		presenter.saveProfilePicture();
	}

	/**
	 * Bound to the add-to-home-screen item (id 100), which is added for groups and users alike.
	 */
	private boolean onAddToHomeMenu(final MenuItem item) {
		presenter.clearHistory();
		return true;
	}

	/**
	 * Bound to the edit action (item 2), visible only to the group owner.
	 */
	private boolean onEditMenu(final MenuItem item) {
		presenter.openChatSettings();
		return true;
	}

	private void onLinkClick(final View v) {
		presenter.openChat();
	}

	/**
	 * Bound to the add-members action (item 3), visible only for admins.
	 */
	private boolean onAddMembersMenu(final MenuItem item) {
		presenter.refreshMemberIds();
		return true;
	}

	/**
	 * Bound to item 1 of the group branch, titled invite_link and visible only when
	 * canManageMembers() is true.
	 */
	private boolean onInviteLinkMenu(final MenuItem item) {
		presenter.onEditInfoClicked();
		return true;
	}

	/**
	 * Bound to item 1 of the single-user branch, titled add_to_phonebook or edit_contact.
	 */
	private boolean onAddToPhonebookMenu(final MenuItem item) {
		presenter.showProfilePhotoIfContact();
		return true;
	}

	/**
	 * Bound to show_in_phonebook, which exists only when isContactAvailable(); it shares
	 * saveProfilePicture() with the avatar tap.
	 */
	private boolean onShowInPhonebookMenu(final MenuItem item) {
		presenter.saveProfilePicture();
		return true;
	}

	/**
	 * Bound to item 101, whose label reads unblock when presenter.isContact() is true and block
	 * otherwise.
	 */
	private boolean onBlockMenu(final MenuItem item) {
		presenter.toggleContact();
		return true;
	}

	/**
	 * Bound to item 102, added together with the block item when isUserAvailable() is true.
	 */
	private boolean onIxlezaMenu(final MenuItem item) {
		presenter.openUserProfile();
		return true;
	}

	/**
	 * Header, settings and see-more rows are SettingsRowView or TextView, so a long press on them
	 * returns false and is not consumed. For member rows the adapter position drops the header
	 * and, when hasSections, the two settings rows: with hasSections, position 3 gives index 0,
	 * the first member.
	 */
	private boolean onMemberLongClick(final boolean hasSections, final List items, final View v,
			final int position) {
		if(v instanceof SettingsRowView || v instanceof TextView) return false;

		final int index = position - (hasSections ? 2 : 0) - 1;
		if(index < 0) return false;

		final GroupMember memberId = (GroupMember) items.get(index);
		presenter.showMemberMenu(memberId);
		return true;
	}

	/**
	 * Routes clicks on the showItems list by row view: settings rows, the see-more TextView, or a
	 * member row.
	 */
	private void onMemberItemClick(final AtomicInteger maxShown, final List items,
			final RecyclerView.Adapter<?> NC, final boolean hasHeader, final View v,
			final int position) {
		if(v instanceof SettingsRowView) {
			// Position 1 is the add-members settings row; the other settings row, at position 2,
			// is invite via link.
			if(position == 1)
				presenter.updateMemberIds();
			else presenter.renameGroup();
		}
		else if(v instanceof TextView) {
			// Expanding sets maxShown to the member count, so getItemCount covers every member and
			// the see-more position falls past the end. Example with 10 members and hasHeader:
			// before, count is min(10, 8) + 3 = 11 with see-more at 10; after, count is 13, so
			// position 10 is rebound as a member (index 7) and two rows are inserted at 11,
			// matching 10 + 2 - 10.
			maxShown.set(items.size());

			if(maxShown.get() > items.size()) {
				showAllMembers = false;
				NC.notifyDataSetChanged();
			}
			else {
				NC.notifyItemChanged(position);
				NC.notifyItemRangeInserted(position + 1,
						items.size() + (hasHeader ? 2 : 0) - position);
			}
		}
		else {
			// Same mapping as onMemberLongClick; a negative index means a header or settings row
			// and is ignored.
			final int index = position - (hasHeader ? 2 : 0) - 1;
			if(index < 0) return;
			final GroupMember memberId = (GroupMember) items.get(index);
			presenter.openMemberChat(memberId);
		}
	}

	private void onMemberClick(final List items, final View v, final int position) {
		// Position 0 is the groups-in-common header, so list entries start at position 1.
		if(position < 1) return;
		final Chat chat = (Chat) items.get(position - 1);
		presenter.openGroupChat(chat);
	}

	private void onSharedFileClick(final FileThumbnailView i, final MessageItem chatItem,
			final boolean isLastAndMore, final int index, final View v) {
		// Passes whether the tile is still downloading at click time, read from the view rather
		// than from the item.
		presenter.onAttachmentClicked(i, chatItem, isLastAndMore, i.isDownloading(), index);
	}

	/**
	 * Builds the placeholder strip for the shared-files card. The 28dp removed from width matches
	 * the 14dp side margins the strip gets below; each tile then takes an equal share less 4dp for
	 * its two 2dp gutters and 1px of slack. Example at 1px per dp with width 360: 332 left, 332 /
	 * 86 = 3 tiles, each 110 - 4 - 1 = 105, filling 3 × 109 = 327 of 332.
	 */
	private void addSharedFilesStrip(int width, Consumer<Integer> next) {
		sharedFilesCard.setVisibility(View.VISIBLE);
		width -= Utils.dpToPxRounded(28f);
		final int tileWidth = Utils.dpToPxRounded(86f);
		// Clamped to at least one tile, so even a zero or tiny width yields one cell.
		int totalCells = Math.max(1, width / tileWidth);
		final int childWidth = width / totalCells - Utils.dpToPxRounded(4f) - 1;

		// The tile count goes to the callback before the strip is attached, so showResults only
		// finds the strip if it runs after this method returns.
		next.accept(totalCells);

		ShimmerLayout strip = new ShimmerLayout(requireActivity()) {
			// Places tiles left to right with a gutter on each side, makes each one square by
			// using its measured width as its height, then stretches the shimmer drawable over the
			// whole strip.
			@Override public void onLayout(boolean changed, int l, int t, int r, int bottom) {
				final int visibleChildCount = getChildCount();
				int gutter = Utils.dpToPxRounded(2);

				int childLeft = 0;
				for(int i = 0; i < visibleChildCount; i++) {
					View child = getChildAt(i);
					int childWidth = child.getMeasuredWidth();

					child.layout(childLeft + gutter, 0, childLeft + childWidth + gutter,
							childWidth);
					childLeft = childLeft + childWidth + gutter * 2;
				}

				int w = getWidth();
				int h = getHeight();
				shimmer.setBounds(0, 0, w, h);
			}
		};
		strip.startShimmer();
		// Placeholders start disabled and unclickable; showResults enables the ones it binds.
		for(int i = 0; i < totalCells; i++) {
			FileThumbnailView v = new FileThumbnailView(strip.getContext());
			v.setBackgroundColor(ThemeColors.getColor(ThemeColors.textSecondary));
			v.setClickable(false);
			v.setEnabled(false);
			strip.addView(v, LayoutParamsFactory.createFrameParams(childWidth, childWidth));
		}

		// Height equals the tile width, so the strip holds exactly one row of square tiles; its
		// side margins are the 14dp taken off the width above.
		sharedFilesContainer.addView(strip,
				LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT,
						childWidth, Gravity.BOTTOM,
						Utils.dpToPxRounded(14), Utils.dpToPxRounded(38), Utils.dpToPxRounded(14),
						Utils.dpToPxRounded(12)));
	}

	/**
	 * Runs from a post() after a layout pass. If the card still reports no width, the margin
	 * subtraction makes width negative and addSharedFilesStrip clamps the tile count to 1.
	 */
	private void retryLayoutSharedFiles(Consumer<Integer> consumer) {
		int width = sharedFilesCard.getWidth();
		if(width == 0)
			width = sharedFilesCard.getMeasuredWidth();

		addSharedFilesStrip(width, consumer);
	}

	/**
	 * The block runs only from the negative button labelled block; cancel is neutral and just
	 * closes the dialog, so the action never runs without confirmation.
	 */
	@Override public void confirmAction(final String title, final Runnable block) {
		DialogBuilder.create(requireActivity())
				.setTitle(getString(R.string.block__question, title))
				.setMessage(R.string.block_explain)
				.setNeutralButton(R.string.cancel, null)
				.setNegativeButton(R.string.block, (a, b) -> runOnBlockConfirm(block, a, b))
				.show();
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so a rebuild does not duplicate items; each add uses its id as the order
		// value, so items sort by id.
		menu.clear();
		if(presenter.isGroup()) {
			// In a group the overflow carries invite link (id 1), edit (2) is pinned to the bar
			// and add members (3) goes there if room allows; visibility follows the presenter's
			// role checks.
			final MenuItem item = menu.add(0, 1, 1, R.string.invite_link)
					.setVisible(presenter.canManageMembers());
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(Menu.NONE, 2, 2, R.string.edit)
					.setVisible(presenter.isGroupOwner())
					.setOnMenuItemClickListener(this::onEditMenu)
					.setIcon(R.drawable.outline_edit_white_24)
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

			final MenuItem addMembers = menu.add(0, 3, 3, R.string.add_members)
					.setVisible(presenter.isAdmin())
					.setIcon(R.drawable.outline_person_add_white_24)
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			addMembers.setOnMenuItemClickListener(this::onAddMembersMenu);
			// Attached after the chain because the item reference was kept; this is the
			// invite-link item.
			item.setOnMenuItemClickListener(this::onInviteLinkMenu);

			// In the dark theme the edit and add-members icons are tinted with toolbarIcon;
			// mutate() keeps the filter off other users of the same drawable.
			if(presenter.isDarkTheme()) {
				if(menu.findItem(2).getIcon() != null)
					menu.findItem(2).getIcon().mutate()
							.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.toolbarIcon),
									PorterDuff.Mode.SRC_IN));
				if(addMembers.getIcon() != null)
					addMembers.getIcon().mutate().setColorFilter(
							new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.toolbarIcon),
									PorterDuff.Mode.SRC_IN));
			}
		}
		else {
			// Item 1 appears when a contact exists or members can be edited; canEditMembers()
			// picks add_to_phonebook, otherwise edit_contact.
			if(presenter.isContactAvailable() || presenter.canEditMembers()) {
				final int title =
						presenter.canEditMembers() ? R.string.add_to_phonebook : R.string.edit_contact;
				menu.add(0, 1, 1, title)
						.setOnMenuItemClickListener(this::onAddToPhonebookMenu)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}

			if(presenter.isContactAvailable()) menu.add(0, 2, 2, R.string.show_in_phonebook)
					.setOnMenuItemClickListener(this::onShowInPhonebookMenu);

			if(presenter.isUserAvailable()) {
				// The label is one format string filled with the contact string: unblock_s_ when
				// presenter.isContact() is true, block_contact otherwise.
				int t = presenter.isContact() ? R.string.unblock_s_ : R.string.block_contact;
				menu.add(0, 101, 101, getString(t, getString(R.string.contact)))
						.setOnMenuItemClickListener(this::onBlockMenu)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, 102, 102, getString(R.string.ixleza_request))
						.setOnMenuItemClickListener(this::onIxlezaMenu)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}

		// Shared files (99) and add to home screen (100) are added for groups and users alike.
		menu.add(0, 99, 99, R.string.shared_files)
				.setOnMenuItemClickListener(this::onSharedFilesMenu)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 100, 100, R.string.add_to_home_screen)
				.setOnMenuItemClickListener(this::onAddToHomeMenu)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

	}

	/**
	 * A null first entry marks the list as still loading: the adapter then has two rows, the
	 * header and one shimmer block, and isEnabled is false for every row. Otherwise it has the
	 * header plus one row per chat. An empty list hides the card instead.
	 */
	@Override public void showContacts(final List<Chat> chats) {
		if(chats.size() == 0) {
			groupMembersCard.setVisibility(View.GONE);
			return;
		}
		groupMembersCard.setVisibility(View.VISIBLE);
		membersList.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(requireActivity()));

		membersList.setAdapter(new RecyclerAdapters.AdapterDelegate() {
			@Override public int getItemViewType(final int position) {
				// Type 1 is the header at position 0; any other row is type 2 while loading and
				// type 3 once real chats are present.
				return (position == 0) ? 1 : chats.get(0) == null ? 2 : 3;
			}

			@Override public boolean isEnabled(final RecyclerView.ViewHolder holder) {
				return chats.get(0) != null;
			}

			@Override public int getItemCount() {
				return (chats.get(0) == null ? 1 : chats.size()) + 1;
			}

			@Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
				if(holder instanceof CommonGroupViewHolder)
					((CommonGroupViewHolder) holder).bind(chats.get(position - 1));
			}

			@Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
				if(viewType == 1) {
					final TextView tv = new TextView(parent.getContext());
					tv.setIncludeFontPadding(false);
					tv.setPadding(Utils.dpToPxRounded(16), Utils.dpToPxRounded(12), 0,
							Utils.dpToPxRounded(4));
					tv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					tv.setText(
							getResources().getQuantityString(R.plurals.__group_s_in_common, chats.size(),
									chats.size()));
					tv.setTextColor(ThemeColors.headerTextColor);
					tv.setTextSize(12f);
					return new RecyclerAdapters.SectionViewHolder(tv);
				}
				else if(viewType == 2) {
					// The shimmer runs only while the block is attached to a window, and its
					// children are stacked top to bottom at full width.
					ShimmerLayout strip = new ShimmerLayout(parent.getContext()) {
						@Override public void onAttachedToWindow() {
							super.onAttachedToWindow();
							startShimmer();
						}

						@Override public void onDetachedFromWindow() {
							super.onDetachedFromWindow();
							stopShimmer();
						}

						@Override public void onLayout(boolean changed, int l, int t, int r, int bottom) {
							final int childCount = getChildCount();

							int childTop = 0;
							for(int i = 0; i < childCount; i++) {
								View child = getChildAt(i);
								int childHeight = child.getMeasuredHeight();

								child.layout(l, childTop, r, childTop + childHeight);
								childTop = childTop + childHeight;
							}

							int w = getWidth();
							int h = getHeight();
							shimmer.setBounds(0, 0, w, h);
						}
					};

					// One 64dp placeholder card is added per list entry, and childWidth
					// accumulates their heights to size the block: 3 entries give 192dp.
					int childWidth = 0;
					for(int i = 0; i < chats.size(); i++) {
						FrameLayout child = (FrameLayout) getLayoutInflater().inflate(
								R.layout.view_shimmer_common_group_card_item, strip, false);
						int childHeight = Utils.dpToPxRounded(64);
						// Each shape inside the placeholder card is tinted textSecondary through a
						// mutated copy of its background.
						for(int j = 0; j < child.getChildCount(); j++)
							child.getChildAt(j).getBackground().mutate().setColorFilter(
									new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.textSecondary),
											PorterDuff.Mode.SRC_IN));
						strip.addView(child, LayoutParamsFactory.createFrameParams(-1, childHeight));
						childWidth = childWidth + childHeight;
					}
					strip.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							childWidth));
					return new RecyclerAdapters.SectionViewHolder(strip);
				}

				final View v =
						getLayoutInflater().inflate(R.layout.view_common_group_card_item, parent, false);
				return new CommonGroupViewHolder(ChatDetailFragment.this, v);
			}
		});

		membersList.setOnItemClickListener(
				(view, position) -> onMemberClick(chats, view, position));
	}

	/**
	 * Opens the invite-link screen for the chat; the hash goes into the arguments only when it is
	 * not blank.
	 */
	@Override public void setContactName(final long id, final String hash) {
		final Bundle args = new Bundle();
		args.putLong("chat_id", id);
		if(!Utils.isBlank(hash)) args.putString("hash", hash);
		openFragmentWithArgs(new InviteLinkFragment(), args);
	}

	/** The presenter closes the screen (after leaving, or with nothing to show). */
	@Override public void close() {
		Navigator.close(this);
	}

	/**
	 * Returns false for every chat.
	 */
	@Override public boolean canShowInviteOption() {
		return false;
	}

	/**
	 * Rebuilds the options menu so its items reflect the presenter's current state.
	 */
	@Override public void closeSearch() {
		refreshMenu();
	}

	/**
	 * Opens GroupEditFragment for the given chat id.
	 */
	@Override public void selectContact(final long id) {
		final Bundle args = new Bundle();
		args.putLong("chat_id", id);
		openFragmentWithArgs(new GroupEditFragment(), args);
	}

	@Override public void openFavorites(final long id) {
		final Bundle args = new Bundle();
		args.putLong("favorite_activity.extra_chat_id", id);
		openFragmentWithArgs(new FavoritesFragment(), args);
	}

	/**
	 * Inverted: true unchecks the mute switch and false checks it.
	 */
	@Override public void setRefreshing(final boolean state) {
		mutedSwitch.setChecked(!state);
	}

	@Override public void showAlreadyMember(final String name) {
		Toast.makeText(requireActivity(), getString(R.string._s_is_already_a_member, name),
				Toast.LENGTH_LONG).show();
	}

	@Override public void showAddMembersError(final ArrayList<Integer> failedIds, final String name,
			final boolean canInvite, final Runnable inviteAction) {
		// Does nothing once the view is gone, so no dialog is built for a destroyed screen.
		if(getView() == null) return;
		final String error;
		// One failure names the member; more give only the count, so three failed ids show the
		// multiple-error text with 3.
		if(failedIds.size() == 1)
			error = getString(R.string.group_add_error_single, name);
		else
			error = getString(R.string.group_add_error_multiple, failedIds.size());

		// When invites are possible, ". " and the invite hint are appended, and a neutral button
		// dismisses the dialog before running inviteAction.
		final String message =
				canInvite ? error.concat(". ").concat(getString(R.string.you_can_invite_via_link)) : error;
		final AlertDialog.Builder builder = DialogBuilder.create(requireActivity()).setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.understood, null);
		if(canInvite)
			builder.setNeutralButton(R.string.invite_via_link, (a, b) -> dismissAndRun(inviteAction, a, b));
		builder.show();
	}

	@Override public void showPrompt(final String name, final String groupName,
			final Runnable next) {
		// The formatted question passes through formatMarkup before display; next runs only when
		// the add button is chosen.
		final String message = KeyboardUtils.formatMarkup(
				getString(R.string.do_you_want_to_add_s_to_s_, name, groupName));

		DialogBuilder.create(requireActivity()).setMessage(message)
				.setPositiveButton(R.string.add, (a, b) -> runOnAddToGroupConfirm(next, a, b))
				.setNeutralButton(R.string.cancel, null).show();
	}

	@Override public void requestSelection(final Consumer<Integer> next) {
		// Offers the chat_report menu in a bottom sheet and hands the selection to next through
		// setOnPositionSelected; the window style is applied once the sheet is showing.
		final MenuBottomSheet sheet =
				new MenuBottomSheet(requireActivity(), R.menu.chat_report);
		sheet.setTitle(getString(R.string.report));
		sheet.setOnPositionSelected(next);
		sheet.show();
		KeyboardUtils.applyWindowStyle(sheet.getWindow());
	}

	@Override public void awaitChoice(final Consumer<Integer> next) {
		// INVISIBLE rather than GONE keeps the card in layout, so it can still be measured while
		// hidden; addSharedFilesStrip makes it visible.
		sharedFilesCard.setVisibility(View.INVISIBLE);
		int measurementPending = sharedFilesCard.getWidth();

		// fall back to other measurements before waiting for a layout pass
		if(measurementPending <= 0) {
			measurementPending = sharedFilesCard.getMeasuredWidth();
			if(measurementPending <= 0) {
				// Borrows the settings card's width when the shared card has none yet.
				measurementPending = settingsCard.getWidth();
				if(measurementPending <= 0) {
					sharedFilesCard.post(() -> retryLayoutSharedFiles(next));
					return;
				}
			}
		}

		addSharedFilesStrip(measurementPending, next);
	}

	/**
	 * next runs only after the user presses continue; cancel does nothing.
	 */
	@Override public void showMessageThen(final String title, final Runnable next) {
		DialogBuilder.create(requireActivity())
				.setMessage(getString(R.string._s_will_be_removed_from_admin_if_you_restrict_them,
						title))
				.setPositiveButton(R.string._continue, (a, b) -> runOnRemoveConfirm(next, a, b))
				.setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Opens the avatar image at uri in the media viewer, with the avatar view as the transition
	 * anchor.
	 */
	@Override public void showTitledMessage(final String uri, final String transitionName) {
		MediaViewer.getInstance().attachActivity(requireContext());

		MediaViewer.getInstance().openSingle(SuggestionDefaults.createSuggestion(uri), new DefaultListCallback() {
			@Override public void onItemChanged(final Suggestion i, final int num, final boolean isFullyOpened) {
				// While the viewer is not fully open, the avatar shows only its border.
				avatarView.setShowOnlyBorder(!isFullyOpened);
			}

			@Override public boolean isLoading() {
				return true;
			}

			@Override
			public boolean onTouchTarget(final Suggestion item, final int index, final Rect thumbVisibleRect,
					final int[] clipRadius, final Rect mediaRenderBounds) {
				// Reports the avatar's on-screen box, inset by the border width, and its corner
				// radius, so the opening and closing animation matches the circle. Example: at
				// (40, 200), 96px square, border 2 gives a rect of 42, 202, 134, 294.
				int[] loc = new int[2];
				avatarView.getLocationOnScreen(loc);

				thumbVisibleRect.left = loc[0];
				thumbVisibleRect.top = loc[1];

				thumbVisibleRect.right = thumbVisibleRect.left + avatarView.getWidth();
				thumbVisibleRect.bottom = thumbVisibleRect.top + avatarView.getHeight();

				thumbVisibleRect.inset(avatarView.getBorderWidth(), avatarView.getBorderWidth());

				Arrays.fill(clipRadius, (int) avatarView.getDrawableRadius());

				return true;
			}

			@Override
			public Drawable getIcon(final Suggestion item, final int index) {
				return avatarView.getDrawable();
			}
		}, transitionName);
	}

	@Override public void showResults(final ArrayList<MessageItem> media,
			final boolean showAll) {
		// Acts only when the container holds the placeholder strip as its third child; after
		// setSearchActive removed it, or before awaitChoice built it, the results are dropped.
		if(sharedFilesContainer.getChildCount() != 3) return;
		FrameLayout strip = (FrameLayout) sharedFilesContainer.getChildAt(2);
		if(!(strip instanceof ShimmerLayout)) return;

		final int childCount = strip.getChildCount();
		final ShimmerLayout shimmerLayout = (ShimmerLayout) strip;
		shimmerLayout.stopShimmer();
		// The shimmer drawable is made fully transparent as well as stopped, so no highlight stays
		// over the tiles.
		shimmerLayout.shimmer.setAlpha(0);

		//data < views ? remove views
		if(media.size() < childCount) {
			// Removed from the end backwards so the indexes still to be removed stay valid: 3
			// tiles and 1 item remove index 2, then 1.
			for(int i = childCount - 1; i >= media.size(); i--)
				strip.removeViewAt(i);
		}

		// Tiles and items pair by index, so media must not exceed the tile count unless showAll
		// stops the loop at the last tile.
		for(int i = 0; i < media.size(); i++) {
			final MessageItem chatItem = media.get(i);
			final FileThumbnailView view = (FileThumbnailView) strip.getChildAt(i);

			view.setEnabled(true);
			view.setClickable(true);

			// With showAll, the last tile is bound as the more tile and the loop ends there: 4
			// tiles and 9 items bind items 0 to 3, the fourth as the more tile.
			final boolean isLast = showAll && (i == childCount - 1);
			view.bindItem(chatItem, isLast);
			final int index = i;
			view.setOnClickListener(
					(v) -> onSharedFileClick(view, chatItem, isLast, index, v));

			if(isLast) break;
		}
	}

	/**
	 * Opens another detail screen, preferring chat_id; recipient_id is used only when the chat id
	 * is not positive, and with neither positive the bundle is empty.
	 */
	@Override public void showStatus(final long id, final int userId) {
		final Bundle args = new Bundle();
		if(id > 0L) args.putLong("chat_id", id);
		else if(userId > 0) args.putInt("recipient_id", userId);

		openFragmentWithArgs(new ChatDetailFragment(), args);
	}

	/**
	 * Same id choice as showStatus, opening ChatFilesFragment instead.
	 */
	@Override public void updateCount(final long di, final int i) {
		final Bundle bundle = new Bundle();
		if(di > 0L)
			bundle.putLong("chat_id", di);
		else if(i > 0)
			bundle.putInt("recipient_id", i);

		openFragmentWithArgs(new ChatFilesFragment(), bundle);
	}

	@Override public void onDataReceived(int requestCode, boolean b, Bundle data) {
		// The result flag becomes RESULT_OK or RESULT_CANCELED so the presenter handles it like an
		// activity result.
		presenter.handleActivityResult(requestCode, b ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	/**
	 * When b is true, only rows 1 to requestActionMode are rebound, skipping the header at 0;
	 * otherwise the whole list is refreshed.
	 */
	@Override public void setMode(int requestActionMode, boolean b) {
		RecyclerView.Adapter<?> ac = membersList.getAdapter();

		if(b)
			ac.notifyItemRangeChanged(1, requestActionMode);
		else ac.notifyDataSetChanged();
	}

	@Override public void selectIndices(int[] currentSharedContactIds) {
		final Bundle args = new Bundle();
		args.putIntArray("to_exclude", currentSharedContactIds);
		args.putString(Intent.EXTRA_TITLE, getString(R.string.add_members));
		// Request code 1 here and 2 in editMemberPermissions distinguish the two screens launched
		// for a result.
		Navigator.startForResult(requireActivity(), NewGroupFragment.class, args, 1, this);
	}

	@Override public void editMemberPermissions(final long id, final int userId, final int capabilities) {
		final Bundle args = new Bundle();
		args.putLong("chat_id", id);
		args.putInt("recipient_id", userId);
		args.putInt("extra_capabilities", capabilities);
		Navigator.startForResult(requireActivity(), PermissionsFragment.class, args, 2, this);
	}

	/**
	 * Opens a gallery over a copy of the attachments, starting at position, and links each entry
	 * back to the thumbnail it came from for the transitions.
	 */
	@Override public void loadAvatar(final ImageView sharedImageView, final MessageItem item,
			final List<MessageItem> attachments, final int position, int code) {
		MediaViewer.getInstance().attachActivity(requireContext());

		MediaViewer.getInstance().open(new ArrayList<>(attachments), position, item.getDialogId(),
				new DefaultListCallback() {
					// The entry at position maps to the view that was tapped; other entries map to
					// the strip tile with the same index, or null when the strip or tile is
					// missing.
					private ImageView viewAt(int currentIndex) {
						if(currentIndex == position) return sharedImageView;
						else if(sharedFilesContainer.getChildCount() < 3) return null;

						FrameLayout strip =
								(FrameLayout) sharedFilesContainer.getChildAt(2);
						if(!(strip instanceof ShimmerLayout)) return null;

						View child = strip.getChildAt(currentIndex);
						if(!(child instanceof FileThumbnailView)) return null;

						return (FileThumbnailView) child;
					}

					@Override
					public void onItemChanged(final Suggestion i, final int num, final boolean isFullyOpened) {
						ImageView viewAt = viewAt(num);
						if(viewAt == null) return;
						// Sets the matched thumbnail's alpha to 1 when the viewer is fully open
						// and to 0 otherwise.
						viewAt.setAlpha(isFullyOpened ? 1 : 0);
					}

					@Override
					public boolean onTouchTarget(final Suggestion item, final int index, final Rect rect,
							final int[] offsetDst, final Rect dstOutside) {
						// Returns false when no thumbnail matches. Otherwise rect gets the
						// thumbnail's screen box and dstOutside the screen box of the shared
						// card's parent.
						ImageView view = viewAt(index);
						if(view == null) return false;

						int[] loc = new int[2];
						view.getLocationOnScreen(loc);

						rect.left = loc[0];
						rect.top = loc[1];

						rect.right = rect.left + view.getWidth();
						rect.bottom = rect.top + view.getHeight();
						View parent = (View) sharedFilesCard.getParent();
						int[] parentLoc = new int[2];
						parent.getLocationOnScreen(parentLoc);
						dstOutside.set(parentLoc[0], parentLoc[1], parentLoc[0] + parent.getWidth(),
								parentLoc[1] + parent.getHeight());
						return true;
					}

					@Override
					public Drawable getIcon(final Suggestion item, final int index) {
						ImageView v = viewAt(index);
						return v == null ? null : v.getDrawable();
					}
				});
	}

	@Override public void refreshHeader() {
		// The null checks cover calls made before any list adapter has been set.
		if(membersList != null && membersList.getAdapter() != null) {
			membersList.getAdapter().notifyDataSetChanged();
		}
	}

	@Override public void toggleLoading(final boolean emptySet, final Runnable block) {
		// Both branches ask for microphone and phone-state access with the same rationale;
		// emptySet true also asks for the camera. block is registered as the action to run on
		// grant.
		RuntimePermissions.PermissionBuilder rtp = emptySet ?
				RuntimePermissions.withFragment(this).rationale(getString(R.string.requires_call_permissions))
						.permissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA",
								"android.permission.READ_PHONE_STATE") :
				RuntimePermissions.withFragment(this)
						.rationale(getString(R.string.requires_call_permissions))
						.permissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE");

		rtp.onGranted(block).request();
	}

	/**
	 * From API 33 (TIRAMISU) the separate video, audio and image permissions are requested; older
	 * releases ask for READ_EXTERNAL_STORAGE.
	 */
	@Override public void requestMediaPermissions(final Runnable block) {
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
				RuntimePermissions.withFragment(this)
						.permissions("android.permission.READ_MEDIA_VIDEO",
								"android.permission.READ_MEDIA_AUDIO",
								"android.permission.READ_MEDIA_IMAGES") :
				RuntimePermissions.withFragment(this)
						.permissions("android.permission.READ_EXTERNAL_STORAGE"))
				.onGranted(block).request();
	}

	@Override public void requestWriteStoragePermission(final Runnable block) {
		RuntimePermissions.withFragment(this).permissions("android.permission.WRITE_EXTERNAL_STORAGE")
				.onGranted(block).request();
	}

	@Override public void openUri(final Uri contact) {
		//edit the contact and come back once saved
		final Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setDataAndType(contact, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		startActivity(intent);
	}

	@Override public void shareUri(final Uri contact) {
		// The quick-contact card is anchored to the avatar view and opens in large mode.
		ContactsContract.QuickContact.showQuickContact(requireActivity(), avatarView,
				contact, ContactsContract.QuickContact.MODE_LARGE, null);
	}

	@Override public void updateItemAt(final User who, final int state) {
		// state is in seconds and is scaled to milliseconds: 60 becomes 60000.
		final String date =
				RelativeTimeUtils.formatDateWithTime(state * 1000L);
		addedDateTv.setVisibility(View.VISIBLE);
		// With an inviter, the lowercased date and their name fill the text; without one the text
		// says the user joined through an invite link.
		if(who != null)
			addedDateTv.setText(
					getString(R.string.you_have_been_added_s_by_s_, date.toLowerCase(),
							who.getDisplayName()));
		else
			addedDateTv.setText(getString(R.string.you_joined_using_this_this_group_inv_link));
	}

	@Override public void showGroupInfo(final Chat chat, final GroupMember creator, final long createdAt) {
		// When the chat's creator flag is set, the second top action and its icon turn red_400.
		if(chat.creator) {
			secondActionTv.getCompoundDrawables()[1].mutate()
					.setColorFilter(ColorUtils.getResolvedColor(R.color.red_400), PorterDuff.Mode.SRC_IN);
			secondActionTv.setTextColor(ColorUtils.getResolvedColor(R.color.red_400));
		}
		// With no creator there is nothing to show, so the whole card is hidden.
		if(creator == null) {
			recipientInfoCard.setVisibility(View.GONE);
			return;
		}
		final User user = ChatManager.getInstance().getUser(creator.userId);
		// Bit value 1 in the creator's flags makes the row read you; otherwise it shows the
		// display name. phoneTv, relabelled by moveItem, shows the creation time.
		pseudoTv.setText((1 & user.flags) != 0 ? getString(R.string.you) : user.getDisplayName());
		phoneTv.setText(RelativeTimeUtils.formatDateWithTime(createdAt));
	}

	@Override
	public void moveItem(final User user, final Chat item, final boolean fromSearch) {
		// With neither a user nor a chat there is nothing to show, so the screen closes.
		if(user == null && item == null) {
			Navigator.close(this);
			return;
		}

		// Only when fromSearch are the first two actions replaced: report and leave for a chat,
		// mail and website for the user's own profile; other users keep the layout's actions.
		if(fromSearch) {
			if(item != null) {
				firstActionTv.setText(R.string.report);
				secondActionTv.setText(R.string.leave);

				firstActionTv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.outline_report_black_24, 0, 0);

				secondActionTv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_exit_to_app_black_24dp, 0, 0);

				// setCompoundDrawablesWithIntrinsicBounds loads fresh drawables, so the tint has
				// to be applied again.
				firstActionTv.getCompoundDrawables()[1].mutate()
						.setColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
								PorterDuff.Mode.SRC_IN);
				secondActionTv.getCompoundDrawables()[1].mutate()
						.setColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
								PorterDuff.Mode.SRC_IN);
			}
			else if(user.isSelf()) {
				firstActionTv.setText(R.string.mail);
				secondActionTv.setText(R.string.website);

				firstActionTv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_mail_outline_black_24dp, 0, 0);

				secondActionTv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_language_black_24dp, 0, 0);

				firstActionTv.getCompoundDrawables()[1].mutate()
						.setColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
								PorterDuff.Mode.SRC_IN);
				secondActionTv.getCompoundDrawables()[1].mutate()
						.setColorFilter(ThemeColors.getColor(ThemeColors.iconTint),
								PorterDuff.Mode.SRC_IN);
			}
		}

		// Title source: the chat name, else the deleted-account text for a restricted user, else
		// the display name.
		final String name;
		if(item != null) {
			name = item.name;
		}
		else if(user.isRestricted()) name = getString(R.string.deleted_account);
		else name = user.getDisplayName();

		collapsingToolbar.setTitle(name);
		// An 80dp letter avatar shows at once; when a photo URL exists Glide loads it over the
		// top, using the letter image as placeholder.
		final Bitmap letterBitmap = AvatarUtils.createLetterAvatar(name,
				item != null ? item.color : user.color, Utils.dpToPxRounded(80));
		avatarView.setImageBitmap(letterBitmap);

		final String photoUri = item != null ? item.getPhotoUrl() : user.getPictureUrl();
		if(photoUri != null) Glide.with(this)
				.load(photoUri)
				.centerCrop()
				.placeholder(avatarView.getDrawable())
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(avatarView);

		// Both rows are reset first so a repeated call starts from the same state; the branches
		// below then show or hide them.
		phoneContainer.setVisibility(View.VISIBLE);
		usernameContainer.setVisibility(View.GONE);

		// For a chat the caption rows are relabelled for creator and creation date, with an event
		// icon on the second row.
		if(item != null) {
			final ImageView secondIb = (ImageButton) recipientInfoCard.findViewById(R.id.info_ib_2);
			final TextView secondTv = recipientInfoCard.findViewById(R.id.info_caption_1);

			final TextView thirdTv = recipientInfoCard.findViewById(R.id.info_caption_2);
			secondIb.setImageResource(R.drawable.outline_event_black_24);
			secondTv.setText(R.string.group_creator);
			thirdTv.setText(R.string.creation_date);

			if(presenter.isDarkTheme()) {
				secondTv.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
				thirdTv.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
			}
		}
		else {
			// The phone appears only when a contact exists or members can be edited. It is parsed
			// with the user's country and printed in international format; if parsing fails the
			// raw E.164 string is shown.
			if(presenter.isContactAvailable() || presenter.canEditMembers()) {
				final PhoneNumberUtil lib = PhoneNumberUtil.getInstance();
				String phone;
				try {
					phone = lib.format(lib.parse(user.e164Phone, user.countryIso), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				}
				catch(NumberParseException e) {
					e.printStackTrace();
					phone = user.e164Phone;
				}
				phoneTv.setText(phone);
			}
			else phoneContainer.setVisibility(View.GONE);

			// The username row becomes visible only when the user has one.
			if(user.hasUsername()) {
				usernameContainer.setVisibility(View.VISIBLE);
				usernameTv.setText(user.username);
			}
			pseudoTv.setText(user.pseudo);
		}
	}

	@Override protected int getNavIconColor() {
		// As an ARGB color int, -1 is opaque white.
		return -1;
	}

	/**
	 * Passes the chosen sheet item's id to the consumer.
	 */
	private static void acceptMenuItemId(final java.util.function.Consumer<Integer> f,
			final MenuItem i3) {
		f.accept(i3.getItemId());
	}

	/**
	 * These helpers adapt dialog button clicks to a Runnable and ignore the dialog and button
	 * arguments.
	 */
	private static void runOnBlockConfirm(final Runnable block,
			final DialogInterface dialogInterface, final int i) {
		block.run();
	}

	private static void runOnRemoveConfirm(final Runnable block, final DialogInterface dialogInterface,
			final int i) {
		block.run();
	}

	private static void runOnRemoveMemberConfirm(final Runnable block,
			final DialogInterface dialogInterface, final int i) {
		block.run();
	}

	private static void dismissAndRun(final Runnable block, final DialogInterface dialogInterface,
			final int i) {
		// The dialog is dismissed before the action runs.
		dialogInterface.dismiss();
		block.run();
	}

	private static void runOnAddToGroupConfirm(final Runnable block,
			final DialogInterface dialogInterface,
			final int i) {
		block.run();
	}

	@Override public void setSearchActive(final boolean b_1) {
		// The card is hidden either way; when b_1 is true the strip at index 2 is also removed,
		// which makes later showResults calls do nothing until a new strip is built.
		sharedFilesCard.setVisibility(View.GONE);
		if(b_1 && sharedFilesContainer.getChildCount() > 2)
			sharedFilesContainer.removeViewAt(2);
	}

	@Override public void setSearchEnabled(final boolean b_1) {
		// setChecked also fires onPinChecked, so the value is sent back through
		// presenter.setPinned.
		pinSwitch.setChecked(b_1);
	}

	/**
	 * Same id choice as showStatus, opening ConversationFragment.
	 */
	@Override public void setProgress(final long di, final int int1) {
		final Bundle bundle = new Bundle();
		if(di > 0L)
			bundle.putLong("chat_id", di);
		else if(int1 > 0)
			bundle.putInt("recipient_id", int1);

		openFragmentWithArgs(new ConversationFragment(), bundle);
	}

	/**
	 * Row layout: position 0 is the member-count header; with hasCapabilities, positions 1 and 2
	 * are the add-members and invite-link settings rows; members follow, and a see-more row ends
	 * the list while more members exist than maxShown.
	 */
	@Override public void showItems(final List<GroupMember> contactList,
			final boolean hasCapabilities) {
		if(contactList.size() == 0) {
			groupMembersCard.setVisibility(View.GONE);
			return;
		}
		groupMembersCard.setVisibility(View.VISIBLE);
		membersList.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(requireActivity()));
		membersList.setInstantClick(true);
		// Starts at 7 on each call; the see-more click raises it to the full member count.
		final AtomicInteger maxShown = new AtomicInteger(7);

		membersList.setAdapter(new RecyclerAdapters.AdapterDelegate() {
			@Override public int getItemViewType(final int position) {
				if(position == 0) return 4;

				// The see-more row sits right after maxShown members: with capabilities and
				// maxShown 7 that is position 10, which getItemCount only reaches when there are
				// more than 7 members.
				if(!showAllMembers && position == maxShown.get() + (
						hasCapabilities ? 2 : 0) + 1)
					return 3;

				return (hasCapabilities && (position == 1 || position == 2)) ? 1 : 2;
			}

			@Override public boolean isEnabled(final RecyclerView.ViewHolder holder) {
				return holder.getBindingAdapterPosition() != 0 &&
						holder.getBindingAdapterPosition() != (hasCapabilities ? 3 : 1);
			}

			@Override public int getItemCount() {
				// maxShown + 1 leaves one slot past the shown members for see-more. Example with
				// capabilities: 10 members give min(10, 8) + 2 + 1 = 11 rows; 5 members give 5 + 3
				// = 8 and no see-more.
				int show = showAllMembers ? Integer.MAX_VALUE : maxShown.get() + 1;
				return Math.min(contactList.size(), show) + (hasCapabilities ? 2 : 0) + 1;
			}

			// Member rows map the position back to the list past the header and optional settings
			// rows; settings row 1 is add members and row 2 invite via link.
			@Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
				if(holder instanceof MemberViewHolder) {

					final int index = position - (hasCapabilities ? 2 : 0) - 1;
					((MemberViewHolder) holder).bind(contactList.get(index));
				}
				else if(holder.getItemViewType() == 1) { //settings
					((SettingsRowView) holder.itemView).bind(
							position == 1 ? R.drawable.outline_person_add_white_24 :
									R.drawable.ic_link_white_24dp,
							position == 1 ? R.string.add_members : R.string.invite_via_link, true);
				}
			}

			@Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
				if(viewType == 2) {
					final View v = getLayoutInflater()
							.inflate(R.layout.view_group_members_card_item, parent, false);
					return new MemberViewHolder(ChatDetailFragment.this, v);
				}
				else if(viewType == 1) {
					final SettingsRowView v = new SettingsRowView(ChatDetailFragment.this.requireActivity());
					return new RecyclerAdapters.SectionViewHolder(v);
				}
				else if(viewType == 3) {
					final AppCompatTextView tv = new AppCompatTextView(parent.getContext()) {
						@Override protected void onDraw(final Canvas _canvas) {
							Canvas canvas = _canvas;
							// Draws a 1px divider across the top before the text.
							canvas.drawLine(0, 0, getWidth(), 1f, ThemeColors.dividerPaint);
							super.onDraw(_canvas);
						}
					};

					// The arrow drawable is mutated before tinting so the accent filter stays on
					// this copy.
					Drawable drawable = ContextCompat.getDrawable(requireActivity(),
							R.drawable.ic_keyboard_arrow_down_white_36dp);
					drawable = drawable.mutate();
					drawable.setColorFilter(
							new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.accentText),
									PorterDuff.Mode.SRC_IN));
					tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					tv.setCompoundDrawablePadding(Utils.dpToPxRounded(16));
					tv.setText(R.string.see_more);
					final ViewGroup.MarginLayoutParams lp =
							new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									Utils.dpToPxRounded(48));
					lp.leftMargin = Utils.dpToPxRounded(4);
					tv.setLayoutParams(lp);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					tv.setTypeface(Fonts.button());
					tv.setTextColor(ThemeColors.getColor(ThemeColors.accentText));
					tv.setPadding(Utils.dpToPxRounded(16), 0, 0, 0);
					tv.setAllCaps(true);
					tv.setIncludeFontPadding(false);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					return new RecyclerAdapters.SectionViewHolder(tv);
				}
				else {
					final TextView tv = new TextView(parent.getContext());
					tv.setIncludeFontPadding(false);
					tv.setPadding(Utils.dpToPxRounded(16), Utils.dpToPxRounded(12), 0,
							Utils.dpToPxRounded(4));
					tv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					// The header counts all members, not only the rows shown.
					tv.setText(getResources().getQuantityString(R.plurals.__member_s, contactList.size(),
							contactList.size()));
					tv.setTextColor(ThemeColors.headerTextColor);
					tv.setTextSize(12f);
					return new RecyclerAdapters.SectionViewHolder(tv);
				}
			}
		});

		final RecyclerView.Adapter<?> adapter = membersList.getAdapter();
		// Click and long-click handlers share the member list and capability offset with the
		// adapter; the adapter reference lets the see-more click send change notifications.
		membersList.setOnItemClickListener(
				(view, position) -> onMemberItemClick(maxShown, contactList, adapter,
						hasCapabilities, view, position));
		membersList.setOnItemLongClickListener(
				(view, position) -> onMemberLongClick(hasCapabilities, contactList,
						view, position));
	}

	@Override public void applyItem(final GroupMember member,
			final Chat managed, final Consumer<Integer> m) {
		final MenuBottomSheet sheet =
				new MenuBottomSheet(requireActivity(), R.menu.chat_detail_user_sheet);
		final User savedContact =
				ChatManager.getInstance().getUser(member.userId);

		sheet.setTitle(savedContact.getDisplayName());
		// Pending members show the group_creator string; others show when they joined, with
		// joinedAt in seconds scaled to milliseconds.
		sheet.setHeaderSubtitle(
				member instanceof PendingMember ? getString(R.string.group_creator) :
						("" + getString(R.string.became_a_member_s_,
								RelativeTimeUtils.formatDateWithTime(member.joinedAt * 1000L))));

		sheet.setOnItemSelected(i3 -> acceptMenuItemId(m, i3));
		final MenuItem removeItem = sheet.getMenu().findItem(R.id.action_remove);

		// The remove item is shown and styled as destructive only when the chat allows removing
		// this member; otherwise it keeps its menu default.
		if(managed.canRemove(member)) {
			removeItem.setVisible(true);
			sheet.setLastItemDestructive(true);
		}

		// For the creator this block is skipped, so the admin and permissions items keep their
		// menu defaults. Only the chat creator sees the admin toggle, titled dismiss when the
		// member is already admin. Permissions show for the creator, or for an admin viewing a
		// non-admin, since && binds before ||.
		if(!member.isCreator()) {
			final MenuItem editAdmin =
					sheet.getMenu().findItem(R.id.action_make_group_admin);
			if(member.isAdmin()) editAdmin.setTitle(R.string.dismiss_as_admin);
			if(managed.creator)
				editAdmin.setVisible(true);

			if(managed.creator || managed.admin && !member.isAdmin())
				sheet.getMenu().findItem(R.id.action_edit_permissions).setVisible(true);
		}

		sheet.show();
		KeyboardUtils.applyWindowStyle(sheet.getWindow());
	}

	@Override public void showConfirm(final String object, final String name,
			final Runnable block) {
		final AlertDialog.Builder builder = DialogBuilder.create(requireActivity());
		final String message =
				getString(R.string.do_you_want_to_remove_s_from_s_group, name, object);

		// block runs only from the remove button; cancel just closes the dialog.
		builder.setMessage(message).setNegativeButton(R.string.remove, (a, b) -> {
			runOnRemoveMemberConfirm(block, a, b);
		}).setNeutralButton(R.string.cancel, null).show();

	}
}
