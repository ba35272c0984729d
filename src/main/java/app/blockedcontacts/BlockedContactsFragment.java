/*
 * Shows the list of blocked users and lets the user block or unblock people, with the fragment
 * acting as the view for BlockedContactsPresenter. The presenter owns the data, which it reads
 * from ChatManager's blocked-user map, and calls back through refreshList, showContactPicker and
 * showUnblockDialog. The inner adapter lays out a count bar, one row per blocked user and an
 * explanation header, or a single empty or loading card when the map is empty. Row taps go to the
 * presenter, which confirms with a dialog before unblocking, and a user picked in the picker comes
 * back through onDataReceived to be blocked.
 */
package app.blockedcontacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.Navigator;
import app.base2.RecyclerFragment;
import app.chat.message.User;
import app.session.ChatManager;
import app.ui.SectionHeaderView;
import userpicker.UserPickerFragment;
import app.util.AvatarUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;
import app.widget.LoadingView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.MessageBar;

public class BlockedContactsFragment extends RecyclerFragment implements BlockedContactsView {

	private BlockedContactsPresenter<BlockedContactsView> presenter;

	private BlockedAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The presenter is created here, before onViewCreated, because that method calls
		// reloadBlockList on it.
		presenter = new BlockedContactsPresenter<>(this);
		setHasOptionsMenu(true);
		setTitleRes2(R.string.blocked_contacts);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem item = menu.add(R.string.add_contact)
				.setIcon(R.drawable.outline_person_add_black_24)
				.setOnMenuItemClickListener(this::onAddContactClicked)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// mutate gives this icon its own drawable state, so tinting it with the action-icon color
		// leaves other uses of the same resource unchanged.
		item.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ACTION_ICON), PorterDuff.Mode.SRC_IN));
	}

	private boolean onAddContactClicked(MenuItem item) {
		return presenter.onAddContactRequested();
	}

	@Override
	public void showUnblockDialog(String name, Runnable ok) {
		// The dialog holds one item naming the user; choosing it runs ok, while cancelling closes
		// the dialog without unblocking.
		DialogBuilder.create(getActivity()).setCancelable(true).setItems(new CharSequence[]{getString(R.string.unblock_s_, name)}, (dialog, which) -> ok.run()).show();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on return, since the blocked map may have changed while the fragment
		// was paused; posting defers the refresh to the list's message queue.
		recyclerView.post(this::refreshAdapter);
	}

	@Override
	public void refreshList() {
		// Refresh events come through the presenter's event listener and can arrive before the
		// list and adapter exist, so both are checked first.
		if (recyclerView != null && adapter != null)
			recyclerView.post(this::refreshAdapterLater);
	}

	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	private void refreshAdapterLater() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(null);
		adapter = new BlockedAdapter();
		recyclerView.setAdapter(adapter);

		// The loaded list arrives later as a BLOCKED_USERS_UPDATED event, which the presenter
		// turns into refreshList.
		presenter.reloadBlockList();
	}

	@Override
	public void showContactPicker() {
		Bundle args = new Bundle();
		args.putString(Intent.EXTRA_TITLE, getString(R.string.block_contact));
		// Request code 1 is the only code the presenter's handleResult accepts.
		Navigator.openForResult(getActivity(), UserPickerFragment.class, args, 1, this);
	}

	@Override
	public void onDataReceived(int requestCode, boolean ok, Bundle b) {
		super.onDataReceived(requestCode, ok, b);
		presenter.handleResult(requestCode, ok, b);
	}

	public class BlockedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Adapter positions of the special items, recomputed on every getItemCount call; -1 means
		 * the item is not shown.
		 */
		private int emptyCardPosition = -1;
		private int footerPosition = -1;
		private int explainPosition = -1;
		private int countPosition = -1;

		private void onAddClicked(View view) {
			presenter.openContactPicker();
		}

		@Override
		public int getItemCount() {
			int count = presenter.getBlockedUsers().size();
			// An empty list shows a single card; otherwise a count header, the rows and an explanation follow
			if (count == 0) {
				explainPosition = -1;
				countPosition = -1;
				// While the presenter reports that loading is in progress, the single slot becomes
				// a loading footer; otherwise it is the empty card with an add button.
				if (presenter.hasBlockedUsers()) {
					footerPosition = count;
					return ++count;
				} else {
					emptyCardPosition = count;
					return ++count;
				}
			} else {
				emptyCardPosition = -1;
				footerPosition = -1;
				countPosition = 0;
				explainPosition = ++count;
				return ++count;
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the empty card, 3 the loading footer, 2 the explanation header and 4 the
			// count bar; any other position is a contact row of type 5.
			if (position == emptyCardPosition) {
				return 1;
			} else if (position == footerPosition) {
				return 3;
			} else if (position == explainPosition) {
				return 2;
			} else if (position == countPosition) {
				return 4;
			}

			return 5;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			if (viewHolder instanceof ContactViewHolder) {
				// Rows start at position 1 because the count bar takes position 0, so position 1
				// maps to the first key of the map, which is a user id.
				int uid = presenter.getBlockedUsers().keyAt(position - 1);
				((ContactViewHolder) viewHolder).bind(ChatManager.getInstance().getUser(uid));
			} else if (viewHolder.getItemViewType() == 4) {
				MessageBar messageBar = (MessageBar) viewHolder.itemView;
				int count = presenter.getBlockedUsers().size();
				// The count is passed twice: once to choose the plural form and once to fill in
				// the number.
				messageBar.setText(getResources().getQuantityString(R.plurals._d_user, count, count));
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			if (viewType == 1 || viewType == 3) {
				View view;
				if (viewType == 1) {
					InviteView inviteView = new InviteView(viewGroup.getContext());
					inviteView.getImage().setImageResource(R.drawable.baseline_block_black_48);
					inviteView.getTitle().setText(R.string.no_user_blocked);
					inviteView.getSubtitle().setText(getString(R.string.no_blocked_user_desc).concat(". ").concat(getString(R.string.block_explain)));
					inviteView.getButton().setText(R.string.add_contact);
					inviteView.getButton().setOnClickListener(this::onAddClicked);
					view = inviteView;
				} else {
					view = new LoadingView(viewGroup.getContext());
				}

				// The card is wrapped in a container that fills the list (-1 is MATCH_PARENT), so
				// it does not collapse to its own size.
				FrameLayout flContainer = new FrameLayout(viewGroup.getContext());
				flContainer.addView(view, LayoutParamsFactory.createFrame(-2, -2, 17, 0, 0, 0, Utils.dpToPxRounded(64.0F)));
				flContainer.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
				return new ItemViewHolder(flContainer);
			} else if (viewType == 2) {
				SectionHeaderView headerView = new SectionHeaderView(viewGroup.getContext());
				headerView.setText(viewGroup.getContext().getString(R.string.block_explain));
				return new ItemViewHolder(headerView);
			} else if (viewType == 4) {
				MessageBar messageBar = new MessageBar(viewGroup.getContext());
				return new ItemViewHolder(messageBar);
			}
			// Every other type, which in practice is 5, gets an inflated card row.
			FrameLayout itemRoot = (FrameLayout) getLayoutInflater().inflate(R.layout.view_common_group_card_item, viewGroup, false);
			return new ContactViewHolder(itemRoot);
		}

		class ContactViewHolder extends RecyclerView.ViewHolder {
			private final ImageView image;
			private final TextView firstText;
			private final TextView secondText;

			ContactViewHolder(FrameLayout v) {
				super(v);
				v.setForeground(KeyboardUtils.getSelectableForeground(v.getContext()));
				image = (ImageView) v.findViewById(R.id.image_view);
				firstText = (TextView) v.findViewById(R.id.first_tv);
				secondText = (TextView) v.findViewById(R.id.second_tv);

				firstText.setTypeface(Fonts.getMedium());
				firstText.setTextSize(16);

				secondText.setTypeface(Fonts.getRegular());

				firstText.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
				secondText.setTextColor(ThemeColors.getColor(ThemeColors.SECONDARY_TEXT));

				v.setClickable(true);
				v.setOnClickListener(this::onItemClick);
				v.setOnLongClickListener(this::onItemLongClick);
			}

			private void onItemClick(View v) {
				// Subtracting 1 undoes the count-bar offset, so the index lines up with the
				// presenter's blocked map.
				presenter.confirmUnblock(getAdapterPosition() - 1);
			}

			private boolean onItemLongClick(View v) {
				// A long press also opens the confirm dialog; returning false for an index past
				// the end of the map leaves the press unconsumed.
				return presenter.unblockAt(getAdapterPosition() - 1);
			}

			void bind(User user) {
				firstText.setText(user.getPrefixedName());
				// Only contacts show a phone number; other users get a dash placeholder.
				secondText.setText(user.isContact() ? user.e164Phone : "---");

				Bitmap icon = AvatarUtils.createAvatar(user.getDisplayName(), user.color, Utils.dpToPxRounded(40.0F));

				// Rows are recycled, so any Glide load still pending for this image view is
				// cleared before the avatar is set, which stops an earlier user's picture from
				// landing here.
				Glide.with(BlockedContactsFragment.this).clear(image);
				image.setImageBitmap(icon);

				if (!Utils.isBlank(user.getPictureUrl())) {
					// The remote picture uses the generated avatar as placeholder and thumbnail,
					// is cached on disk and is cropped to a circle.
					Glide.with(BlockedContactsFragment.this).load(user.getPictureUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(image.getDrawable()).thumbnail(Glide.with(BlockedContactsFragment.this).load(icon)).circleCrop().into(image);
				}
			}
		}
	}

}
