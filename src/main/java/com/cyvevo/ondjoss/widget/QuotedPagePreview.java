/*
 * A card that previews a web page: a title, a subtitle, a link icon and an optional thumbnail,
 * with child views found after inflation. setup binds a page and shows its thumbnail from an
 * in-memory cache keyed by the page URL. On a cache miss it decodes the stored bytes on a
 * background queue, caches the result, and posts the bitmap back only if the same page is still
 * bound. Theme colors are applied once at inflation, and applyFallbackColors can override them
 * with fixed colors.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.tl.WebPage;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;

import app.util.ColorUtils;
import app.util.ThemeColors;
import app.util.Utils;

public class QuotedPagePreview extends CardView {

    private ImageView thumbnailView;
    private TextView nameTv;
    private TextView subtitleTv;
    private ImageView linkIcon;
    /**
     * The page last passed to setup. It is compared by identity, so a late decode does not paint
     * over a different page.
     */
    private WebPage currentPage;

    public QuotedPagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setThumbnail(Bitmap bitmap) {
        thumbnailView.setImageBitmap(bitmap);
    }

    /**
     * Runs on Utils.globalQueue. A bitmap that fails to decode is neither cached nor shown.
     */
    private void loadThumbnailAsync(byte[] bytes, WebPage webPage) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if(bitmap != null) {
            AppShell.cacheBitmap("thumb_web_" + webPage.url, bitmap);
            Utils.post(() -> {
                if(currentPage == webPage) {
                    setThumbnail(bitmap);
                }
            });
        }
    }

    private void applyTheme() {
        this.linkIcon.setColorFilter(new PorterDuffColorFilter(ColorUtils.getResolvedColor(R.color.blue_400), PorterDuff.Mode.SRC_IN));
        // The light theme keeps the layout's own colors; the link tint above is applied in either
        // theme.
        if(!DataManager.getInstance().isLightThemeEnabled()) {
            setCardBackgroundColor(ThemeColors.resolve(ThemeColors.CARD_BACKGROUND));
            this.nameTv.setTextColor(ThemeColors.resolve(ThemeColors.TITLE_TEXT));
            this.subtitleTv.setTextColor(ThemeColors.resolve(ThemeColors.SUBTITLE_TEXT));
        }
    }

    public TextView getSubtitleTv() {
        return subtitleTv;
    }

    public void applyFallbackColors() {
        this.setCardBackgroundColor(0xff444444);
        this.nameTv.setTextColor(0xffd4d6d8);
        this.subtitleTv.setTextColor(0xff979d9f);
    }

    public void hideLink() {
        this.linkIcon.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.thumbnailView = findViewById(R.id.thumbnail_view);
        this.nameTv = findViewById(R.id.name_tv);
        this.subtitleTv = findViewById(R.id.subtitle_tv);
        this.linkIcon = findViewById(R.id.link_iv);
        // Must follow the lookups above, since applyTheme uses the views they find.
        applyTheme();
    }

    public void setup(WebPage webPage) {
        this.currentPage = webPage;
        nameTv.setText(webPage.title2);
        // Falls back to the display URL when the description is blank.
        this.subtitleTv.setText(Utils.isBlank(webPage.description) ? webPage.displayUrl : webPage.description);
        if(webPage.thumbnail != null) {
            this.thumbnailView.setVisibility(View.VISIBLE);
            Bitmap bitmap = AppShell.getCachedBitmap("thumb_web_" + webPage.url);
            if(bitmap == null) {
                byte[] thumbnail = webPage.thumbnail;
                // The bytes and the page are captured for the background task; the image is set
                // later by loadThumbnailAsync.
                Utils.globalQueue.postRunnable(() -> loadThumbnailAsync(thumbnail, webPage));
                return;
            }
            this.thumbnailView.setImageBitmap(bitmap);
        } else {
            this.thumbnailView.setVisibility(View.GONE);
        }
    }
}
