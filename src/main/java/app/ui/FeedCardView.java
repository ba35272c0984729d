/*
 * Renders one feed item as a card whose height is kept at six fifths of its width, showing either
 * a blurred-then-full image or video preview, a coloured text block, or an audio icon, with a
 * title or a row of view and comment counts below it. The constructor's fullVersion flag (kept as
 * compactMode) and addMode decide which child views are built. bind stores the item source and
 * search query, fills every view and ends with applyPartialUpdate(8); later calls to
 * applyPartialUpdate refresh a single aspect read from the same stored source. onLayout places the
 * overlay that dispatchDraw paints on top of the children: a ring avatar when not compact, a check
 * box when compact.
 */
package app.ui;

import static app.util.Utils.dpToPxRounded;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.settings.AppPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.emoji.SmileyTextView;
import com.cyvevo.ondjoss.widget.AvatarRingDrawable;
import com.cyvevo.ondjoss.widget.CircleCheckBox;
import com.cyvevo.ondjoss.widget.RoundedImageDrawable;

import app.chat.message.MessageItem;
import app.chat.message.User;

import java.util.ArrayList;

import app.session.ChatManager;

import sessionmanager.NetworkManager;

import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.util.Fonts;

import app.wire.core.Variant;

import story.TextStoryFragment;

/**
 * Checked state lives only in checkBox; setChecked, toggle and isChecked all go through it, and
 * the card's scale mirrors it.
 */
@SuppressLint("ViewConstructor")
public class FeedCardView extends LinearLayout implements Checkable {
	/**
	 * Its onMeasure replaces the height spec, so any height the parent offers is ignored.
	 */
	private final androidx.cardview.widget.CardView cardView;
	private final ImageView avatarView;
	private final TextView nameView;
	private final TextView viewCountView;
	private final TextView commentCountView;
	private final TextView infoView;
	private final TextView titleView;
	private final boolean addMode;
	private final boolean compactMode;

	private final AvatarRingDrawable avatarDrawable;
	private final CircleCheckBox checkBox;
	/**
	 * Last avatar URL shown (from bind or setAvatarUrl); the 0x200 update compares against it to
	 * skip reloading the same picture.
	 */
	private String ownerName;
	/**
	 * Horizontal shift, set in onLayout, that centres the ring drawable in dispatchDraw.
	 */
	private int avatarOffset;
	/**
	 * Cached counts let partial updates skip setText when the number has not changed.
	 */
	private int lastViewCount;
	private int lastCommentCount;
	/**
	 * Set only by bind, so bind must run before applyPartialUpdate, which reads it.
	 */
	private FeedItemSource itemSource;
	private String searchQuery;
	/**
	 * Created only when addMode is false, which is why every use checks for null.
	 */
	private ImageView errorIcon;

	public FeedCardView (Context context, boolean addMode, boolean fullVersion) {
		super(context);
		this.addMode = addMode;
		this.compactMode = fullVersion;
		setOrientation(VERTICAL);
		cardView = new androidx.cardview.widget.CardView(context) {
			@Override
			protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
				// Height is forced to width × 6/5, exactly; a 100 px wide card is measured 120 px
				// tall.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * 6 / 5f), MeasureSpec.EXACTLY));
			}
		};
		LinearLayout.LayoutParams params = LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The check box is painted by this view in dispatchDraw, not added as a child.
		checkBox = new CircleCheckBox(this);
		if (fullVersion) {
			params.topMargin = 0;
		} else {
			// The card starts 22dp down, so the 50dp ring drawn from the top of this view in
			// dispatchDraw overlaps the card's upper edge.
			params.topMargin = dpToPxRounded(22);
		}
		addView(cardView, params);

		cardView.setRadius(dpToPxRounded(10));
		cardView.setPreventCornerOverlap(false);
		cardView.setCardElevation(dpToPxRounded(2));

