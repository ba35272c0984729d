/*
 * Feeds a RecyclerView from an AdapterHost's payment list. getItemCount rebuilds index fields that
 * mark the payment rows, a loading-more footer, a full-list loading view or an empty state, and
 * getItemViewType maps positions to types 1, 2, 4, 5 and 6 from those fields. Payments whose
 * height is 1 become type 4 text rows that StickyHeaderDecoration also pins as headers through the
 * ViewCallback methods; other payments become PaymentItemView rows. Those rows decode the
 * attachment's flag bits into an arrow direction, a counterpart and a colored status label.
 * getItemViewType depends on getItemCount having run first, since it reads only the fields that
 * method sets.
 */
package app.ui.payments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.chat.message.User;
import app.rpc.Attachment;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;
import app.widget.LoadingView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.ViewCallback;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import java.util.ArrayList;

public class PaymentHistoryAdapter extends RecyclerAdapters.AdapterDelegate implements ViewCallback {

	private final AdapterHost host;
	/**
	 * Each index below is -1 when its row is absent, which never equals a real position.
	 */
	private int emptyStateIndex;
	private int loadingIndex;
	private int pendingFooterIndex;
	/**
	 * Count from the last getItemCount call, returned by getCachedItemCount without recomputing.
	 */
	private int itemCount;
	private int firstPaymentIndex;
	private int paymentsEndIndex;

	public PaymentHistoryAdapter(AdapterHost host) {

		super();

		this.host = host;
	}

	/**
	 * Fixed-height row built in code; its children are placed by FrameLayout gravity and margins
	 * from the sizes set in its own onMeasure. The incoming flag is handed to formatGroupedNumber
	 * when the amount is formatted.
	 */
	private static class PaymentItemView extends FrameLayout {
		private final CircleImageView avatarView;
		private final TextView titleView;
		private final TextView subtitleView;
		private final TextView dateView;
		private final TextView statusView;
		private final ImageView arrowView;
		private final CircleImageView badgeView;
		private final boolean incoming;

