/*
 * Draws a fixed-height, checkable list row: a 54dp avatar badge with a circular check box over its
 * top-left corner, then a one-line title and a one-line detail to its right. setData stores the
 * row data and calls updateContent, which sets up the avatar and rebuilds the text layouts in
 * measureLayouts once the view has a measured size, or requests a layout so onLayout builds them.
 * The check state lives in the CircleCheckBox and is mirrored into the drawable state through
 * CHECKED_STATE. An optional highlight string colours its first case-insensitive match in the
 * title.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Checkable;

import app.settings.AppPreferences;
import app.chat.message.User;

import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.components.EllipsizedLayouts;
import com.cyvevo.ondjoss.components.emoji.EmojiFormatter;
import com.cyvevo.ondjoss.widget.BadgeDrawable;
import com.cyvevo.ondjoss.widget.CircleCheckBox;

import futures.Optional2;

public class CheckableRowView extends LongPressView implements Checkable {

	public interface CheckableRowData {

		CharSequence getDetail();

		String getTitle();

		String getAvatarUrl();

		boolean isHighlighted();

		boolean isSelf();

		int getAvatarRes();

		int getAvatarColor();
		
		long getId();

	}

	/**
	 * Single-entry state set merged into the drawable state while checked; onCreateDrawableState
	 * reserves one extra slot for it.
	 */
	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
	private CircleCheckBox checkBox;
	private Optional2<CheckableRowData> dataHolder;
	private String highlightText;
	private Layout titleLayout;
	private BadgeDrawable avatarDrawable;
	private final int textStartX;
	private Layout subtitleLayout;
	private final int paddingStart;

	private final int gap;
	private final int smallGap;
	private final int paddingTop;
	/**
	 * Vertical shift applied after paddingTop so the title and detail block sits centred in the
	 * row; recomputed by measureLayouts.
	 */
	private float textOffsetY;
	private final int lineGap;

	public CheckableRowView(Context context) {
		super(context);
		KeyboardUtils.applyStateSet(this, CHECKED_STATE);
		this.dataHolder = Optional2.absent();
		this.paddingStart = Utils.dpToPxRounded(14);
		this.paddingTop = Utils.dpToPxRounded(11);
		this.gap = Utils.dpToPxRounded(4);
		this.smallGap = Utils.dpToPxRounded(2);
		this.lineGap = smallGap;
		final int avatarSize = Utils.dpToPxRounded(54);
		this.avatarDrawable = new BadgeDrawable(avatarSize, avatarSize);
		avatarDrawable.setCallback(this);
		checkBox = new CircleCheckBox(this);
		avatarDrawable.setBounds(0, 0, avatarSize, avatarSize);
		// The check box shares the avatar's origin in onDraw, so these bounds, from 2dp outside
		// the top-left to 18dp, put it over the avatar's top-left corner.
		checkBox.setBounds(-Utils.dpToPxRounded(2), -Utils.dpToPxRounded(2), Utils.dpToPxRounded(18), Utils.dpToPxRounded(18));
		// Text starts after the avatar plus one start padding; with a 54dp avatar and 14dp padding
		// that is 68dp from the avatar origin.
		this.textStartX = avatarDrawable.getBounds().width() + paddingStart;
		this.setActivated(false);
	}

	public boolean setData(CheckableRowData data) {
		// Compared by identity: passing the same instance again returns false without refreshing,
		// even if its values changed.
		if (dataHolder.isPresent() && dataHolder.get() == data) {
			return false;
		}
		dataHolder = Optional2.of(data);
		updateContent();
		return true;
	}

	private void updateContent() {
		avatarDrawable.setBadgeColor(dataHolder.get().getAvatarRes());
		// The user's own row shows the current user's pseudo in the highlight colour instead of
		// the row title.
		if (dataHolder.get().isSelf()) {
			final User user = AppPreferences.getInstance().getCurrentUser();
			avatarDrawable.setText(user.pseudo, ThemeColors.highlightColor);
		} else {
			avatarDrawable.setText(dataHolder.get().getTitle(), dataHolder.get().getAvatarColor());
		}
		loadAvatar(dataHolder.get().getAvatarUrl());
		// Layouts need the measured width, so before the first measure this defers to
		// requestLayout and onLayout builds them.
		if (getMeasuredHeight() == 0 && getMeasuredWidth() == 0) {
			requestLayout();
		} else {
			measureLayouts();
		}
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		avatarDrawable.start();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return super.verifyDrawable(who) || who == avatarDrawable;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		avatarDrawable.stop();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = Utils.dpToPxRounded(76);
		setMeasuredDimension(width, height);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE);
		}
		return drawableState;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Rebuilds the text layouts on every layout pass once data is set.
		if (dataHolder != null && dataHolder.isPresent()) {
			measureLayouts();
		}
	}

	private void measureLayouts() {
		final CheckableRowData data = dataHolder.get();
		final int width = this.getMeasuredWidth();
		final Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
		// Text width leaves room for the avatar and three start paddings; at 360px wide, a 54px
		// avatar and 14px padding it is 360 - 54 - 42 = 264px.
		final int maxWidth = width - avatarDrawable.getWidth() - paddingStart * 3;
		try {
			String titleContent = data.getTitle();
			CharSequence txt = EmojiFormatter.replaceEmoji(titleContent, ThemeColors.titlePaint.getFontMetricsInt(), Utils.dpToPxRounded(17), false);
			if (!Utils.isBlank(highlightText)) {
				// Matches case-insensitively on the emoji-replaced text and colours only the first
				// match; a blank or null highlight skips this.
				final int index = txt.toString().toLowerCase().indexOf(highlightText.toLowerCase());
				if (index != -1) {
					final SpannableString highlightString = new SpannableString(txt);
					highlightString.setSpan(new ForegroundColorSpan(ThemeColors.highlightColor), index, index + highlightText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					txt = highlightString;
				}
			}
			// Boring text gets a single-line BoringLayout; anything else goes through
			// EllipsizedLayouts limited to one line, both ellipsized at the end.
			final BoringLayout.Metrics boring = BoringLayout.isBoring(txt, ThemeColors.titlePaint);
			if (boring != null) {
				titleLayout = new BoringLayout(txt, ThemeColors.titlePaint, maxWidth, align, 1, 0, boring, true, TextUtils.TruncateAt.END, maxWidth);
			} else {
				titleLayout = EllipsizedLayouts
						.createLayout(txt, ThemeColors.titlePaint, maxWidth, align, 1, 0, true, TextUtils.TruncateAt.END, maxWidth,
								1);
			}
		} catch (Exception e) {
			// A null title makes onDraw draw nothing for this row.
			titleLayout = null;
			e.printStackTrace();
		}
		try {
			CharSequence subtitleText = data.getDetail();
			final BoringLayout.Metrics boring = BoringLayout.isBoring(subtitleText, ThemeColors.detailPaint);
			if (boring != null) {
				// Highlighted rows draw the detail with highlightedDetailPaint.
				subtitleLayout = new BoringLayout(subtitleText, data.isHighlighted() ? ThemeColors.highlightedDetailPaint : ThemeColors.detailPaint,
								maxWidth, align, 1, 0, boring, true, TextUtils.TruncateAt.END, maxWidth);
			} else {
				subtitleLayout = EllipsizedLayouts
						.createLayout(subtitleText, data.isHighlighted() ? ThemeColors.highlightedDetailPaint : ThemeColors.detailPaint,
								maxWidth, align, 1, 0, true, TextUtils.TruncateAt.END, maxWidth,
								1);
			}
		} catch (Exception e) {
			// On failure subtitleLayout keeps its earlier value; onDraw skips it only when null.
			e.printStackTrace();
		}
		final int titleDetailHeight = (titleLayout == null ? 0 : titleLayout.getHeight()) + lineGap +
				(subtitleLayout == null ? 0 : subtitleLayout.getHeight());
		// Subtracts paddingTop because onDraw has already translated by it; height 76, title 20,
		// lineGap 2 and detail 16 give (76 - 38) / 2 - 11 = 8.
		textOffsetY = (getMeasuredHeight() - titleDetailHeight) / 2f - paddingTop;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing, not even the avatar, is drawn until a title layout exists.
		if (titleLayout == null) {
			return;
		}
		canvas.translate(paddingStart, paddingTop);
		avatarDrawable.draw(canvas);
		checkBox.draw(canvas);
		// Moves right past the avatar and down by the centring offset; the avatar and check box
		// were drawn at the padded origin.
		canvas.translate(textStartX, textOffsetY);
		titleLayout.draw(canvas);
		canvas.translate(0, titleLayout.getHeight() + lineGap);
		if (subtitleLayout != null) {
			subtitleLayout.draw(canvas);
			canvas.translate(subtitleLayout.getWidth() + gap, 0);
		}
	}

	/**
	 * False lets the framework apply view alpha without an offscreen buffer.
	 */
	public boolean hasOverlappingRendering() {
		return false;
	}

	public void setHighlight(String highlightText, boolean refresh) {
		// Null-safe no-op when unchanged; with refresh false the new text only shows at the next
		// measureLayouts, for example from onLayout.
		if (Utils.equalsNullSafe(this.highlightText, highlightText)) {
			return;
		}
		this.highlightText = highlightText;
		if (refresh) {
			updateContent();
		}
	}

	@Override
	public boolean isChecked() {
		return checkBox != null ? checkBox.isChecked() : false;
	}

	@Override
	public void setChecked(boolean checked) {
		// Always animates; animateCheck can set the state without animation.
		animateCheck(checked, true);
	}

	public void animateCheck(final boolean checked, final boolean animate) {
		// Drawable state is refreshed only when the check box's setChecked returns true;
		// unchecking also jumps drawables straight to their current state.
		if (checkBox != null && checkBox.setChecked(checked, animate)) {
			refreshDrawableState();
			if (!checked) {
				jumpDrawablesToCurrentState();
			}
		}
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	public void loadAvatar(String avatarUrl) {
		avatarDrawable.loadImage(getContext(), avatarUrl);
	}

	public CheckableRowData getData() {
		// Before setData the holder is absent; getOptData lets callers test that first.
		return dataHolder.get();
	}

	public Optional2<CheckableRowData> getOptData() {
		return dataHolder;
	}

}
