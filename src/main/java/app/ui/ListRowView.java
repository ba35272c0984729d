/*
 * Draws a fixed-height list row straight onto the canvas: a 54 dp badge avatar at the start, then
 * a single-line title and a single-line subtitle built as static Layouts and centered vertically.
 * setData stores the row and forces a rebuild through refresh. refresh either rebuilds at once or,
 * before the first measure, requests a layout so onLayout rebuilds. Titles get their first
 * case-insensitive match of the search query colored, with the query taken from the provider set
 * through setDelegate. The avatar is exposed through AvatarHost, so callers can hide it or find it
 * on screen.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import app.chat.AvatarHost;
import app.util.ThemeColors;
import app.util.Utils;
import com.cyvevo.ondjoss.components.EllipsizedLayouts;
import com.cyvevo.ondjoss.components.emoji.EmojiFormatter;
import com.cyvevo.ondjoss.widget.BadgeDrawable;
import futures.Optional2;

public class ListRowView extends LongPressView implements AvatarHost
{
    /**
     * Source of what the row shows, read again on each rebuild. Only title, subtitle and avatar
     * URL are cached, for the change checks in refresh.
     */
    public interface RowData
    {
        int getMode();

        boolean isHighlighted();
        int getAvatarRes();
        int getStatus();

        String getTitle();
        String getSubtitle();
        String getSubline();
        String getAvatarUrl();
    }

    /**
     * Supplies the search text consulted on each title rebuild.
     */
    public interface SearchQueryProvider
    {
        String getSearchQuery();
    }

    private final int paddingStart     = Utils.dpToPxRounded(14f);
    private final int paddingTop     = Utils.dpToPxRounded(11f);
    private final int gap     = Utils.dpToPxRounded(4f);
    /**
     * lineGap is a public alias of the 2 dp space between title and subtitle.
     */
    private final int lineSpacing = Utils.dpToPxRounded(2); public final int lineGap = lineSpacing;

    private final BadgeDrawable avatar;

    /**
     * Absent until setData; onLayout skips rebuilding while it is absent.
     */
    private Optional2<RowData> data;
    private String title, subtitle, avatarUrl;
    private SearchQueryProvider searchProvider;
    private Layout titleLayout, subtitleLayout;
    /**
     * Offset applied after the canvas is already shifted by paddingStart, so text begins at 14 +
     * 54 + 14 = 82 dp from the row's start.
     */
    private final int textStart;
    private float textTop;
    private boolean avatarShown = true;

    public ListRowView(Context context)
    {
        super(context);
        data = Optional2.absent();
        int size = Utils.dpToPxRounded(54);
        avatar = new BadgeDrawable(size, size);
        avatar.setCallback(this);
        avatar.setBounds(0, 0, size, size);

        textStart = paddingStart + avatar.getBounds().width();
    }

    /**
     * Measure layouts.
     */
    private void updateLayouts()
    {
        RowData data = this.data.get();

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // Text width is the row width minus the avatar, three paddings and 2 dp; for example, a
        // 360 dp row gives 360 - 54 - 42 - 2 = 262 dp, so text ends at 344 dp.
        int width = (getMeasuredWidth() - avatar.getWidth() - paddingStart * 3 - Utils.dpToPxRounded(2));

        try
        {
            title = data.getTitle();
            boolean allowBigEmoji = false;
            CharSequence labelText = EmojiFormatter.format(title, ThemeColors.titlePaint.getFontMetricsInt(),
                    Utils.dpToPxRounded(17f), allowBigEmoji);

            String query = searchProvider.getSearchQuery();
            if (!Utils.isBlank(query))
            {
                // Only the first case-insensitive match is colored, over the query's length.
                int index = labelText.toString().toLowerCase().indexOf(query.toLowerCase());
                if (index != -1)
                {
                    SpannableString fancyText = new SpannableString(labelText);
                    ForegroundColorSpan span = new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.searchHighlightKey));
                    fancyText.setSpan(span, index, index + query.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    labelText = fancyText;
                }
            }

            titleLayout = EllipsizedLayouts.createLayout(labelText, ThemeColors.titlePaint,
                    width, alignment, 1f, 0f, true, TextUtils.TruncateAt.END,
                    width, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            subtitle = data.getSubtitle();
            subtitleLayout = EllipsizedLayouts.createLayout(subtitle,
                    data.isHighlighted() ? ThemeColors.activeSubtitlePaint : ThemeColors.subtitlePaint,
                    width, alignment, 1f, 0f, true, TextUtils.TruncateAt.END, width, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        avatar.setText(data.getTitle(), data.getStatus());
        avatar.setBadgeColor(data.getAvatarRes());

        avatarUrl = data.getAvatarUrl();
        setAvatarUrl(avatarUrl);

        // textTop is applied after the paddingTop shift, so subtracting paddingTop centers the
        // block in the whole row. Example: a 76 dp row with a 20 dp title, an 18 dp subtitle and a
        // 2 dp gap gives (76 - 40) / 2 - 11 = 7, placing the text from 18 to 58 dp.
        int height = (titleLayout == null ? 0 : titleLayout.getHeight()) + (subtitleLayout == null ? 0 : subtitleLayout.getHeight()) + lineGap;
        textTop = (getMeasuredHeight() - height) / 2f - paddingTop;
    }

    @Override
    public void hideAvatar()
    {
        // invalidateDrawable takes effect because verifyDrawable accepts the avatar.
        avatarShown = false;
        invalidateDrawable(avatar);
    }

    @Override
    public void showAvatar()
    {
        avatarShown = true;
        invalidateDrawable(avatar);
    }

    @Override
    public void getAvatarBounds(Rect bounds)
    {
        // Yields the avatar's rectangle in screen coordinates, using the same paddings onDraw
        // uses.
        int[] coords = new int[2];
        getLocationOnScreen(coords);

        bounds.left = coords[0] + paddingStart;
        bounds.top  = coords[1] + paddingTop;
        bounds.right = bounds.left + avatar.getWidth();
        bounds.bottom = bounds.top + avatar.getHeight();
    }

    @Override
    public Bitmap getAvatarBitmap()
    {
        return avatar.getBitmap();
    }

    @Override
    public int getAvatarRadius()
    {
        return avatar.getCornerRadius();
    }

    public Optional2<RowData> getData()
    {
        return data;
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        return false;
    }

    public boolean isHit(float x, float y)
    {
        // Hit test in view-local coordinates against the avatar square, edges included.
        return x >= paddingStart && x <= paddingStart + avatar.getWidth() && y >= paddingTop && y <= paddingTop + avatar.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (titleLayout == null) return;

        // Translations accumulate: the avatar is drawn at the padding, the text at textStart and
        // textTop from there, and the subtitle below the title plus lineGap.
        canvas.translate(paddingStart, paddingTop);
        if (avatarShown)
        {
            avatar.draw(canvas);
        }
        canvas.translate(textStart, textTop);
        titleLayout.draw(canvas);
        canvas.translate(0, titleLayout.getHeight() + lineGap);
        if (subtitleLayout != null)
        {
            subtitleLayout.draw(canvas);
            canvas.translate(subtitleLayout.getWidth() + gap, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Layouts are rebuilt on every layout pass once data is present, since the text width
        // depends on the measured width.
        if (data != null && data.isPresent())
        {
            updateLayouts();
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Height is fixed at 76 dp; width takes the spec size whatever its mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Utils.dpToPxRounded(76f);
        setMeasuredDimension(width, height);
    }

    public void setAvatarUrl(String avatarUrl)
    {
        avatar.loadImage(getContext(), avatarUrl);
    }

    public void refresh(int flags)
    {
        RowData row = data.get();
        // Zero forces a rebuild. Otherwise each flagged field is compared with its cached value,
        // and the first difference triggers the rebuild. Example: flags 0x101 with the same
        // subtitle but a new title rebuild; if both are unchanged, the call returns without
        // redrawing.
        boolean invalidateLayout = flags == 0;

        // 0x200: avatar url, 1: subtitle, 0x100: title
        if (!invalidateLayout && (flags & 0x200) != 0)
        {
            invalidateLayout |= !Utils.equalsNullSafe(avatarUrl, row.getAvatarUrl());
        }
        if (!invalidateLayout && (flags & 1) != 0)
        {
            invalidateLayout |= !Utils.equalsNullSafe(subtitle, row.getSubtitle());
        }
        if (!invalidateLayout && (flags & 0x100) != 0)
        {
            invalidateLayout |= !Utils.equalsNullSafe(title, row.getTitle());
        }

        if (!invalidateLayout)
        {
            return;
        }

        // An unmeasured row has no width to lay text into, so it asks for a layout and onLayout
        // rebuilds.
        if (getMeasuredHeight() == 0 && getMeasuredWidth() == 0)
        {
            requestLayout();
        }
        else
        {
            updateLayouts();
        }

        invalidate();
    }

    public void setData(RowData data)
    {
        this.data = Optional2.of(data);
        refresh(0);
    }

    public void setDelegate(SearchQueryProvider provider)
    {
        searchProvider = provider;
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        // Accepts the avatar so its invalidations redraw the row.
        return super.verifyDrawable(who) || who == avatar;
    }
}