		public PaymentItemView(Context context, boolean incoming) {

			super(context);

			avatarView = new CircleImageView(context);
			// The 40dp avatar at a 16dp start margin ends at 56dp; the title's 72dp start margin
			// leaves a 16dp gap after it.
			addView(avatarView, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40), Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16), 0, 0, 0));
			avatarView.setBorderWidth(0);

			titleView = new TextView(context);
			// The 10dp bottom margin here and the subtitle's 10dp top margin push the two apart
			// around the vertical center, title above and amount below.
			addView(titleView, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72), 0, 0, Utils.dpToPxRounded(10)));
			titleView.setTypeface(Fonts.body());
			titleView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			titleView.setMaxLines(1);

			subtitleView = new TextView(context);
			// The 94dp start margin clears the 18dp arrow placed at 72dp (ending at 90dp) with a
			// 4dp gap.
			addView(subtitleView, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(94), Utils.dpToPxRounded(10), 0, 0));
			subtitleView.setTypeface(Fonts.body());
			subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
			subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			subtitleView.setMaxLines(1);

			dateView = new TextView(context);
			addView(dateView, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(12)));
			dateView.setTypeface(Fonts.caption());
			dateView.setTextColor(ThemeColors.getColor(ThemeColors.textTertiary));
			dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			dateView.setMaxLines(1);

			statusView = new TextView(context);
			addView(statusView, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL, 0, Utils.dpToPxRounded(8), Utils.dpToPxRounded(16), 0));
			statusView.setTypeface(Fonts.label());
			statusView.setTextColor(Color.WHITE);
			statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			// bind casts this background to GradientDrawable to recolor its stroke, so
			// createStrokeDrawable must return one.
			statusView.setBackground(ThemeColors.createStrokeDrawable(Utils.dpToPxRounded(3), ThemeColors.outgoingColor, Utils.dpToPxRounded(1)));
			statusView.setPadding(Utils.dpToPxRounded(4), Utils.dpToPxRounded(1), Utils.dpToPxRounded(4), Utils.dpToPxRounded(1));

			arrowView = new ImageView(context);
			addView(arrowView, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(18), Utils.dpToPxRounded(18), Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72), Utils.dpToPxRounded(10), 0, 0));
			arrowView.setImageResource(R.drawable.round_transit_enterexit_black_18);

			badgeView = new CircleImageView(context);
			// Top-aligned at 32dp down and 36dp in, the 22dp badge spans 36..58dp across and
			// 32..54dp down, overlapping the lower right of the avatar, which spans 16..56dp and
			// 12..52dp in the 64dp row.
			addView(badgeView, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(22), Utils.dpToPxRounded(22), Gravity.START, Utils.dpToPxRounded(36), Utils.dpToPxRounded(32), 0, 0));
			badgeView.setBorderWidth(Utils.dpToPxRounded(1.5f));
			badgeView.setBorderColor(ThemeColors.getColor(ThemeColors.avatarBorder));

			this.incoming = incoming;
		}

		/**
		 * Shows an avatar drawn from lang and color right away; when the first argument is
		 * non-null it is loaded by Glide over it, with the drawn avatar as placeholder.
		 */
		private void loadAvatar(final String mime, final String lang, final int color) {

			Bitmap bitmap = AvatarUtils.createAvatarBitmap(lang, color, Utils.dpToPxRounded(40));
			// Clearing first stops an earlier request for a recycled row from replacing the new
			// avatar when it finishes.
			Glide.with(this).clear(avatarView);
			avatarView.setImageBitmap(bitmap);

			if (mime != null) {
				Glide.with(this).load(mime).centerCrop().placeholder(avatarView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarView);
			}
		}

		void bind(Attachment attachment) {

			String formattedAmount = String.format("%s XAF", Utils.formatGroupedNumber(attachment.level, incoming));
			// order is multiplied by 1000 as a long, turning seconds into milliseconds without int
			// overflow.
			dateView.setText(RelativeTimeUtils.timeFormat.format(attachment.order * 1000L));

			int textColor;

			// Bit 0x1 turns the arrow 180 degrees in the outgoing color; otherwise it stays
			// unrotated in the incoming color. The same color tints the amount below.
			if ((attachment.flags & 0x1) != 0) {
				arrowView.setRotation(180);
				arrowView.setColorFilter(textColor = ThemeColors.outgoingColor);
			} else {
				arrowView.setRotation(0);
				arrowView.setColorFilter(textColor = ThemeColors.incomingColor);
			}

			subtitleView.setTextColor(textColor);
			subtitleView.setText(formattedAmount);

			// Bits 0x2 or 0x4 take precedence over 0x8; only when neither is set does the
			// counterpart come from the user looked up by sizeLimit.
			if (((attachment.flags & 0x2) != 0) || ((attachment.flags & 0x4) != 0)) {

				titleView.setText(attachment.mime);
				loadAvatar(attachment.url, attachment.lang, (attachment.lang.contains("MTN")) ? Color.YELLOW :
						ColorUtils.getResolvedColor(R.color.orange_400));

			} else if ((attachment.flags & 0x8) != 0) {

				User sender = ChatManager.getInstance().getUser(attachment.sizeLimit);

				titleView.setText(sender.getDisplayName());
				loadAvatar(sender.getPictureUrl(), sender.getDisplayName(), sender.color);
			}

			int statusLabelRes;
			int statusTintColor;

			boolean fromBanco = ((attachment.flags & 0x200) != 0);

			// Bit 0x40 wins over 0x10, 0x20 and 0x100, checked in that order. E.g. flags 0x49
			// (0x40, 0x8, 0x1): 0x10 is clear, 0x80 is clear, 0x8 is set and 0x200 is clear, so
			// the label is pending withdrawal.
			if ((attachment.flags & 0x40) != 0) {

				statusTintColor = ColorUtils.getResolvedColor(R.color.confirmed_color);

				if (((attachment.flags & 0x10) != 0) && fromBanco) {
					statusLabelRes = R.string.credit_in_progress;
				} else if (((attachment.flags & 0x80) == 0) && ((attachment.flags & 0x8) != 0) && !fromBanco) {
					statusLabelRes = R.string.payment_status_pending_withdrawal;
				} else {
					statusLabelRes = R.string.payment_status_success;
				}

			} else if ((attachment.flags & 0x10) != 0) {
				statusLabelRes = R.string.payment_status_pending;
				statusTintColor = ColorUtils.getResolvedColor(R.color.amber_700);
			} else if ((attachment.flags & 0x20) != 0) {
				statusLabelRes = R.string.payment_status_failed;
				statusTintColor = ColorUtils.getResolvedColor(R.color.pending_color);
			} else if ((attachment.flags & 0x100) != 0) {
				statusLabelRes = R.string.payment_status_cancelled;
				statusTintColor = ThemeColors.getColor(ThemeColors.textSecondary);
			} else {
				statusLabelRes = R.string.payment_status_unknown;
				statusTintColor = ColorUtils.getResolvedColor(R.color.blue_grey_400);
			}

			statusView.setText(statusLabelRes);
			((GradientDrawable) statusView.getBackground()).setStroke(Utils.dpToPxRounded(1), statusTintColor);
			statusView.setTextColor(statusTintColor);

			// The badge loads the attachment's url for every row, including rows whose counterpart
			// came from a user.
			Glide.with(this).load(attachment.url).centerCrop().placeholder(R.color.grey_300).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(badgeView);
		}

		/**
		 * super.onMeasure is not called: every child is measured here, and FrameLayout's layout
		 * then places them using these sizes.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = Utils.dpToPxRounded(64);

			setMeasuredDimension(width, height);

			avatarView.measure(MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(40), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(40), MeasureSpec.EXACTLY));

			for (int i = 0; i < 2; i++) {
				View view = (i == 0) ? arrowView : badgeView;
				int size = Utils.dpToPxRounded((i == 0) ? 18 : 22);
				view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
			}

			// The 104dp removed covers the 72dp text start plus a 16dp margin on each side.
			int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - Utils.dpToPxRounded(104); // 72 + 16 (startMargin) + 16 (endMargin)
			// statusWidth ends as the wider of date and status; e.g. date 60px and status 80px
			// reserve 80px, and the title gets the remaining width exactly.
			int statusWidth = Integer.MIN_VALUE;
			for (int i = 0; i < 2; i++) {
				View view = (i == 0) ? dateView : statusView;
				view.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
				if (statusWidth < view.getMeasuredWidth()) {
					statusWidth = view.getMeasuredWidth();
				}
			}

			availableWidth -= statusWidth;

			for (int i = 0; i < 2; i++) {
				View view = (i == 0) ? titleView : subtitleView;
				// The amount is 22dp narrower than the title, the badge's size.
				int asubAmount = (i == 1) ? Utils.dpToPxRounded(22) : 0; // badge size
				view.measure(MeasureSpec.makeMeasureSpec(availableWidth - asubAmount, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
			}

		}

	}

	private void onRetryClicked(View v) {

		host.retry();
	}

	/**
	 * Only type 2 payment rows report themselves enabled.
	 */
	@Override
	public boolean isEnabled(RecyclerView.ViewHolder holder) {
		return holder.getItemViewType() == 2;
	}

	/**
	 * Can be stale until the RecyclerView next calls getItemCount.
	 */
	public int getCachedItemCount() {
		return itemCount;
	}

	/**
	 * A position is a header when it is a type 4 row; positions outside the counted rows make
	 * getItemViewType throw AssertionError.
	 */
	@Override
	public boolean isValidPosition(int position) {
		return getItemViewType(position) == 4;
	}

	/**
	 * Writes the payment's path into a header text view; used both for type 4 rows and by
	 * StickyHeaderDecoration for its pinned copy.
	 */
	@Override
	public void bindItemView(View view, int position) {

		((ElidedTextView) view).setText(host.getPayments().get(position).path);
	}

	/**
	 * Walks back from position to the nearest type 4 row and returns that position, not a view
	 * type. E.g. with headers at 0 and 5, position 7 checks 7, 6, then 5 and returns 5; with no
	 * header at or above it, i reaches -1, which equals RecyclerView.NO_POSITION.
	 */
	@Override
	public int getViewType(int position) {

		int viewType = -1;
		int i = position;

		while (!isValidPosition(i)) {
			if (--i < 0) {
				break;
			}
		}
		viewType = i;

		return viewType;
	}

	/**
	 * Recomputes every index field that getItemViewType reads. Payments take [first, end), and the
	 * footer follows them when isAllLoaded is false; e.g. 3 payments give rows 0 to 2, a footer
	 * at 3 and a count of 4. With no payments there is exactly one row.
	 */
	@Override
	public int getItemCount() {

		// Every index is reset so positions from the previous state cannot match any more.
		this.firstPaymentIndex = -1;
		this.paymentsEndIndex = -1;
		this.pendingFooterIndex = -1;
		this.emptyStateIndex = -1;
		this.loadingIndex = -1;
		int itemCount = 0;

		if (!host.getPayments().isEmpty()) {
			firstPaymentIndex = itemCount;
			itemCount += host.getPayments().size();
			paymentsEndIndex = itemCount;

			if (!host.isAllLoaded()) {
				this.pendingFooterIndex = itemCount;
				++itemCount;
			}
		} else if (host.isLoading()) {
			this.loadingIndex = itemCount;
			++itemCount;
		} else {
			this.emptyStateIndex = itemCount;
			++itemCount;
		}

		this.itemCount = itemCount;

		return itemCount;
	}

	@Override
	public int getItemViewType(int position) {

		// E.g. with 3 payments and more to load, positions 0 to 2 fall in the payment range and 3
		// returns 6.
		if (position == this.emptyStateIndex) {
			return 1;
		} else if (position == this.loadingIndex) {
			return 5;
		} else if (position == this.pendingFooterIndex) {
			return 6;
		} else if (position >= this.firstPaymentIndex && position < this.paymentsEndIndex) {
			return (host.getPayments().get(position).height == 1) ? 4 : 2;
		}
		// Reached for any position outside the rows counted, e.g. position 4 when the count is 4.
		throw new AssertionError("Fail to find viewType for  position " + position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {

		View view = holder.itemView;

		// Loading, footer and empty rows are filled when created, so only payment and header rows
		// are bound here.
		if (view instanceof PaymentItemView) {
			((PaymentItemView) view).bind(host.getPayments().get(index));
		} else if (holder.getItemViewType() == 4) {
			bindItemView(holder.itemView, index);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		if (viewType == 2) {

			// The incoming argument is true when the app language is "fr", compared
			// case-insensitively.
			PaymentItemView itemView = new PaymentItemView(parent.getContext(), AppPreferences.getInstance().getLang().equalsIgnoreCase("fr"));
			return new RecyclerAdapters.SectionViewHolder(itemView);
		} else if (viewType == 5) {

			LoadingView loadingView = new LoadingView(parent.getContext());
			FrameLayout frameLayout = new FrameLayout(parent.getContext());
			frameLayout.addView(loadingView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
			// The loading and empty views fill the whole list and center their content, raised by
			// a 24dp bottom margin; the footer wraps its spinner's height.
			frameLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

			return new RecyclerAdapters.SectionViewHolder(frameLayout);

		} else if (viewType == 4) {
			ElidedTextView elidedTextView = new ElidedTextView(parent.getContext(), Utils.dpToPxRounded(16));
			return new RecyclerAdapters.SectionViewHolder(elidedTextView);
		} else if (viewType == 6) {

			FrameLayout frameLayout = new FrameLayout(parent.getContext());
			ProgressBar progressView = new ProgressBar(frameLayout.getContext());
			frameLayout.addView(progressView, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32), Utils.dpToPxRounded(32), Gravity.CENTER, 0, Utils.dpToPxRounded(4), 0, Utils.dpToPxRounded(4)));
			frameLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

			return new RecyclerAdapters.SectionViewHolder(frameLayout);
		} else {

			InviteView inviteView = new InviteView(parent.getContext());
			inviteView.getTitle().setText(R.string.payments_empty_title);
			inviteView.getSubtitle().setText(R.string.payments_empty_desc);
			inviteView.getImage().setImageResource(R.drawable.baseline_payments_black_48);
			inviteView.getButton().setText(R.string.refresh);
			inviteView.getButton().setOnClickListener(v -> onRetryClicked(v));

			FrameLayout frameLayout = new FrameLayout(parent.getContext());
			frameLayout.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
			frameLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

			return new RecyclerAdapters.SectionViewHolder(frameLayout);
		}
	}

	/**
	 * getPayments is read on every count, type and bind call, so it must always return the list
	 * currently shown; PaymentHistoryFragment passes its presenter.
	 */
	public interface AdapterHost {

		boolean isLoading();

		boolean isAllLoaded();

		ArrayList<Attachment> getPayments();

		void retry();

	}
}
