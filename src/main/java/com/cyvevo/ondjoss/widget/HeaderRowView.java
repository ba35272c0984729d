/*
 * Builds a fixed-height top bar: a clickable row with a back arrow and a round avatar on the left,
 * and a title over a subtitle beside it. onMeasure sizes the bar from the header height and limits
 * both text views to the space right of the row, and onLayout places them from the row's measured
 * width. setAvatar takes its fallback text from the current title, so setTitle should run first
 * for the avatar text to match. Avatar images load through Glide and are applied only if their URL
 * is still the latest one requested.
 */
package com.cyvevo.ondjoss.widget;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.emoji.SmileyTextView;
import com.cyvevo.ondjoss.data.DataManager;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class HeaderRowView extends ViewGroup {
    private final BadgeView avatar;
    /**
     * The avatar side in pixels is used for the BadgeView, its layout params and the Glide target
     * size.
     */
    private final int avatarSize = Utils.dpToPxRounded(36.0f);
    /**
     * This holds the latest URL passed to setAvatar, and finished image loads are compared against
     * it.
     */
    private String avatarUrl;
    private final LinearLayout backContainer;
    private final TextView subtitleView;
    private final SmileyTextView titleView;

    public HeaderRowView(Context context) {
        super(context);
        this.titleView = new SmileyTextView(context);
        addView(this.titleView);
        this.titleView.setTypeface(Fonts.getHeaderTypeface());
        this.titleView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
        this.titleView.setSingleLine();
        this.titleView.setMaxLines(1);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.subtitleView = new TextView(context);
        addView(this.subtitleView);
        this.subtitleView.setTypeface(Fonts.getTextTypeface());
        // In light theme the subtitle uses grey_600 instead of the theme's secondary text color.
        // setStatus falls back to the same rule when given color 0.
        this.subtitleView.setTextColor(DataManager.getInstance().isLightThemeEnabled() ? ColorUtils.getResolvedColor(R.color.grey_600) : ThemeColors.getColor(ThemeColors.textSecondary));
        this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        this.subtitleView.setSingleLine();
        this.subtitleView.setMaxLines(1);
        // The subtitle ellipsizes in the middle, keeping both ends of a long status, while the
        // title cuts at the end.
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        this.backContainer = new LinearLayout(context);
        addView(this.backContainer);
        this.backContainer.setPadding(Utils.dpToPxRounded(4.0f), 0, Utils.dpToPxRounded(4.0f), 0);
        // The arrow and avatar sit in one row, centered in the full header height.
        this.backContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.backContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Clicks arrive through setOnBackClickListener, and the selector drawable gives the press
        // feedback for the whole row.
        this.backContainer.setClickable(true);
        this.backContainer.setFocusable(true);
        ViewCompat.setBackground(this.backContainer, KeyboardUtils.getSelectorDrawable(context));
        ImageView imageView = new ImageView(context);
        this.backContainer.addView(imageView, LayoutParamsFactory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        imageView.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setColorFilter(ThemeColors.getColor(ThemeColors.iconColor), PorterDuff.Mode.SRC_IN);
        this.avatar = new BadgeView(context, this.avatarSize);
        this.backContainer.addView(this.avatar, LayoutParamsFactory.createLinearParams(this.avatarSize, this.avatarSize));
    }

    /**
     * This static accessor for the avatar is used from the load callback in setAvatar.
     */
    static BadgeView getAvatar(HeaderRowView view) {
        return view.avatar;
    }

    public void setAvatar(String url, int color) {
        CharSequence text = this.titleView.getText();
        // A blank title gives the avatar "#" as its text.
        if (Utils.isBlank(text)) {
            text = "#";
        }
        this.avatar.setText(text, color);
        this.avatarUrl = url;
        // A null URL clears the image and leaves only the text. It still stores null, so an
        // earlier pending load fails the URL check when it finishes.
        if (url == null) {
            this.avatar.setImage(null, null);
            return;
        }
        // The image is requested at avatar size, cached with every disk strategy, center-cropped,
        // and given high priority.
        Glide.with(getContext()).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().centerCrop().priority(Priority.HIGH).into(new CustomTarget<Bitmap>(this.avatarSize, this.avatarSize) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // The result is handled on Utils.globalQueue, and the URL check drops outdated
                // bitmaps. If loads for A and then B are started and A finishes last, A's bitmap
                // is ignored because avatarUrl is B.
                Utils.globalQueue.post(() -> {
                    if (!url.equals(HeaderRowView.this.avatarUrl)) {
                        return;
                    }
                    // The bitmap is wrapped as a circular drawable and handed to the avatar
                    // together with its URL.
                    RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(HeaderRowView.this.getResources(), resource);
                    rounded.setCircular(true);
                    HeaderRowView.getAvatar(HeaderRowView.this).setImage(rounded, url);
                });
            }

            @Override
            public void onLoadCleared(Drawable drawable) {
            }
        });
    }

    public void setStatus(CharSequence charSequence, int color) {
        this.subtitleView.setText(charSequence);
        // A color of 0 means the default, using the same light-theme rule as the constructor. Any
        // other value is used as given.
        if (color == 0) {
            color = DataManager.getInstance().isLightThemeEnabled() ? ColorUtils.getResolvedColor(R.color.grey_600) : ThemeColors.getColor(ThemeColors.textSecondary);
        }
        this.subtitleView.setTextColor(color);
    }

    public void setTitle(String title, boolean verified) {
        this.titleView.setText(title);
        if (verified) {
            // Index 2 of the compound drawables is the end (right) icon. mutate keeps the badge
            // tint from changing other users of the same drawable.
            this.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_confirm_16, 0);
            this.titleView.setCompoundDrawablePadding(Utils.dpToPxRounded(6.0f));
            this.titleView.getCompoundDrawables()[2].mutate().setColorFilter(ThemeColors.badgeColor, PorterDuff.Mode.SRC_IN);
        } else {
            // An unverified title clears every compound drawable, removing any earlier check icon.
            this.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int backWidth;
        // With the back container GONE the text starts after a fixed 12dp inset instead of the
        // container width.
        if (this.backContainer.getVisibility() == View.GONE) {
            backWidth = Utils.dpToPxRounded(12.0f);
        } else {
            backWidth = this.backContainer.getMeasuredWidth();
        }
        // The row starts at x 0 and takes its measured height, which onMeasure forced to the
        // header height.
        this.backContainer.layout(0, 0, backWidth, this.backContainer.getMeasuredHeight());
        // At 3x density, a 120px row gives textLeft 120 + 12 = 132. The title top is 27px, and the
        // subtitle starts one pixel below the title.
        int textLeft = backWidth + Utils.dpToPxRounded(4.0f);
        int titleTop = Utils.dpToPxRounded(9.0f);
        int titleBottom = this.titleView.getMeasuredHeight() + titleTop;
        this.titleView.layout(textLeft, titleTop, this.titleView.getMeasuredWidth() + textLeft, titleBottom);
        int subtitleTop = titleBottom + 1;
        int subtitleRight = this.subtitleView.getMeasuredWidth() + textLeft;
        int subtitleBottom = this.subtitleView.getMeasuredHeight() + subtitleTop;
        this.subtitleView.layout(textLeft, subtitleTop, subtitleRight, subtitleBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height ignores the incoming spec and always comes from the header height in
        // KeyboardUtils.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = KeyboardUtils.getHeaderHeight(getContext());
        setMeasuredDimension(width, height);
        int unspecified = LayoutParamsFactory.unspecifiedMeasureSpec;
        // The back container fills the header height, and its width wraps the arrow and avatar.
        this.backContainer.measure(unspecified, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Both text views may use at most the width left of the back container and the 4dp gap,
        // and they ellipsize past it.
        this.titleView.measure(View.MeasureSpec.makeMeasureSpec(width - this.backContainer.getMeasuredWidth() - Utils.dpToPxRounded(4.0f), View.MeasureSpec.AT_MOST), unspecified);
        this.subtitleView.measure(View.MeasureSpec.makeMeasureSpec(width - this.backContainer.getMeasuredWidth() - Utils.dpToPxRounded(4.0f), View.MeasureSpec.AT_MOST), unspecified);
    }

    /**
     * The listener sits on the whole row, so the arrow and the avatar both trigger it.
     */
    public void setOnBackClickListener(OnClickListener onClickListener) {
        this.backContainer.setOnClickListener(onClickListener);
    }

    public String getTitle() {
        return String.valueOf(this.titleView.getText());
    }

    public void setSubtitle(String subtitle, int color) {
        // This behaves exactly like setStatus, including the default for color 0.
        setStatus(subtitle, color);
    }
}
