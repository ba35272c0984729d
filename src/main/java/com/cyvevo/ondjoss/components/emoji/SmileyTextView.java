/*
 * Displays text with emoji replaced by EmojiFormatter spans, or passes it through unchanged when
 * the system emoji preference is on. setText remembers the last text, buffer type and emoji mode
 * and skips work when nothing changed, while onSizeChanged bypasses that check to reformat at the
 * new size. With END ellipsizing, the formatted text is truncated by hand after layout.
 */
package com.cyvevo.ondjoss.components.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.widget.TextViewCompat;

import app.util.Utils;

import com.cyvevo.ondjoss.AttributeIds;
import com.cyvevo.ondjoss.data.DataManager;

public class SmileyTextView extends AppCompatTextView {
  private final boolean ellipsizeByLines;
  private float textSizePx;
  private CharSequence text;
  private BufferType bufferType;
  private boolean usingSystemEmoji;
  /**
   * Set only during onSizeChanged so that isSameText reports a change and setText reformats the
   * cached text.
   */
  private boolean reapplying;

  public SmileyTextView(Context context) {
    this(context, null);
  }

  public SmileyTextView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SmileyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, AttributeIds.smileyTextViewAttrs, 0, 0);
    ellipsizeByLines = arr.getBoolean(0, false);
    arr.recycle();
    TypedArray textSize = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
    textSizePx = textSize.getDimensionPixelSize(0, 0);
    textSize.recycle();
  }

  private void scheduleEllipsize() {
    post(() -> ellipsizeToMaxLines());
  }

  /**
   * Example: maxLines 2 with 4 laid-out lines gives endPos at the start of the second line; the
   * first line is kept, the rest is ellipsized to one view width, and the joined text is emojified
   * again. super.setText is used so the cached text stays the original and no further ellipsize
   * pass is scheduled.
   */
  private void ellipsizeToMaxLines() {
    // Layout not ready yet (a hidden view has none); try again before the next draw
    if (getLayout() == null) {
      OneShotPreDrawListener.add(this, this::ellipsizeToMaxLines);
      return;
    }

    int maxLines = TextViewCompat.getMaxLines(this);
    // A max-lines value of zero or less is treated as no limit.
    if (maxLines <= 0) {
      return;
    }

    if (getLineCount() > maxLines) {

      final int endPos = getLayout().getLineStart(maxLines - 1);
      final CharSequence ellipsized =
        TextUtils.ellipsize(
          getText().subSequence(endPos, getText().length()),
          getPaint(),
          getWidth(),
          TextUtils.TruncateAt.END);

      final SpannableStringBuilder span = new SpannableStringBuilder();

      span.append(getText().subSequence(0, endPos))
        .append(ellipsized.subSequence(0, ellipsized.length()));

      CharSequence truncatedSpan = EmojiFormatter.emojify(
        span, getPaint().getFontMetricsInt(), (int) getPaint().getTextSize(), false);

      super.setText(truncatedSpan, BufferType.SPANNABLE);
    }
  }

  /**
   * Any difference in text, buffer type or emoji preference, or a pending size reapply, makes
   * setText reformat.
   */
  private boolean isSameText(CharSequence text, BufferType bufferType) {
    return Utils.areEqual(this.text, text) &&
      Utils.areEqual(this.bufferType, bufferType) &&
      this.usingSystemEmoji == usesSystemEmoji() &&
      !reapplying;
  }

  private boolean usesSystemEmoji() {
    return DataManager.getInstance().isSystemEmojiPreferred();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Force the current text to be formatted again for the new size
    if (!reapplying) {
      reapplying = true;
      setText(text, bufferType);
      reapplying = false;
    }
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    if (isSameText(text, type)) {
      return;
    }
    this.text = text;
    this.bufferType = type;
    this.usingSystemEmoji = usesSystemEmoji();

    // System emoji mode shows the raw text, and the END ellipsize pass runs only for emojified
    // text.
    if (usingSystemEmoji) {
      super.setText(text, BufferType.NORMAL);
    } else {
      getPaint().getFontMetrics();
      CharSequence span = EmojiFormatter.emojify(
        text, getPaint().getFontMetricsInt(), (int) getPaint().getTextSize(), false);

      super.setText(span, BufferType.SPANNABLE);

      if (getEllipsize() == TextUtils.TruncateAt.END) {
        scheduleEllipsize();
      }
    }
  }

  /**
   * A bare size is read as dp here, not sp.
   */
  @Override
  public void setTextSize(float size) {
    setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
  }

  @Override
  public void setTextSize(int unit, float size) {
    textSizePx = TypedValue.applyDimension(unit, size,
      getResources().getDisplayMetrics());
    super.setTextSize(unit, size);
  }

  /**
   * Reformats whatever is currently displayed, ignoring both the cache and the system emoji
   * preference.
   */
  public void reapplySmileys() {
    CharSequence span = EmojiFormatter.emojify(
      getText(), getPaint().getFontMetricsInt(), (int) getPaint().getTextSize(), false);
    super.setText(span, BufferType.SPANNABLE);
  }
}
