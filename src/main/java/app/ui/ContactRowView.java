/*
 * Draws a fixed-height contact row: an avatar badge on the left, a title with a right-aligned
 * subtitle on the same band, and below the title an optional icon, the detail text and a
 * highlighted or plain marker drawable. setData calls updateContent, which sets the avatar, takes
 * the icon from a shared cache and builds the text layouts through measureLayouts, or requests a
 * layout first if the view is unmeasured. As an AvatarHost it lets callers hide or show the avatar
 * and read its on-screen bounds and corner radius.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.SparseArray;

import app.chat.AvatarHost;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.components.EllipsizedLayouts;
import com.cyvevo.ondjoss.widget.BadgeDrawable;

import futures.Optional2;

public class ContactRowView extends LongPressView implements AvatarHost {

	// padding constants
	private final int paddingStart;
	private final int paddingTop;
	private Drawable icon;

	private float textOffsetY;
	private Optional2<ContactRowData> dataHolder;
	private Layout titleLayout;
	private Layout detailLayout;
	private Layout subtitleLayout;
	private BadgeDrawable avatarDrawable;
	private final int gap;
	/**
	 * X of the right-aligned subtitle, set by measureLayouts.
	 */
	private int textX;
	private final int iconOffsetY;
	private final int iconTop;
	private final int lineGap;
	private boolean avatarVisible;

	private final int textStartX;
	/**
	 * Space taken by the icon plus one gap, or 0 when the row has no icon; measureLayouts and
	 * onDraw both rely on it.
	 */
	private int iconWidth;
	/**
	 * Shared by all rows and keyed by resource id; each cached drawable's bounds are set once,
	 * when it is first loaded.
	 */
	private static final SparseArray<Drawable> ICON_CACHE = new SparseArray<>();

	public ContactRowView(Context context) {
		super(context);
		this.dataHolder = Optional2.absent();
		this.avatarVisible = true;
		this.paddingStart = Utils.dpToPxRounded(14);
		this.paddingTop = Utils.dpToPxRounded(11);
		this.gap = Utils.dpToPxRounded(4);
		iconOffsetY = Utils.dpToPxRounded(2);
		iconTop = Utils.dpToPxRounded(18);
		lineGap = iconOffsetY;
		final int avatarSize = Utils.dpToPxRounded(54);
		this.avatarDrawable = new BadgeDrawable(avatarSize, avatarSize);
		avatarDrawable.setBounds(0, 0, avatarSize, avatarSize);
		avatarDrawable.setCallback(this);
		this.textStartX = avatarDrawable.getBounds().width() + paddingStart;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = Utils.dpToPxRounded(76);
		setMeasuredDimension(width, height);
	}

	private void measureLayouts() {
		final int width = getMeasuredWidth();
		final ContactRowData data = dataHolder.get();
		final Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
		try {
			final String subtitle = data.getSubtitle();
			// The subtitle is laid out at its natural width and right-aligned one start padding
			// from the edge; width 360 and subtitle 40 give textX = 306.
			final int subtitleWidth = (int) ThemeColors.subtitlePaint.measureText(subtitle);
			this.subtitleLayout = new StaticLayout(subtitle, ThemeColors.subtitlePaint, subtitleWidth, align, 1f, 0, false);
			this.textX = width - subtitleWidth - paddingStart;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The title also gives up the subtitle width and a gap: 360 - 54 - 42 - 40 - 4 = 220
			// with the numbers above.
			final int titleWidth = width - avatarDrawable.getWidth() - paddingStart * 3 - subtitleLayout.getWidth() - gap;
			final String title = data.getTitle();
			final BoringLayout.Metrics boring = BoringLayout.isBoring(title, ThemeColors.titlePaint);
			if (boring != null) {
				titleLayout = new BoringLayout(title, ThemeColors.titlePaint, titleWidth, align, 1, 0, boring, true, TextUtils.TruncateAt.END,
								titleWidth);
			} else {
				titleLayout = EllipsizedLayouts
						.createLayout(title, ThemeColors.titlePaint, titleWidth, align, 1, 0, true, TextUtils.TruncateAt.END,
								titleWidth, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The detail gives up the icon width and the marker's width, since both sit on its
			// line.
			final int minDetailWidth = width - avatarDrawable.getWidth() - paddingStart * 3 - iconWidth - ThemeColors.highlightedIcon.getIntrinsicWidth() - gap;
			final String detail = data.getDetail();
			final BoringLayout.Metrics boring = BoringLayout.isBoring(detail, ThemeColors.detailPaint);
			if (boring != null) {
				detailLayout = new BoringLayout(detail, ThemeColors.detailPaint, minDetailWidth, align, 1, 0, boring, true, TextUtils.TruncateAt.END, minDetailWidth);
			} else {
				detailLayout = EllipsizedLayouts.createLayout(detail, ThemeColors.detailPaint, minDetailWidth, align, 1, 0, true, TextUtils.TruncateAt.END, minDetailWidth, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final int titleDetailHeight = (titleLayout == null ? 0 : titleLayout.getHeight()) + lineGap + (detailLayout != null ? detailLayout.getHeight() : 0);
		// Subtracts paddingTop because onDraw translates by it before drawing the text.
		textOffsetY = (getMeasuredHeight() - titleDetailHeight) / 2f - paddingTop;
	}

	public boolean hitAvatar(float x, float y) {
		// Coordinates are view-local and the edges count as hits.
		return x >= paddingStart && x <= paddingStart + avatarDrawable.getWidth() && y >= paddingTop && y <= paddingTop + avatarDrawable.getHeight();
	}

	public boolean hitDetail(float x, float y) {
		// True to the right of the detail text's width and below the title, which covers the
		// marker drawn after the detail.
		return titleLayout != null && detailLayout != null && x > textStartX + detailLayout.getWidth() && y > paddingTop + gap + titleLayout.getHeight();
	}

	public Bitmap getAvatarBitmap() {
		return avatarDrawable.getBitmap();
	}

	public void loadAvatar(String url) {
		avatarDrawable.loadImage(getContext(), url);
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (titleLayout == null) {
			return;
		}
		// Drawn first inside save and restore, so its translation does not shift the rest.
		drawSubtitle(canvas);
		canvas.translate(paddingStart, paddingTop);
		// A hidden avatar still keeps its space, so the text does not move.
		if (avatarVisible) {
			avatarDrawable.draw(canvas);
		}
		canvas.translate(textStartX, textOffsetY);
		titleLayout.draw(canvas);
		canvas.translate(0, titleLayout.getHeight() + lineGap);
		if (iconWidth > 0) {
			icon.draw(canvas);
			// Moves past the icon and also shifts the detail down by iconOffsetY.
			canvas.translate(iconWidth, iconOffsetY);
		}
		detailLayout.draw(canvas);
		// The marker follows the detail after a gap, raised by 1dp.
		canvas.translate(detailLayout.getWidth() + gap, -Utils.dpToPxRounded(1));
		final ContactRowData data = dataHolder.get();
		(data.isHighlighted() ? ThemeColors.highlightedIcon : ThemeColors.plainIcon).draw(canvas);
	}

	private void drawSubtitle(Canvas canvas) {
		canvas.save();
		canvas.translate(textX, iconTop);
		subtitleLayout.draw(canvas);
		canvas.restore();
	}

	public void setData(ContactRowData data) {
		this.dataHolder = Optional2.of(data);
		updateContent();
	}

	private void updateContent() {
		final ContactRowData data = dataHolder.get();
		avatarDrawable.setText(data.getTitle(), data.getAvatarColor());
		// Clears the previous image so it is not shown while the new URL loads.
		avatarDrawable.setImage(null, null);
		final int iconRes = data.getIconRes();
		if (iconRes != 0) {
			icon = ICON_CACHE.get(iconRes);
			if (icon == null) {
				icon = getResources().getDrawable(iconRes);
				icon.setBounds(0, iconOffsetY, icon.getIntrinsicWidth(), iconOffsetY + icon.getIntrinsicHeight());
				ICON_CACHE.put(iconRes, icon);
			}
			iconWidth = icon.getIntrinsicWidth() + gap;
		} else {
			iconWidth = 0;
		}
		loadAvatar(data.getAvatarUrl());
		// measureLayouts needs a width, so an unmeasured view defers to onLayout.
		if (getMeasuredHeight() == 0 && getMeasuredWidth() == 0) {
			requestLayout();
		} else {
			measureLayouts();
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!dataHolder.isPresent()) {
			return;
		}
		// Layouts are rebuilt here only when the bounds changed; updateContent rebuilds them
		// itself on new data.
		if (changed) {
			measureLayouts();
		}
	}

	public interface ContactRowData {

		int getIconRes();

		String getTitle();

		String getSubtitle();

		String getDetail();

		boolean isHighlighted();

		int getAvatarColor();

		String getAvatarUrl();

	}

	@Override
	public void hideAvatar() {
		this.avatarVisible = false;
		invalidate();
	}

	@Override
	public void showAvatar() {
		this.avatarVisible = true;
		invalidate();
	}

	@Override
	public void getAvatarBounds(Rect rect) {
		// Screen coordinates, so the rect matches the avatar wherever the row sits on screen.
		final int location[] = new int[2];
		this.getLocationOnScreen(location);
		rect.left = location[0] + paddingStart;
		rect.top =  location[1] + paddingTop;
		rect.right =  rect.left + avatarDrawable.getWidth();
		rect.bottom =  rect.top + avatarDrawable.getHeight();
	}

	@Override
	public int getAvatarRadius() {
		return avatarDrawable.getCornerRadius();
	}
	
}