		ViewGroup content = new FrameLayout(context);
		cardView.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		avatarView = new ImageView(context);
		// Fills the whole card and stays hidden until bind chooses a content type.
		content.addView(avatarView, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		avatarView.setVisibility(GONE);

		nameView = new SmileyTextView(context);
		content.addView(nameView, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Bottom padding is larger than top, keeping text clear of the status strip along the
		// card's bottom edge.
		nameView.setPadding(dpToPxRounded(6), dpToPxRounded(fullVersion ? 4 : 8), dpToPxRounded(6), dpToPxRounded(fullVersion ? 16 : 12));
		nameView.setMaxLines(4);
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		nameView.setGravity(Gravity.CENTER);
		nameView.setTextColor(Color.WHITE);
		nameView.setVisibility(GONE);

		// Attached only in add mode; the counters and title are likewise attached only in the
		// branches that use them.
		ImageButton addButton = new ImageButton(context);

		infoView = new TextView(context);

		viewCountView = new TextView(context);
		commentCountView = new TextView(context);


		titleView = new TextView(context);

		avatarDrawable = new AvatarRingDrawable(dpToPxRounded(50), dpToPxRounded(50));
		// The callback, together with verifyDrawable, lets the drawable's own invalidations
		// repaint this view.
		avatarDrawable.setCallback(this);
		avatarDrawable.setBounds(0, 0, avatarDrawable.getWidth(), avatarDrawable.getHeight());

		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);

		if (addMode) {
			content.addView(addButton, LayoutParamsFactory.createFrameParamsWithGravity(dpToPxRounded(48), dpToPxRounded(48), Gravity.CENTER));
			Drawable drawable = ContextCompat.getDrawable(context, R.drawable.circle_tintable_background);
			if (drawable != null) {
				drawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
				// Alpha 0x78 is 120 of 255, so the white circle behind the plus icon is
				// semi-transparent.
				drawable.setAlpha(0x78);
				addButton.setBackground(drawable);
			}
			addButton.setImageResource(R.drawable.round_add_black_24);
			addButton.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
			// Not clickable, so taps reach this view rather than being consumed by the button.
			addButton.setClickable(false);

			params = LayoutParamsFactory.createLinearParamsWithGravity(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			params.topMargin = dpToPxRounded(8);
			addView(titleView, params);

			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			titleView.setTypeface(Fonts.getCaptionTypeface());

			titleView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));
			titleView.setText(R.string.add);
		} else {
			FrameLayout itemInfo = new FrameLayout(context);
			// 32dp strip along the card's bottom with a shadow background, holding the status
			// text.
			content.addView(itemInfo, LayoutParamsFactory.createFrameParamsWithGravity(LayoutParams.MATCH_PARENT, dpToPxRounded(32), Gravity.BOTTOM));
			itemInfo.setBackground(ContextCompat.getDrawable(context, R.drawable.setting_image_bottom_shadow));

			FrameLayout.LayoutParams infoParams = LayoutParamsFactory.createFrameParamsWithGravity(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
			infoParams.leftMargin = dpToPxRounded(5);
			infoParams.rightMargin = dpToPxRounded(5);
			infoParams.bottomMargin = dpToPxRounded(5);
			itemInfo.addView(infoView, infoParams);

			infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			infoView.setTypeface(Fonts.getCaptionTypeface());
			infoView.setTextColor(Color.WHITE);

			errorIcon = new ImageView(context);
			errorIcon.setImageResource(R.drawable.ic_error_red_a200_18dp);
			errorIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// 14dp icon in the bottom-right corner; bind and the flag-8 update show it only for
			// failed items.
			content.addView(errorIcon, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(14), dpToPxRounded(14), Gravity.END | Gravity.BOTTOM, 0, 0, dpToPxRounded(4), dpToPxRounded(5)));
			errorIcon.setVisibility(GONE);

			params = LayoutParamsFactory.createLinearParamsWithGravity(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);


			// Full version: a counts row replaces the title under the card.
			if (fullVersion) {
				params.topMargin = dpToPxRounded(6);
				LinearLayout infoLyt = new LinearLayout(context);
				addView(infoLyt, params);
				infoLyt.setOrientation(HORIZONTAL);
				infoLyt.setGravity(Gravity.CENTER);


				infoLyt.addView(viewCountView, LayoutParamsFactory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				viewCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				viewCountView.setCompoundDrawablePadding(dpToPxRounded(2));
				viewCountView.setTypeface(Fonts.getBodyTypeface());
				viewCountView.setGravity(Gravity.CENTER_VERTICAL);
				viewCountView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
				viewCountView.setText("0");
				viewCountView.setSingleLine();
				viewCountView.setMaxLines(1);
				viewCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remove_red_eye_blue_grey_300_18dp, 0, 0, 0);

				View small_circle = new View(context);
				params = LayoutParamsFactory.createLinearParamsWithGravity(dpToPxRounded(2), dpToPxRounded(2), Gravity.CENTER);
				params.leftMargin = dpToPxRounded(4);
				params.rightMargin = dpToPxRounded(4);
				infoLyt.addView(small_circle, params);
				small_circle.setBackgroundResource(R.drawable.circle_tintable_background);
				small_circle.getBackground().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_300), PorterDuff.Mode.SRC_IN);


