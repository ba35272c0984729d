/*
 * Draws a row for a Contact directly onto the canvas instead of using child views. The row holds a
 * badge avatar with a small check circle, a one-line ellipsized title and subtitle, and optionally
 * call and video icons at the right edge. setData or a forced setSearchQuery runs bindData, which
 * updates the avatar and either lays out the texts now or requests a layout so onLayout does it
 * once the width is known. layoutTexts computes the text width, icon positions and vertical text
 * offset that onDraw uses, and hitTestButton maps touches onto the icons with the same positions.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Checkable;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EllipsizedLayouts;
import com.cyvevo.ondjoss.widget.BadgeDrawable;
import com.cyvevo.ondjoss.widget.CircleCheckBox;
import com.cyvevo.ondjoss.widget.TouchableIcon;

import app.contacts.Contact;
import app.util.ThemeColors;
import app.util.Utils;

@SuppressLint("ViewConstructor")
public class MessageBubbleView extends LongPressView implements Checkable
{
    private final BadgeDrawable avatarDrawable;
    private final CircleCheckBox checkBox;
    private final boolean hasCallButtons;
    private final boolean multiRecipient;

    private final int paddingH = Utils.dpToPxRounded(16);
    private final int paddingV = Utils.dpToPxRounded(11);
    private final int spacing = Utils.dpToPxRounded(2);
    private final int lineSpacing = spacing;
    private final int contentHeight = Utils.dpToPxRounded(64);

    /**
     * Left edge of the text relative to the avatar's origin: avatar width plus paddingH, e.g. 40 +
     * 16 = 56 dp.
     */
    private final int textStartX;

    private final TouchableIcon callButton;
    private final TouchableIcon videoButton;

    private Contact data;
    private String boundAvatarUrl;

    private Layout textLayout;
    private Layout detailLayout;

    /**
     * Vertical offset of the title from the padded origin, computed in layoutTexts; it can be
     * negative.
     */
    private float textY;

    private String searchQuery;

    /**
     * Left x of the call and video icons, set in layoutTexts and shared by onDraw and
     * hitTestButton.
     */
    private float leftButtonX;
    private float rightButtonX;

    public MessageBubbleView(Context context, boolean multiRecipient)
    {
        this(context, multiRecipient, false, false);
    }

    public MessageBubbleView(Context context, boolean multiRecipient, boolean hasCallButtons, boolean darkMode)
    {
        super(context);

        this.hasCallButtons = hasCallButtons;
        this.multiRecipient = multiRecipient;

        int avatarSize = Utils.dpToPxRounded(40);
        this.avatarDrawable = new BadgeDrawable(avatarSize, avatarSize);
        // The callback lets the drawable request redraws, and verifyDrawable accepts it so those
        // invalidations reach this view.
        this.avatarDrawable.setCallback(this);

        this.checkBox = new CircleCheckBox(this);

        avatarDrawable.setBounds(0, 0, avatarSize, avatarSize);
        // The check circle sits at the avatar's top-left corner, reaching 2 dp beyond it, and is
        // drawn in the avatar's translated coordinates.
        checkBox.setBounds(-Utils.dpToPxRounded(2), -Utils.dpToPxRounded(2), Utils.dpToPxRounded(15), Utils.dpToPxRounded(15));

        this.textStartX = avatarDrawable.getBounds().width() + paddingH;

        if (hasCallButtons)
        {
            int color = ThemeColors.getColor(ThemeColors.KEY_ACTION_ICON);

            this.callButton = new TouchableIcon(this, Utils.dpToPxRounded(50), contentHeight, R.drawable.outline_call_black_24, color);
            this.videoButton = new TouchableIcon(this, Utils.dpToPxRounded(50), contentHeight, R.drawable.outline_videocam_black_24, color);
        }
        else
        {
            callButton = null;
            videoButton = null;
        }
    }

    private void layoutTexts()
    {
        int width = getMeasuredWidth();
        int avatarWidth = this.avatarDrawable.getWidth();
        // Three paddingH come off besides the avatar. Example at density 1: width 360 and avatar
        // 40 give 360 - 40 - 48 = 272.
        int textWidth = width - avatarWidth - 3 * paddingH;

        if (hasCallButtons && callButton != null)
        {
            // Icons are packed at the right edge: with getWidth() 50 and width 360, call starts at
            // 260 and video at 310, and the text width drops to 272 - 100 = 172.
            leftButtonX = width - (callButton.getWidth() * 2);
            rightButtonX = leftButtonX + callButton.getWidth();
        }

        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;

        int adjustedWidth = hasCallButtons && (callButton != null) ? textWidth - (callButton.getWidth() * 2) : textWidth;

        try
        {
            CharSequence title = this.data.buildTitle();

            // Only the first case-insensitive match in the title is coloured.
            if (!Utils.isBlank(searchQuery))
            {
                int index = title.toString().toLowerCase().indexOf(searchQuery.toLowerCase());
                if (index != -1)
                {
                    Spannable spannable = new SpannableString(title);
                    spannable.setSpan(new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.KEY_SEARCH_HIGHLIGHT)), index, index + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title = spannable;
                }
            }

            this.textLayout = EllipsizedLayouts.createLayout(
                    title,
                    ThemeColors.titlePaint,
                    adjustedWidth,
                    align,
                    1f,
                    0,
                    false,
                    TextUtils.TruncateAt.END,
                    adjustedWidth,
                    1
            );
        }
        catch (Exception e)
        {
            // A failure leaves the previous textLayout in place; onDraw draws nothing while it is
            // still null.
            e.printStackTrace();
        }

        try
        {
            CharSequence subtitle;

            // Multi-recipient rows list all phones comma-joined. Only these rows get the subtitle
            // highlighted, in accentColor rather than the title's highlight colour.
            if (multiRecipient)
                subtitle = TextUtils.join(", ", this.data.phones);
            else
                subtitle = this.data.getSubtitle();

            if (multiRecipient && !Utils.isBlank(searchQuery))
            {
                int index = subtitle.toString().toLowerCase().indexOf(searchQuery.toLowerCase());
                if (index != -1)
                {
                    Spannable spannable = new SpannableString(subtitle);
                    spannable.setSpan(new ForegroundColorSpan(ThemeColors.accentColor), index, index + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subtitle = spannable;
                }
            }

            this.detailLayout = EllipsizedLayouts.createLayout(
                    subtitle,
                    ThemeColors.subtitlePaint,
                    adjustedWidth,
                    align,
                    1f,
                    0,
                    false,
                    TextUtils.TruncateAt.END,
                    adjustedWidth,
                    1
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        int totalHeight = (textLayout == null ? 0 : textLayout.getHeight()) +
                lineSpacing +
                (detailLayout == null ? 0 : detailLayout.getHeight());

        // Centres the text block in contentHeight, then subtracts paddingV + spacing because
        // onDraw has already shifted down by paddingV. Example: title 20, detail 18 and spacing 2
        // give 40; (64 - 40) / 2 = 12, minus 13 gives -1, so the title top lands 10 px below the
        // row top.
        textY = (contentHeight - totalHeight) / 2f - (paddingV + spacing);
    }

    private void bindData()
    {
        // The badge gets a ring colour only when the row is not long-clickable and has a user;
        // otherwise -1 is passed.
        if (!isLongClickable() && this.data.user != null)
            avatarDrawable.setBadgeColor(ThemeColors.getColor(this.data.user.isHidden() ? ThemeColors.KEY_RING_HIDDEN : ThemeColors.KEY_RING_DEFAULT));
        else
            avatarDrawable.setBadgeColor(-1);

        avatarDrawable.setText(this.data.buildTitle(), this.data.getStatus());

        // The old image is cleared when the URL is missing or differs from the one bound last, so
        // a new URL never starts out showing the previous image.
        if (this.data == null || this.data.getAvatarUrl() == null || !Utils.equalsNullSafe(boundAvatarUrl, this.data.getAvatarUrl()))
            avatarDrawable.setImage(null, null);
        boundAvatarUrl = this.data.getAvatarUrl();

        avatarDrawable.loadImage(getContext(), this.data.getAvatarUrl());

        // Before the first measure the width is unknown, so a layout is requested and onLayout
        // lays out the texts; otherwise they are laid out immediately.
        if (getMeasuredHeight() == 0 && getMeasuredWidth() == 0)
            requestLayout();
        else
            layoutTexts();
    }

    public Contact getData()
    {
        return data;
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        return false;
    }

    @Override
    public boolean isChecked()
    {
        return checkBox != null && checkBox.isChecked();
    }

    /**
     * x is shifted into the chosen icon's coordinates before handleTouch. y is passed unchanged
     * because the icons start at the row top.
     */
    public boolean hitTestButton(float x, float y, boolean isVideoButton)
    {
        TouchableIcon target = isVideoButton ? videoButton : callButton;

        if (target == null)
            return false;

        float offsetX = isVideoButton ? rightButtonX : leftButtonX;
        return target.handleTouch(x - offsetX, y);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        avatarDrawable.start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        avatarDrawable.stop();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (textLayout == null)
            return;

        if (callButton != null && videoButton != null)
        {
            canvas.save();
            canvas.translate(leftButtonX, 0);
            callButton.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.translate(rightButtonX, 0);
            videoButton.draw(canvas);
            canvas.restore();
        }

        canvas.translate(paddingH, paddingV);
        avatarDrawable.draw(canvas);

        checkBox.draw(canvas);

        // Translations accumulate, so the avatar sits at (paddingH, paddingV) and the title at
        // (paddingH + textStartX, paddingV + textY); the subtitle sits one title height plus
        // lineSpacing lower.
        canvas.translate(textStartX, textY);
        textLayout.draw(canvas);

        canvas.translate(0, textLayout.getHeight() + lineSpacing);
        detailLayout.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (data == null)
            return;

        // Texts are re-laid out here only when the bounds changed; bindData handles data changes
        // once the view has been measured.
        if (changed)
            layoutTexts();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always contentHeight whatever the spec says; width takes the size the parent
        // offers.
        int height = contentHeight;

        setMeasuredDimension(width, height);
    }

    public void updateCheckState(boolean checked, boolean animate)
    {
        if (checkBox != null && checkBox.setChecked(checked, animate))
        {
            refreshDrawableState();

            if (!checked)
                jumpDrawablesToCurrentState();
        }
    }

    public boolean setData(Contact data)
    {
        // Binding the same instance again is a no-op and returns false; any other instance
        // rebinds.
        if (this.data != null && this.data == data)
            return false;

        this.data = data;
        bindData();

        return true;
    }

    public void setSearchQuery(String query, boolean force)
    {
        // An unchanged query is ignored. Without force, the new query is only stored and takes
        // effect on the next bind or layout.
        if (Utils.equalsNullSafe(searchQuery, query))
            return;

        searchQuery = query;

        if (force)
            bindData();
    }

    @Override
    public void setChecked(boolean checked)
    {
        updateCheckState(checked, true);
    }

    @Override
    public void toggle()
    {
        setChecked(!isChecked());
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return super.verifyDrawable(who) || who == avatarDrawable;
    }

}
