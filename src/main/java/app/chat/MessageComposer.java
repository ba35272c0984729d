/*
 * Lays out a full-screen overlay of editing controls and hands input to either the bottom controls
 * or the mention input, never both at once. System window insets become this view's padding;
 * dispatchDraw paints that padding in the bar colours, and drawChild clips the other children to
 * the padded area. onMeasure and onLayout place the bottom controls in a stack: the caption bar
 * sits above the suggestion list when that list is visible, the trim bar above the caption bar,
 * the footer above the trim bar, and the send button level with the caption bar. Each draw pass
 * recomputes inputEnabled from the mention input and keyboard state, and the touch overrides on
 * the child views read that flag. A tag on the mention input, set when the caption is clicked and
 * cleared by dismissMentions, marks that the mentions were opened from here.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SystemBarColorTarget;
import app.reply.ReplyPreview;
import app.settings.AppPreferences;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.LazyView;
import com.cyvevo.ondjoss.widget.VideoTrimBar;
import com.cyvevo.ondjoss.widget.CollapsibleTextView;
import com.cyvevo.ondjoss.widget.DragTimeView;

/**
 * The constructor takes a second fragmentView argument and provides no (Context, AttributeSet)
 * form, so the view can only be built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class MessageComposer extends ComposerBase implements SystemBarColorTarget {
    /**
     * Assigned from outside. It is the one child that drawChild does not clip to the padding, that
     * onLayout pins to top 0 and that onMeasure lets grow into the top padding.
     */
    public ReplyPreview replyPreview;
    /**
     * Shared by every rectangle drawn here, so its colour is set again before each fill.
     */
    private final Paint dividerPaint = new Paint();
    /**
     * Fill colours for the padding strips drawn in dispatchDraw: the top strip, the bottom strip,
     * and the left and right strips.
     */
    private int topBarColor = Color.BLACK, bottomBarColor = Color.BLACK, landscapeNavBarColor = Color.BLACK;
    /**
     * Written only in drawChild and read by the touch overrides, so touch gating follows the most
     * recent draw pass. It stays true until the first draw.
     */
    private boolean inputEnabled = true;

    public final FrameLayout topBar;
    public final Toolbar toolbar;
    public final LinearLayout infoBar;
    public final CollapsibleTextView infoText;
    public final CounterRow playerControls;

    final RecyclerView suggestionList;
    final LinearLayout addBar;
    final View divider;
    final ImageButton addButton;
    final VideoTrimBar trimBar;
    final DragTimeView footer;
    final ImageView sendButton;
    final FormatBar formatBar;
    final ImageButton rotateButton, flipButton, resetButton;
    final MentionInput mentionInput;
    final LazyView<View> mentionLoader;
    private final TextView captionInput;
    View cropView;

    /**
     * Children are added in a fixed order, and that order is also their drawing order. The mention
     * input therefore draws over the bars added before it, and a container created later by
     * mentionLoader draws over everything.
     */
    @SuppressLint("ClickableViewAccessibility") public MessageComposer(Context context, View fragmentView) {
        super(context);
        // drawChild does its own clipping to the padding, so turning off the default clip is what
        // lets replyPreview reach into the top inset.
        setClipToPadding(false);
        topBar = new FrameLayout(context);
        addView(topBar, LayoutParamsFactory.createFrameParamsWithGravity(-1, -2, Gravity.TOP));
        topBar.setBackgroundColor(0x99000000);

        toolbar = new Toolbar(context);
        // The toolbar is exactly one action bar tall, so the top bar wraps to that height.
        topBar.addView(toolbar, LayoutParamsFactory.createFrameParams(-1, KeyboardUtils.getActionBarHeight(context)));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setBackground(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
        toolbar.setContentInsetStartWithNavigation(0);
        // Setting a title makes Toolbar create its title TextView, which is then styled by child
        // index 1, after the navigation button at index 0. The subtitle at index 2 works the same
        // way, and both texts are cleared afterwards.
        toolbar.setTitle(R.string.app_name);
        ((TextView) toolbar.getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        ((TextView) toolbar.getChildAt(1)).setTypeface(Fonts.getMedium());
        ((TextView) toolbar.getChildAt(1)).setTextColor(0xffffffff);
        toolbar.setSubtitle(R.string.message);
        ((TextView) toolbar.getChildAt(2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        ((TextView) toolbar.getChildAt(2)).setTypeface(Fonts.getRegular());
        ((TextView) toolbar.getChildAt(2)).setTextColor(0xffcccccc);

        toolbar.setTitle(null);
        toolbar.setSubtitle(null);

        infoBar = new LinearLayout(context);
        addView(infoBar, LayoutParamsFactory.createFrameParamsWithGravity(-1, -2, Gravity.BOTTOM));
        infoBar.setOrientation(LinearLayout.VERTICAL);
        infoBar.setBackgroundColor(0xb2000000);
        infoBar.setVisibility(GONE);

        int p8 = Utils.dpToPxRounded(8);
        infoText = new CollapsibleTextView(context);
        infoText.setMaxLines(5);
        infoBar.addView(infoText, LayoutParamsFactory.createLinearParamsFull(-2, -2, Gravity.CENTER_HORIZONTAL, p8, p8, p8, p8 * 2));
        infoText.setTextColor(Color.WHITE);
        infoText.setTextSize(Utils.dpToPx(AppPreferences.getInstance().getFontSize()));

        // Starts out GONE inside infoBar, which is itself GONE, so both must be made visible
        // before the controls appear.
        playerControls = new CounterRow(context);
        infoBar.addView(playerControls, LayoutParamsFactory.createLinearParamsWithGravity(-1, -2, Gravity.BOTTOM));
        playerControls.setGravity(Gravity.CENTER_VERTICAL);
        playerControls.setPadding(0, Utils.dpToPxRounded(12), 0, p8 * 2);
        playerControls.setVisibility(GONE);

        // ---------- Horizontal suggestion list ----------
        suggestionList = new RecyclerView(context) {
            // When inputEnabled is false, this returns false without calling super. The list then
            // neither sees nor consumes the gesture, and the event goes to views underneath. The
            // caption bar, trim bar and send button below use the same gating.
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                return inputEnabled && super.dispatchTouchEvent(ev);
            }

            @Override public boolean onInterceptTouchEvent(MotionEvent e) {
                return inputEnabled && super.onInterceptTouchEvent(e);
            }

            @Override public boolean onTouchEvent(MotionEvent e) {
                return inputEnabled && super.onTouchEvent(e);
            }
        };
        // Declared with bottom gravity and 60dp tall. onLayout then raises the caption bar by this
        // list's measured height whenever the list is visible.
        addView(suggestionList, LayoutParamsFactory.createFrameParamsWithGravity(-1, Utils.dpToPxRounded(60), Gravity.BOTTOM));
        suggestionList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // Each item gets 2dp on its top, right and bottom, and only the first item also gets 2dp
        // on its left. That leaves exactly 2dp between neighbours: item 0 has left 2 and right 2,
        // and item 1 has left 0 and right 2.
        suggestionList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = Utils.dpToPxRounded(2);
                }
                outRect.top = outRect.right = outRect.bottom = Utils.dpToPxRounded(2);
            }
        });
        suggestionList.setHasFixedSize(true);
        suggestionList.setVisibility(GONE);
        suggestionList.setBackgroundColor(0xb2000000);

        // ---------- Caption bar ----------
        addBar = new LinearLayout(context) {
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                return inputEnabled && super.dispatchTouchEvent(ev);
            }

            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                return inputEnabled && super.onInterceptTouchEvent(event);
            }

            @Override public boolean onTouchEvent(MotionEvent event) {
                return inputEnabled && super.onTouchEvent(event);
            }
        };
        addView(addBar, LayoutParamsFactory.createFrameParamsWithGravity(-1, Utils.dpToPxRounded(48), Gravity.BOTTOM | Gravity.LEFT));
        addBar.setBackgroundColor(0xb2000000);
        addBar.setVisibility(GONE);

        addButton = new ImageButton(context);
        addBar.addView(addButton, LayoutParamsFactory.createLinearParamsWithGravity(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48), Gravity.BOTTOM | Gravity.LEFT));
        addButton.setImageResource(R.drawable.ic_add_to_photos_white_24dp);
        addButton.setPadding(Utils.dpToPxRounded(4), Utils.dpToPxRounded(1), 0, 0);
        addButton.setBackground(KeyboardUtils.getSelectableBackground(context));
        addButton.setColorFilter(ColorUtils.getResolvedColor(R.color.grey_200), PorterDuff.Mode.SRC_IN);
        addButton.setVisibility(VISIBLE);

        divider = new View(context);
        addBar.addView(divider, LayoutParamsFactory.createLinearParamsFull(Utils.dpToPxRounded(1), Utils.dpToPxRounded(24), Gravity.BOTTOM, 0, Utils.dpToPxRounded(12), Utils.dpToPxRounded(16), Utils.dpToPxRounded(12)));
        divider.setBackgroundColor(0x50ffffff);

        captionInput = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
        // The 56dp right margin keeps the text clear of the send button. onLayout places that
        // button at the caption bar's top on the right, and it takes 48dp plus a 6dp margin, which
        // is 54dp.
        params.rightMargin = Utils.dpToPxRounded(56);
        addBar.addView(captionInput, params);
        captionInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        captionInput.setHint(R.string.add_caption);
        captionInput.setMaxLines(1);
        captionInput.setSingleLine();
        captionInput.setEllipsize(TextUtils.TruncateAt.END);
        captionInput.setMinHeight(Utils.dpToPxRounded(48));
        captionInput.setPadding(0, Utils.dpToPxRounded(10), 0, Utils.dpToPxRounded(10));
        captionInput.setTextColor(Color.WHITE);
        captionInput.setHintTextColor(0xb2ffffff);
        // The label is a TextView, not an editor, so a click opens the mention input and the
        // caption is edited there.
        captionInput.setOnClickListener(this::onCaptionClick);
        // Only dispatch and onTouchEvent are gated here. VideoTrimBar's interception is left as it
        // is.
        trimBar = new VideoTrimBar(context) {
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                return inputEnabled && super.dispatchTouchEvent(ev);
            }

            @Override public boolean onTouchEvent(MotionEvent event) {
                return inputEnabled && super.onTouchEvent(event);
            }
        };
        addView(trimBar, LayoutParamsFactory.createFrameParamsWithGravity(-1, Utils.dpToPxRounded(64), Gravity.BOTTOM));
        trimBar.setVisibility(GONE);
        trimBar.setBackgroundColor(0xb2000000);

        footer = new DragTimeView(context);
        addView(footer, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, Gravity.BOTTOM, Utils.dpToPxRounded(32), Utils.dpToPxRounded(8), Utils.dpToPxRounded(32), 0));
        footer.setVisibility(GONE);

        // This gating is the reverse of the other controls. The mention input takes touches only
        // while inputEnabled is false, that is, while drawChild has turned off the bottom
        // controls. Exceptions thrown by super during dispatch or interception are logged, and the
        // event is reported as unhandled.
        mentionInput = new MentionInput(context, this, fragmentView) {
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                try {
                    return !inputEnabled && super.dispatchTouchEvent(ev);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                return false;
            }

            @Override public boolean onInterceptTouchEvent(MotionEvent e) {
                try {
                    return !inputEnabled && super.onInterceptTouchEvent(e);
                } catch (Exception e2) {
                    AppLog.logException(e2);
                }
                return false;
            }

            @Override public boolean onTouchEvent(MotionEvent event) {
                return !inputEnabled && super.onTouchEvent(event);
            }
        };
        addView(mentionInput, LayoutParamsFactory.createFrameParamsWithGravity(-1, -2, Gravity.BOTTOM | Gravity.LEFT));
        // Of the delegate callbacks, only a dismiss request does anything: dismissMentions(true)
        // copies the trimmed text back into the caption label.
        mentionInput.setDelegate(new MentionInput.MentionInputListener() {
            @Override public void onDismissRequested() {
                dismissMentions(true);
            }

            @Override public void onTextChanged(CharSequence text) {

            }

            @Override public void onMentionsShown() {

            }

            @Override public void onMentionPosition(int y) {
            }
        });
        mentionInput.setVisibility(GONE);

        sendButton = new AppCompatImageView(context) {
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                return inputEnabled && super.dispatchTouchEvent(ev);
            }

            @Override public boolean onTouchEvent(MotionEvent event) {
                return inputEnabled && super.onTouchEvent(event);
            }
        };
        // The 48dp square sits bottom-right with a 6dp right margin, but onLayout replaces its top
        // with the caption bar's top, so the bottom gravity decides only the horizontal side.
        addView(sendButton, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48), Gravity.BOTTOM | Gravity.RIGHT, 0, 0, Utils.dpToPxRounded(6), Utils.dpToPxRounded(0)));
        sendButton.setBackground(ThemeColors.createRipple(Utils.dpToPxRounded(48), 0, ColorUtils.getResolvedColor(R.color.colorAccent)));
        sendButton.setClickable(true);
        sendButton.setFocusable(true);
        sendButton.setScaleType(ImageView.ScaleType.CENTER);
        sendButton.setContentDescription(context.getString(R.string.send));
        sendButton.setImageResource(R.drawable.ic_send_24dp);
        sendButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        sendButton.setVisibility(GONE);

        formatBar = new FormatBar(context);
        addView(formatBar, LayoutParamsFactory.createFrameParamsWithGravity(-1, Utils.dpToPxRounded(48), Gravity.BOTTOM | Gravity.LEFT));
        formatBar.setBackgroundColor(0xb2000000);
        formatBar.setVisibility(GONE);

        // FormatBar must expose at least three buttons. Indexes 0, 1 and 2 map to rotate, flip and
        // reset.
        rotateButton = formatBar.buttons[0];
        flipButton = formatBar.buttons[1];
        resetButton = formatBar.buttons[2];

        // The supplier adds a match-parent FrameLayout with the suggestion container id as the
        // last child, so that container draws above every control built in this constructor.
        mentionLoader = new LazyView<>(() -> createMentionContainer(context));
    }

    private void onCaptionClick(View v) {
        showMentionSuggestions();
    }

    private View createMentionContainer(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setId(R.id.mention_suggestion_container);
        addView(frameLayout, LayoutParamsFactory.createFrameParams(-1, -1));
        return frameLayout;
    }

    /**
     * Setting the tag to 1 is what drawChild checks, together with the keyboard flags, to keep
     * drawing the mention input and to turn off the bottom controls while the keyboard is up.
     * Accessibility is set back to AUTO because dismissMentions hides the input's subtree.
     */
    private void showMentionSuggestions() {
        suggestionList.setEnabled(false);
        mentionInput.setTag(1);
        mentionInput.prepare();
        mentionInput.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        mentionInput.setVisibility(VISIBLE);
    }

    /**
     * With personalOnly true, only the caption label changes. Otherwise the mention input's text
     * is overwritten too, which setCaption uses to keep both in step.
     */
    private void updateCaption(CharSequence text, boolean personalOnly) {
        if (text == null) {
            captionInput.setText(null);
            if (!personalOnly) mentionInput.input.setText(null);
        } else {
            captionInput.setText(text);
            if (!personalOnly) mentionInput.input.setText(text);
        }
    }

    /**
     * Children are drawn clipped to the view bounds first. Each padding strip is then filled over
     * them, so the system-bar areas show flat colour. Below API 20, where no insets arrive through
     * onApplyWindowInsets, nothing further is drawn.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        super.dispatchDraw(canvas);
        canvas.restore();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }
        if (getPaddingTop() > 0) {
            dividerPaint.setColor(topBarColor);
            canvas.drawRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getPaddingTop(), dividerPaint);
        }
        // The bottom strip turns black while the mention input is showing and uses bottomBarColor
        // otherwise.
        dividerPaint.setColor(mentionInput.isShowing() ? Color.BLACK : bottomBarColor);
        if (getPaddingBottom() > 0) {
            canvas.drawRect(getPaddingLeft(), getHeight() - getPaddingBottom(), getWidth() - getPaddingRight(), getHeight(), dividerPaint);
        }
        // The side strips are drawn last and run the full height, so they cover the corners of the
        // top and bottom strips. For example, a 48px right inset fills the area from getWidth() -
        // 48 to getWidth() at every height.
        dividerPaint.setColor(landscapeNavBarColor);
        if (getPaddingLeft() > 0) {
            canvas.drawRect(0, 0, getPaddingLeft(), getHeight(), dividerPaint);
        }
        if (getPaddingRight() > 0) {
            canvas.drawRect(getWidth() - getPaddingRight(), 0, getWidth(), getHeight(), dividerPaint);
        }
    }

    /**
     * Returning false without calling super.drawChild skips that child for this frame, which is
     * how the mention input and the bottom controls are hidden. For the bottom controls, this pass
     * also sets inputEnabled.
     */
    @Override protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result;
        boolean needRestore = true;
        if (replyPreview != null && replyPreview == child) {
            needRestore = false;
        }
        if (needRestore) {
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        }
        boolean restore = true;
        if (child == mentionInput) {
            // Either Utils.cachedFlag or Utils.keyboardAttached counts as the keyboard being
            // visible here.
            boolean isKeyboardVisible = Utils.cachedFlag || Utils.keyboardAttached;
            // The mention input is skipped in two cases, both when it is not showing and has no
            // emoji padding. The first is when the keyboard is visible but the input was not
            // opened from the caption, so its tag is null. The second is when there is no keyboard
            // at all and the keyboard height is zero.
            if (isKeyboardVisible && !mentionInput.isShowing() && mentionInput.getEmojiPadding() == 0 && mentionInput.getTag() == null) {
                restore = false;
            }
            if (!isKeyboardVisible && !mentionInput.isShowing() && mentionInput.getEmojiPadding() == 0 && getKeyboardHeight() == 0) {
                restore = false;
            }
        } else if (child == addBar || child == sendButton || child == trimBar || child == footer || child == suggestionList) {
            // Bottom controls are hidden and ignore touches while the mention input or keyboard is up
            int padding = getKeyboardHeight() <= Utils.dpToPxRounded(20) && !Utils.cachedFlag ? mentionInput.getEmojiPadding() : 0;
            // Emoji padding counts only while the keyboard height is at most 20dp and cachedFlag
            // is unset. For example, a 50dp keyboard height with no flags and no emoji padding
            // keeps the controls enabled, while a 100dp height, being over 80dp, turns them off.
            if (mentionInput.isShowing() || (Utils.cachedFlag || Utils.keyboardAttached) && mentionInput.getTag() != null || getKeyboardHeight() > Utils.dpToPxRounded(80) || padding != 0) {
                inputEnabled = false;
                restore = false;
            } else {
                inputEnabled = true;
                // The footer gets a translucent backdrop from 4dp above its top down to its
                // bottom, across the padded width. It is painted just before the footer itself.
                if (child == footer && child != null) {
                    dividerPaint.setColor(0xb2000000);
                    canvas.drawRect(getPaddingLeft(), child.getTop() - Utils.dpToPxRounded(4), getWidth() - getPaddingRight(), child.getBottom(), dividerPaint);
                }
            }
        }
        // Clipping is restored only when it was applied, so replyPreview, which was never clipped,
        // leaves the canvas save count unchanged.
        if (!restore || !super.drawChild(canvas, child, drawingTime)) {
            result = false;
        } else {
            result = true;
        }
        if (needRestore) {
            canvas.restore();
        }
        return result;
    }

    /**
     * An animated dismiss copies the mention input's trimmed text into the caption label only,
     * since the mention input already holds that text. Clearing the tag ends the keyboard-based
     * gating in drawChild. Hiding the descendants from accessibility is undone by
     * showMentionSuggestions.
     */
    void dismissMentions(boolean animated) {
        if (animated) {
            updateCaption(mentionInput.getTrimmedText(), true);
        }
        mentionInput.setTag(null);
        if (mentionInput.isShowing()) {
            mentionInput.dismiss();
        }
        mentionInput.reset();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mentionInput.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Writes the same text to both the caption label and the mention input's field.
     */
    void setCaption(CharSequence caption) {
        updateCaption(caption, false);
    }

    /**
     * Each system window inset becomes padding on the matching side. The insets are consumed, so
     * children lay out without them and the padding strips drawn in dispatchDraw fill those areas
     * instead.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH) @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }

    /**
     * Re-implements FrameLayout gravity for every child that is not GONE, then overrides the tops
     * of the stacked bottom views. The horizontal offset is computed inside the padding and then
     * shifted by parentLeft. For example, with a width of 1080px, no padding and density 3, the
     * send button gets childLeft = 1080 - 144 - 18 = 918.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // When the keyboard is small and cachedFlag is unset, the mention input's emoji padding is
        // held back at the bottom. Every bottom-gravity and centred child is then lifted by that
        // amount.
        int paddingBottom = measureKeyboardHeight() <= Utils.dpToPxRounded(20) && !Utils.cachedFlag ? mentionInput.getEmojiPadding() : 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childLeft;
                int childTop;
                int parentLeft = l + getPaddingLeft();
                int parentRight = r - getPaddingRight();
                int parentBottom = b - getPaddingBottom();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();

                int gravity = lp.gravity;
                if (gravity == -1) {
                    gravity = Gravity.TOP | Gravity.START;
                }
                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        childLeft = (parentRight - parentLeft - width) / 2 + lp.leftMargin - lp.rightMargin;
                        break;
                    case Gravity.RIGHT:
                        childLeft = parentRight - parentLeft - width - lp.rightMargin;
                        break;
                    default:
                        childLeft = lp.leftMargin;
                        break;
                }

                // Bottom placement example: with t = 0, b = 2000, no padding or emoji reserve, and
                // a 144px caption bar, the bar's top is 2000 - 144 = 1856.
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.CENTER_VERTICAL:
                        childTop = (parentBottom - paddingBottom - t - height) / 2 + lp.topMargin - lp.bottomMargin;
                        break;
                    case Gravity.BOTTOM:
                        childTop = parentBottom - paddingBottom - t - height - lp.bottomMargin;
                        break;
                    default:
                        childTop = lp.topMargin + getPaddingTop();
                        break;
                }

                // Stacking depends on add order. addBar is laid out before the trimBar,
                // footer and sendButton that read its top, and trimBar before footer. A
                // GONE view keeps its last top.
                if (mentionInput.isSuggestionView(child)) {
                    if (Utils.cachedFlag) {
                        childTop = (mentionInput.getTop() - height) + Utils.dpToPxRounded(1);
                    } else {
                        childTop = mentionInput.getBottom();
                    }
                } else if (child == addBar) {
                    // Continuing the example: a visible 180px suggestion list occupies 1820 to
                    // 2000, so the caption bar moves up to 1856 - 180 = 1676 and sits just above
                    // the list.
                    childTop -= suggestionList.getVisibility() == VISIBLE ? suggestionList.getMeasuredHeight() : 0;
                } else if (child == trimBar) {
                    // A 192px trim bar then gets a top of 1676 - 192 = 1484. The footer stacks on
                    // it the same way.
                    childTop = addBar.getTop() - height;
                } else if (child == footer) {
                    childTop = trimBar.getTop() - height;
                } else if (child == sendButton) {
                    childTop = addBar.getTop();
                } else if (replyPreview != null && replyPreview == child) {
                    // replyPreview is pinned to the very top, inside the status-bar padding, which
                    // drawChild leaves unclipped for it.
                    childTop = 0;
                }
                child.layout(childLeft + parentLeft, childTop, childLeft + width + parentLeft, childTop + height);
            }
        }
        // Runs only after every child has its final position, so it sees the stacked layout.
        updateAnchors();
    }

    /**
     * The view takes the size of the spec, or its own layout height when that is a fixed positive
     * value. The mention input is measured first because the height of a suggestion view depends
     * on it.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (getLayoutParams().height > 0) {
            heightSize = getLayoutParams().height;
        }
        setMeasuredDimension(widthSize, heightSize);

        measureChildWithMargins(mentionInput, widthMeasureSpec, 0, heightMeasureSpec, 0);
        int mentionHeight = mentionInput.getMeasuredHeight();

        if (suggestionList != null && suggestionList.getVisibility() != GONE) {
            measureChildWithMargins(suggestionList, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }

        if (replyPreview != null && replyPreview.getVisibility() != GONE) {
            // A negative heightUsed of the top padding gives the reply preview that much extra
            // height, so it can extend over the status bar.
            measureChildWithMargins(replyPreview, widthMeasureSpec, 0, heightMeasureSpec, -getPaddingTop());
        }
        int widthSize2 = (widthSize - (getPaddingLeft() + getPaddingRight()));
        // Only the bottom padding is subtracted. Suggestion views fill the space down to the
        // bottom inset.
        int heightSize2 = heightSize - getPaddingBottom();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child != mentionInput && child != suggestionList && child != replyPreview) {
                if (mentionInput.isSuggestionView(child)) {
                    int h;
                    int w;
                    // With cachedFlag set, the suggestion view takes the height left above the
                    // mention input, minus the navigation bar. For example, 2000 - 600 - 126 =
                    // 1274. Otherwise it uses its exact declared height.
                    if (Utils.cachedFlag) {
                        w = MeasureSpec.makeMeasureSpec(widthSize2, MeasureSpec.EXACTLY);
                        h = (heightSize2 - mentionHeight) - KeyboardUtils.getNavigationBarHeight(getContext());
                    } else {
                        w = MeasureSpec.makeMeasureSpec(widthSize2, MeasureSpec.EXACTLY);
                        h = child.getLayoutParams().height;
                    }
                    child.measure(w, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                }
            }
        }
    }

    /**
     * Unlike the setters below, this one does not invalidate, so the new colour shows on the next
     * draw.
     */
    public void setLandscapeNavigationBarColor(int color) {
        landscapeNavBarColor = color;
    }

    /**
     * The bottom and side strips take the same colour, and a redraw is requested.
     */
    @Override public void setNavigationBarColor(int color) {
        landscapeNavBarColor = color;
        bottomBarColor = landscapeNavBarColor;
        invalidate();
    }

    /**
     * Without the add button and divider, the caption gets 16dp of left padding so its text does
     * not touch the bar's edge.
     */
    public void setShowAddOption(boolean enableAdd) {
        if (!enableAdd) {
            captionInput.setPadding(Utils.dpToPxRounded(16), captionInput.getPaddingTop(), 0, captionInput.getPaddingBottom());
            addButton.setVisibility(GONE);
            divider.setVisibility(GONE);
        } else {
            captionInput.setPadding(0, captionInput.getPaddingTop(), 0, captionInput.getPaddingBottom());
            addButton.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
        }
    }

    @Override public void setStatusBarColor(int color) {
        topBarColor = color;
        invalidate();
    }
}
