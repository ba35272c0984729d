/*
 * Shows a pinned message card: a rounded, bottom-anchored column with an optional link preview
 * above up to four lines of text, plus a circular pin badge overlapping the top-end corner.
 * setContent fills the text and shows the preview only when a page is given; tapping the preview
 * passes that page to onQuoteClicked, an empty hook for subclasses.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.tl.WebPage;

import com.cyvevo.ondjoss.R;

import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class PinnedPreviewView extends FrameLayout {
    private final QuotedPagePreview preview;
    private WebPage quote;
    private final TextView textView;

    public PinnedPreviewView(Context context) {
        super(context);
        LinearLayout linearLayout = new LinearLayout(context);
        // Bottom gravity keeps the card at the base of the frame when the frame is taller.
        addView(linearLayout, LayoutParamsFactory.createFrameParamsWithGravity(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        linearLayout.setBackground(ThemeColors.createRoundRectDrawable(Utils.dpToPxRounded(16.0f), -13289669));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Inflated without attaching, then added to the column with its own margins.
        this.preview = (QuotedPagePreview) LayoutInflater.from(context).inflate(R.layout.page_preview_view, this, false);
        linearLayout.addView(this.preview, LayoutParamsFactory.createLinearParamsFull(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(8.0f), Utils.dpToPxRounded(8.0f), Utils.dpToPxRounded(8.0f), 0));
        // Hidden until setContent receives a page.
        this.preview.setVisibility(View.GONE);
        this.preview.getSubtitleTv().setEllipsize(TextUtils.TruncateAt.END);
        this.preview.hideLink();
        this.preview.applyFallbackColors();
        this.textView = new TextView(context);
        linearLayout.addView(this.textView, LayoutParamsFactory.createLinearParamsFull(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(12.0f), Utils.dpToPxRounded(8.0f), Utils.dpToPxRounded(12.0f), Utils.dpToPxRounded(8.0f)));
        this.textView.setTextColor(-554569230);
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        this.textView.setMaxLines(4);
        this.textView.setLineSpacing((float) Utils.dpToPxRounded(2.0f), 1.0f);
        this.textView.setEllipsize(TextUtils.TruncateAt.END);
        this.textView.setLinkTextColor(ColorUtils.getResolvedColor(R.color.blue_300));
        // LinkMovementMethod makes link spans in the text clickable.
        this.textView.setMovementMethod(LinkMovementMethod.getInstance());
        ImageView imageView = new ImageView(context);
        // The negative margins push the badge past the card edge.
        addView(imageView, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(36.0f), Utils.dpToPxRounded(36.0f), Gravity.END, 0, -Utils.dpToPxRounded(12.0f), -Utils.dpToPxRounded(12.0f), 0));
        imageView.setImageResource(R.drawable.action_pin);
        imageView.setBackground(ThemeColors.createCircleDrawable(Utils.dpToPxRounded(36.0f), ThemeColors.accentColor));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The scale shrinks the badge and its circle around the center, while layout still
        // reserves the full 36dp box.
        imageView.setScaleX(0.55f);
        imageView.setScaleY(0.55f);
        this.preview.setClickable(true);
        this.preview.setFocusable(true);
        // The click reads quote at tap time, so it sees the page from the latest setContent.
        this.preview.setOnClickListener(view -> onPreviewClicked(view));
    }

    private void onPreviewClicked(View view) {
        onQuoteClicked(this.quote);
    }

    /**
     * Does nothing here; subclasses override it to handle taps on the preview.
     */
    protected void onQuoteClicked(WebPage webPage) {
    }

    public void setContent(CharSequence charSequence, WebPage webPage) {
        int visibility;
        this.quote = webPage;
        if (webPage == null) {
            // A null page only hides the preview, which keeps its last setup; a gone view takes no
            // taps, so a tap never reaches onQuoteClicked with null.
            visibility = View.GONE;
        } else {
            this.preview.setup(webPage);
            visibility = View.VISIBLE;
        }
        this.preview.setVisibility(visibility);
        // The text is replaced on every call, with or without a page.
        this.textView.setText(charSequence);
    }
}