				infoLyt.addView(commentCountView, LayoutParamsFactory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				commentCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				commentCountView.setCompoundDrawablePadding(dpToPxRounded(2));
				commentCountView.setTypeface(Fonts.getBodyTypeface());
				commentCountView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
				commentCountView.setText("0");
				commentCountView.setGravity(Gravity.CENTER_VERTICAL);
				commentCountView.setSingleLine();
				commentCountView.setMaxLines(1);

				// A drawable from AvatarUtils is preferred; the bundled resource is used only when
				// that returns null.
				Drawable icon = AvatarUtils.getCommentIcon(context);
				if (icon != null) {
					commentCountView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				} else {
					commentCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_comment_blue_grey_300_18dp, 0, 0, 0);
				}
			} else {
				params.topMargin = dpToPxRounded(8);
				addView(titleView, params);

				titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				titleView.setTypeface(Fonts.getTitleTypeface());
				titleView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			}
			// This flag only affects onDraw; the overlays are painted in dispatchDraw.
			setWillNotDraw(fullVersion);
		}
	}

	/**
	 * Removes the item's story through ChatManager by its id.
	 */
	private static void hideItem (MessageItem item) {
		ChatManager profileRepository = ChatManager.getInstance();
		profileRepository.deleteStory(item.getId());
	}

	/**
	 * Hands the removal to Utils.post; the age check in applyPartialUpdate calls this from
	 * Utils.globalQueue.
	 */
	private static void hideItemLater (MessageItem item) {
		Utils.post(() -> hideItem(item));
	}

	/**
	 * Reapplies theme colours at the start of bind and setAvatarUrl. Icons are mutated before
	 * tinting so the filter stays on this instance and does not reach other users of the same
	 * drawable.
	 */
	private void updateTextColors () {
		titleView.setTextColor(ThemeColors.getColor(addMode ? ThemeColors.textSecondary : ThemeColors.textPrimary));
		if (compactMode && !addMode) {
			viewCountView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
			commentCountView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));

			Drawable icon = viewCountView.getCompoundDrawables()[0];
			if (icon != null) {
				icon.mutate().setColorFilter(ThemeColors.getColor(ThemeColors.iconTint), PorterDuff.Mode.SRC_IN);
			}
			icon = commentCountView.getCompoundDrawables()[0];
			if (icon != null) {
				icon.mutate().setColorFilter(ThemeColors.getColor(ThemeColors.iconTint), PorterDuff.Mode.SRC_IN);
			}
		}
	}

	@Override
	protected void dispatchDraw (Canvas canvas) {
		super.dispatchDraw(canvas);
		if (addMode) {
			return;
		}
		if (!compactMode) {
			canvas.save();
			canvas.translate(avatarOffset, 0);
			avatarDrawable.draw(canvas);
			canvas.restore();
		} else {
			checkBox.draw(canvas);
		}
	}

	/**
	 * Shows a plain avatar image in the card: the URL loads centre-cropped via Glide with the
	 * bundled avatar as thumbnail, and the URL is cached in ownerName.
	 */
	public void setAvatarUrl (String avaUrl) {
		ownerName = avaUrl;
		updateTextColors();
		avatarView.setVisibility(View.VISIBLE);
		nameView.setVisibility(View.GONE);
		avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Glide.with(getContext())
				.load(avaUrl)
				.thumbnail(Glide.with(getContext())
						.load(R.drawable.avatar)
						.centerCrop())
				.centerCrop()
				.into(avatarView);

		titleView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
	}

	/**
	 * Only the first matching bit is handled, tested in the order 8, 0x100, 0x200, 0x800; flags
	 * 0x108 refresh the status only. Any other value, including 0, falls through to a full bind,
	 * which itself ends with flag 8.
	 */
	public void applyPartialUpdate (int flags) {
		if (addMode) {
			return;
		}

		final MessageItem item = itemSource.getItem();
		if (item == null) {
			return;
		}

		// Flag 8: error icon, status text, and the age check below.
		if ((flags & 8) != 0) {
			if (errorIcon != null) {
				errorIcon.setVisibility(item.isFailed() ? View.VISIBLE : View.GONE);
			}
			CharSequence span = MessageItem.getStatusText(item);
			if (!Utils.equalsNullSafe(span, infoView.getText())) {
				infoView.setText(span);
			}

			// older than one day (in seconds)
			if (NetworkManager.getInstance().getServerTimeNow() - item.message.date >= 86400) {
				Utils.globalQueue.execute(() -> hideItemLater(item));
			}
		} else if ((flags & 0x100) != 0) {
			if (compactMode || item.isSentByMe()) {
				return;
			}
			ChatManager profileRepository = ChatManager.getInstance();
			String owner = profileRepository.getUser(item.message.fromId).getDisplayName();
			if (!Utils.equalsNullSafe(owner, titleView.getText())) {
				titleView.setText(owner);
			}

		} else if ((flags & 0x200) != 0) {
			ChatManager profileRepository = ChatManager.getInstance();
			User user = profileRepository.getUser(item.message.fromId);
			String url = user.getPictureUrl();
			if (!Utils.equalsNullSafe(ownerName, url)) {
				avatarDrawable.setLabel(user.getDisplayName().substring(0, 1), user.color);
				avatarDrawable.loadImage(getContext(), url);
			}
		} else if ((flags & 0x800) != 0) {
			if (compactMode) {
				// The text is only replaced when the count differs from the cached value.
				if (lastViewCount != item.message.views) {
					viewCountView.setText(String.valueOf(lastViewCount = item.message.views));
				}
				if (lastCommentCount != item.message.comments) {
					commentCountView.setText(String.valueOf(lastCommentCount = item.message.comments));
				}
			} else {
				if (avatarDrawable.getSegmentCount() != itemSource.getProgress()) {
					avatarDrawable.setSegmentCount(itemSource.getProgress());
				}
			}
		} else {
			bind(itemSource, searchQuery);
		}
	}

	/**
	 * Does nothing when the state already matches; checked cards shrink to 0.85 scale, over 100 ms
	 * when animated or at once otherwise.
	 */
	public void setCheckedAnimated (boolean checked, boolean animated) {
		if (isChecked() == checked) {
			return;
		}
		checkBox.setChecked(checked, animated);
		if (animated) {
			cardView.animate().scaleX(checked ? 0.85f : 1).scaleY(checked ? 0.85f : 1).setDuration(100).start();
		} else {
			cardView.setScaleX(checked ? 0.85f : 1);
			cardView.setScaleY(checked ? 0.85f : 1);
		}
	}

	/**
	 * Full refresh: stores the source and query, clears any pending Glide request on avatarView
	 * from an earlier bind, picks a content type, sets status and title or counts, then runs the
	 * flag-8 update.
	 */
	public void bind (FeedItemSource itemSource, final String query) {
		this.itemSource = itemSource;
		this.searchQuery = query;

		updateTextColors();

		Glide.with(getContext())
				.clear(avatarView);

		// Read before the null-item check but used only in the non-compact branch.
		User me = AppPreferences.getInstance().getCurrentUser();
		final MessageItem item = itemSource.getItem();
		if (item == null) {
			return;
		}

		if (errorIcon != null) {
			errorIcon.setVisibility(item.isFailed() ? View.VISIBLE : View.GONE);
		}
		// Image or video: a blurred thumbnail loads first; when a local file path exists it loads
		// over that preview, otherwise the preview alone is shown.
		if (item.isImageOrVideo()) {
			avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatarView.setVisibility(View.VISIBLE);
			nameView.setVisibility(View.GONE);
			RequestBuilder<Drawable> preview = Glide.with(getContext())
					.load(item.getThumbnail())
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.skipMemoryCache(false)
					.transform(RoundedImageDrawable.blurTransform);
			RequestBuilder<Drawable> thumbnail = Utils.isBlank(item.getFilePath()) ? preview
					: Glide.with(getContext())
					.load(item.getFilePath())
					.dontAnimate()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.skipMemoryCache(false)
					.thumbnail(preview);
			thumbnail.into(avatarView);

		} else if (item.getType() == 0) {
			avatarView.setVisibility(View.GONE);
			nameView.setVisibility(View.VISIBLE);

			SpannableStringBuilder builder = SpannableStringBuilder.valueOf(item.text);
			final ArrayList<Variant> variants = item.message.entities;
			if (variants != null && variants.size() > 0) {
				// The one-element array lets applyEntities hand back a replacement sequence, which
				// is read back from slot 0.
				final CharSequence[] charSequence = new CharSequence[]{builder};
				KeyboardUtils.applyEntities(charSequence, item.message.entities, null);
				builder = (SpannableStringBuilder) charSequence[0];
			}
			nameView.setText(builder);
			nameView.setBackgroundColor(item.message.backgroundColor == 0 ? Color.BLACK : item.message.backgroundColor);
			nameView.setTypeface(TextStoryFragment.getFontForIndex(item.message.fontIdx));

		} else {
			// Any other type shows a white mic icon for voice notes or a music note otherwise,
			// centred on a fixed orange background.
			avatarView.setVisibility(View.VISIBLE);
			avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			nameView.setVisibility(View.GONE);

			int resId = item.isVoiceNote() ? R.drawable.ic_mic_black_36dp : R.drawable.ic_music_note_white_36dp;
			Drawable d = ContextCompat.getDrawable(getContext(), resId);
			if (d != null) {
				d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			}
			avatarView.setImageDrawable(d);
			avatarView.setBackgroundColor(0xffffad1f);
		}

		infoView.setText(MessageItem.getStatusText(item));

		String title, avaUrl, initials;
		int avaBgColor;

		// Compact mode shows counts and fills the caches the 0x800 update compares against.
		if (compactMode) {
			viewCountView.setText(String.valueOf(lastViewCount = item.message.views));
			commentCountView.setText(String.valueOf(lastCommentCount = item.message.comments));
		} else {
			// Own items use the current user's data and the my-story title; others are looked up
			// through ChatManager.
			if (item.message.fromId == me.id) {
				title = getResources().getString(R.string.my_story);
				avaBgColor = ThemeColors.ownAvatarColor;
				avaUrl = me.getPictureUrl();
				initials = me.getDisplayName();
			} else {
				ChatManager profileRepository = ChatManager.getInstance();
				User user = profileRepository.getUser(item.message.fromId);
				title = user.getDisplayName();
				avaBgColor = user.color;
				avaUrl = user.getPictureUrl();
				initials = title;
			}

			if (title == null) {
				title = "";
			}

			// Only the first case-insensitive match is tinted with the accent colour; title "Anna
			// Lee" with query "lee" gives start 5, end 8.
			if (!Utils.isBlank(query) && title.toLowerCase().contains(query.toLowerCase())) {
				SpannableString spannableString = new SpannableString(title);
				int start = title.toLowerCase().indexOf(query.toLowerCase());
				int end = start + query.length();
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.accent));
				spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleView.setText(spannableString);
			} else {
				titleView.setText(title);
			}

			// The ring's label is the first character of the name, drawn on the avatar colour.
			if (initials != null) {
				avatarDrawable.setLabel(initials.substring(0, 1), avaBgColor);
			}

			avatarDrawable.loadImage(getContext(), avaUrl);
			avatarDrawable.setSegmentCount(itemSource.getProgress());
			// Recorded so a later 0x200 update can tell whether the picture changed.
			ownerName = avaUrl;
		}

		// Shows the error icon and runs the age check, which bind otherwise skips.
		applyPartialUpdate(8);
	}

	@Override
	public boolean isChecked () {
		return checkBox.isChecked();
	}

	@Override
	protected void onAttachedToWindow () {
		super.onAttachedToWindow();
		if (compactMode) {
			return;
		}
		avatarDrawable.startAnimation();
	}

	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		if (compactMode) {
			return;
		}
		avatarDrawable.stopAnimation();
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (compactMode) {
			if (!addMode) {
				checkBox.setBounds(getMeasuredWidth() - dpToPxRounded(21), 0, getMeasuredWidth(), dpToPxRounded(21));
			}
		} else {
			avatarOffset = (int) (getMeasuredWidth() / 2f - avatarDrawable.getWidth() / 2f);
		}
	}

	@Override
	public void setChecked (boolean checked) {
		setCheckedAnimated(checked, true);
	}

	@Override
	public void toggle () {
		setChecked(!isChecked());
	}

	@Override
	protected boolean verifyDrawable (Drawable who) {
		return who == avatarDrawable || super.verifyDrawable(who);
	}

	/**
	 * Supplies the item to show and the ring's segment count; getItem may return null, which makes
	 * bind and applyPartialUpdate return early.
	 */
	public interface FeedItemSource {
		MessageItem getItem ();

		int getProgress ();
	}

}
