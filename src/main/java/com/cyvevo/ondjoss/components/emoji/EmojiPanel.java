/*
 * Builds the keyboard-area panel that switches between an emoji picker and a sticker panel. Both
 * fill the frame and sit under a 44dp bottom bar that holds a toggle button, a centred hint text
 * and a right-hand button. In emoji mode that button is a backspace that repeats faster the longer
 * it is held. In sticker mode it opens the sticker store. Picked emoji and backspace key events go
 * out through EmojiEventListener, chosen stickers through a Consumer, and show, hide and
 * panel-switch notices through EmojiDrawerListener. A non-embedded panel also remembers the chosen
 * panel in preferences, reloads stickers on EventBus updates and shows one-off tap-target hints
 * whose dismissal clicks the highlighted button.
 */
package com.cyvevo.ondjoss.components.emoji;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.base.BaseActivity;
import app.base.Navigator;
import app.dispatch.ChatSyncManager;
import app.settings.AppPreferences;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.components.ttv.TapTarget;
import com.cyvevo.ondjoss.widget.KeyboardInputView;

import java.util.function.Consumer;

import net.tl.MessageMedia;

import sticker.StickerStoreFragment;

public class EmojiPanel extends FrameLayout implements KeyboardInputView.InputListener, EmojiPickerView.PickerCallback, StickerPanelView.StickerPanelListener, EventBus.EventListener {
    private final View divider;
    private final FrameLayout bottomBar;
    private final ImageButton backspaceButton;
    private final ImageButton toggleButton;
    private final TextView hintText;
    private final EmojiPickerView emojiPanel;
    private final StickerPanelView stickerPanel;

    /**
     * The slide animation now running, if any; it is cancelled before a new one starts so two
     * animations never fight over translationY.
     */
    private AnimatorSet bottomBarAnimator;

    /**
     * One shared delete event is sent for every backspace, single or repeated; its flags mark it
     * as coming from a soft keyboard and keep touch mode.
     */
    private static final KeyEvent backspaceEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

    /**
     * 0 means the emoji picker is shown and 1 means the sticker panel; it is saved under
     * "panel_idx" on each toggle.
     */
    private int panelIndex;

    private EmojiDrawerListener drawerListener;

    private EmojiEventListener eventListener;

    private Consumer<MessageMedia> stickerConsumer;

    /**
     * longPressing is true from touch down until up or cancel. backspaceRepeated records whether
     * the repeat chain already deleted something, so that the release does not delete once more.
     */
    private boolean longPressing, backspaceRepeated;
    // Bumped on every touch down so repeats scheduled for an earlier press stop.
    private int backspacePressId;
    /**
     * When true, the panel always opens on emoji, hides the toggle and skips sticker sync,
     * EventBus registration and the info hint.
     */
    private final boolean embedded;

    public EmojiPanel(Context context, boolean embedded) {
        this(context, embedded, false);
    }

    public EmojiPanel(Context context, boolean embedded, boolean forceDark) {
        super(context);
        this.embedded = embedded;

        setClipChildren(false);
        setClipToPadding(false);

        // forceDark overrides the stored light-theme preference.
        boolean useLightTheme = !forceDark && AppPreferences.getInstance().isUseLightTheme();
        stickerPanel = new StickerPanelView(context, this, useLightTheme);
        // The children are added as sticker panel, emoji panel, bottom bar, then divider;
        // FrameLayout draws later children on top, so the bar and divider stay above both panels.
        addView(stickerPanel, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        stickerPanel.setVisibility(View.GONE);

        emojiPanel = new EmojiPickerView(context, this, useLightTheme);
        addView(emojiPanel, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emojiPanel.setVisibility(View.GONE);

        setBackgroundColor(useLightTheme ? Color.WHITE : 0xff222d36);

        bottomBar = new FrameLayout(getContext());
        bottomBar.setFocusable(true);
        // A clickable bar takes the touches that land on it, so they do not reach the panel
        // beneath.
        bottomBar.setClickable(true);
        addView(bottomBar, LayoutParamsFactory.createFrameParamsWithGravity(LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(44), Gravity.BOTTOM));
        bottomBar.setBackgroundColor(useLightTheme ? ColorUtils.getResolvedColor(R.color.blue_grey_50) : 0xff1f2a33);

        // The divider is positioned by hand in onLayout, not by its layout params.
        divider = new View(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        addView(divider, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(1)));
        divider.setBackgroundColor(Color.BLACK);
        divider.setAlpha(0.1f);

        toggleButton = new ImageButton(getContext());
        bottomBar.addView(toggleButton, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(40), LayoutParams.MATCH_PARENT, Gravity.START, Utils.dpToPxRounded(8), 0, 0, 0));
        toggleButton.setColorFilter(new PorterDuffColorFilter(useLightTheme ? ColorUtils.getResolvedColor(R.color.blue_grey_400) : 0xff979d9f, PorterDuff.Mode.SRC_IN));
        toggleButton.setBackground(KeyboardUtils.createSelectorDrawable(getContext()));

        hintText = new TextView(getContext());
        bottomBar.addView(hintText, LayoutParamsFactory.createFrameParamsWithGravity(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        hintText.setTypeface(Fonts.getTextTypeface());
        hintText.setTextColor(useLightTheme ? 0xff90a4ae : 0xff979d9f);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        backspaceButton = new AppCompatImageButton(getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // In sticker mode the button takes ordinary touch handling, so its click listener
                // (openStickerStore) fires.
                if (stickerPanel.getVisibility() == View.VISIBLE) return super.onTouchEvent(event);
                // A new press bumps backspacePressId, which stops any repeats still queued for an
                // earlier press; the first repeat comes 350ms later.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    longPressing = true;
                    backspaceRepeated = false;
                    backspacePressId++;
                    postBackspaceRepeat(350);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    longPressing = false;
                    // A quick tap, released before the first repeat, deletes exactly one character
                    // here. If repeats already ran, the release deletes nothing.
                    if (!backspaceRepeated && eventListener != null) {
                        eventListener.onKeyEvent(backspaceEvent);
                        EmojiPanel.this.backspaceButton.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                }
                // super still runs so the pressed state and ripple show; returning true keeps the
                // rest of the gesture coming to this view.
                super.onTouchEvent(event);
                return true;
            }
        };
        bottomBar.addView(backspaceButton, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(40), LayoutParams.MATCH_PARENT, Gravity.END, 0, 0, Utils.dpToPxRounded(8), 0));
        backspaceButton.setColorFilter(new PorterDuffColorFilter(useLightTheme ? ColorUtils.getResolvedColor(R.color.blue_grey_400) : 0xff979d9f, PorterDuff.Mode.SRC_IN));
        backspaceButton.setBackground(KeyboardUtils.createSelectorDrawable(getContext()));

        setupPanels();
    }

    /**
     * Each repeat shortens the delay by 100ms, down to a floor of 50ms: 350, 250, 150, 50, 50...
     * The chain stops at the first run after longPressing turns false or a new press begins.
     */
    private void postBackspaceRepeat(int repeatInterval) {
        // The press id is captured now, so a run queued for an older press sees a different
        // backspacePressId and ends.
        final int pressId = backspacePressId;
        Utils.postWithDelay(() -> {
            if (!longPressing || pressId != backspacePressId) return;
            if (eventListener != null) eventListener.onKeyEvent(backspaceEvent);
            backspaceRepeated = true;
            postBackspaceRepeat(Math.max(50, repeatInterval - 100));
        }, repeatInterval);
    }

    private void setupPanels() {
        // An embedded panel ignores the saved choice and always starts on emoji.
        panelIndex = embedded ? 0 : EmojiFormatter.getPreferences().getInt("panel_idx", 0);
        if (panelIndex == 0) {
            showEmojiPanel();
        } else {
            showStickerPanel();
        }
        toggleButton.setOnClickListener(this::togglePanel);
        emojiPanel.refresh();

        if (!embedded) {
            ChatSyncManager.getInstance().refreshIfStale();
            //noinspection UnnecessaryLocalVariable
            StickerPanelView local = stickerPanel;
            local.loadRecents();
        }

        // With the toggle hidden, an embedded panel has no way to leave the emoji picker.
        toggleButton.setVisibility(embedded ? View.GONE : View.VISIBLE);
        animateBottomBar(true, false);
    }

    private void togglePanel(View button) {
        if (panelIndex == 0) {
            panelIndex = 1;
            showStickerPanel();
        } else {
            panelIndex = 0;
            showEmojiPanel();
        }
        EmojiDrawerListener listener = drawerListener;
        // The listener hears of the new index before it is written to preferences.
        if (listener != null) listener.onPanelIndexChanged(panelIndex);
        // set the saved emoji panel type index to the current index
        EmojiFormatter.getPreferences().edit().putInt("panel_idx", panelIndex).apply();
    }

    private void showEmojiPanel() {
        emojiPanel.setVisibility(View.VISIBLE);
        stickerPanel.setVisibility(View.GONE);
        toggleButton.setImageResource(R.drawable.ic_sticker_normal);

        // In emoji mode the click does nothing, since deleting is done entirely in onTouchEvent.
        backspaceButton.setOnClickListener(EmojiPanel::ignoreClick);
        backspaceButton.setImageResource(R.drawable.outline_backspace_black_24dp);
    }

    private void showStickerPanel() {
        this.emojiPanel.setVisibility(View.GONE);
        this.stickerPanel.setVisibility(View.VISIBLE);
        this.toggleButton.setImageResource(R.drawable.ic_mood_blue_grey_700_24dp);

        this.backspaceButton.setOnClickListener(this::openStickerStore);
        this.backspaceButton.setImageResource(R.drawable.round_add_circle_outline_black_24);

        // The store hint is checked later: the call is queued on Utils.globalQueue, which then
        // hands showStoreShowcase to Utils.post.
        Utils.globalQueue.postRunnable(this::postStoreShowcase);
    }

    public void refreshEmojiPanel() {
        emojiPanel.refreshViews();
    }

    @Override
    public void onTitleSet(String title) {
        // Titles from the sticker side apply only in sticker mode; in emoji mode the hint text
        // comes from onPageChanged.
        if (panelIndex == 0) {
            return;
        }
        hintText.setText(title);
    }

    @Override
    public void showAtHeight(int height, boolean transiting) {
        // The layout params must already exist, so the panel has to be added to a parent first;
        // the given height replaces the current one.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
        setVisibility(VISIBLE);
        EmojiDrawerListener listener = drawerListener;
        if (listener != null) listener.onPanelShown();
        if (!embedded) Utils.globalQueue.postRunnable(this::postInfoShowcase);
    }

    @Override
    public void dismiss(boolean immediate) {
        setVisibility(GONE);
        EmojiDrawerListener listener = drawerListener;
        if (listener != null) listener.onPanelHidden();
    }

    @Override
    public boolean isRecentsAvailable() {
        // True only while the panel itself is visible; both hints check it before showing.
        return getVisibility() == VISIBLE;
    }

    /**
     * The bar's tag holds its state: null means shown and 1 means hidden. Passing immediate=true
     * runs a 200ms animation, while false jumps at once. Hiding moves the bar down 54dp and the
     * divider 49dp; showing returns both to 0.
     */
    private void animateBottomBar(boolean toVisible, boolean immediate) {
        // && binds tighter than ||, so this returns early when the bar is already in the requested
        // state.
        if (toVisible && bottomBar.getTag() == null || !toVisible && bottomBar.getTag() != null) {
            return;
        }
        if (bottomBarAnimator != null) {
            bottomBarAnimator.cancel();
            bottomBarAnimator = null;
        }
        // The tag is set before animating, so a repeated call in the same direction is ignored
        // even while the animation runs.
        bottomBar.setTag(toVisible ? null : 1);
        if (immediate) {
            bottomBarAnimator = new AnimatorSet();
            bottomBarAnimator.playTogether(
                    ObjectAnimator.ofFloat(bottomBar, View.TRANSLATION_Y, toVisible ? 0 : Utils.dpToPxRounded(54)),
                    ObjectAnimator.ofFloat(divider, View.TRANSLATION_Y, toVisible ? 0 : Utils.dpToPxRounded(49)));
            bottomBarAnimator.setDuration(200);
            bottomBarAnimator.start();
        } else {
            bottomBar.setTranslationY(toVisible ? 0 : Utils.dpToPxRounded(54));
            divider.setTranslationY(toVisible ? 0 : Utils.dpToPxRounded(49));
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a non-embedded panel listens for sticker updates, and it stops when detached.
        if (!embedded) EventBus.getInstance().register(this, EventBus.STICKERS_UPDATED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!embedded) EventBus.getInstance().unregister(this, EventBus.STICKERS_UPDATED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The divider goes directly above the bar's laid-out top. The bar's translationY is not
        // included here; instead, animateBottomBar moves the divider with its own translation.
        int y = bottomBar.getTop();
        y -= divider.getMeasuredHeight();
        divider.layout(l, y, r, y + divider.getMeasuredHeight());
    }

    @Override
    public void onEmojiPicked(String emoji) {
        if (eventListener != null) {
            eventListener.onEmojiInserted(emoji);
        }
    }

    @Override
    public void onTitleResSet(int resId) {
        if (panelIndex == 0) {
            return;
        }

        // A resId of 0 clears the hint text instead of loading a string.
        if (resId == 0) {
            hintText.setText("");
        } else {
            hintText.setText(resId);
        }

    }

    @Override
    public void onPageChanged(int resId) {
        // Emoji page titles are ignored while the sticker panel is shown.
        if (panelIndex == 1) {

            return;
        }
        if (resId == 0) {
            hintText.setText("");
        } else {
            hintText.setText(resId);
        }
    }

    @Override
    public void onEvent(int type, Object... args) {
        // New sticker data rebuilds the tabs and then resets the sticker views.
        if (type == EventBus.STICKERS_UPDATED) {
            stickerPanel.populateTabs();
            stickerPanel.resetViews();
        }
    }

    @Override
    public void onScrollDirection(boolean show, boolean updateVisibility) {
        // show=true slides the bar in; updateVisibility is passed on as the animate flag.
        animateBottomBar(show, updateVisibility);
    }

    @Override
    public void onStickerSelected(MessageMedia sticker) {
        Consumer<MessageMedia> consumer = stickerConsumer;
        if (consumer != null)
            consumer.accept(sticker);
    }

    public void setStickerConsumer(Consumer<MessageMedia> consumer) {
        stickerConsumer = consumer;
    }

    public void setEmojiEventListener(EmojiEventListener emojiEventListener) {
        eventListener = emojiEventListener;
    }

    /**
     * The new listener is called at once, so passing null throws.
     */
    public void setEmojiDrawerListener(EmojiDrawerListener emojiDrawerListener) {
        drawerListener = emojiDrawerListener;
        // tell the new listener which panel is currently selected
        emojiDrawerListener.onPanelIndexChanged(panelIndex);
    }

    private static void ignoreClick(View view) {
        // do nothing
    }

    private void openStickerStore(View view) {
        // Opening the store marks the store icon as seen, so the store hint will not point at it
        // later.
        if (!EmojiFormatter.getPreferences().contains("sticker_store_icon_shown"))
            EmojiFormatter.getPreferences().edit().putBoolean("sticker_store_icon_shown", true).apply();

        // The context must be an Activity, or the cast fails.
        Navigator.presentFragment((Activity) getContext(), new StickerStoreFragment());
    }

    private void showStoreShowcase() {
        // The store hint shows only once the sticker info hint has been shown, and at most once.
        // The panel and the sticker panel must both be visible.
        if (isRecentsAvailable()
                && stickerPanel.getVisibility() == View.VISIBLE
                && EmojiFormatter.getPreferences().contains("sticker_info_shown")
                && !EmojiFormatter.getPreferences().contains("sticker_store_icon_shown")) {
            // The flag is set before the hint appears, so a second queued check cannot show it
            // again.
            EmojiFormatter.getPreferences().edit().putBoolean("sticker_store_icon_shown", true).apply();

            // When dismissed, StoreShowcaseListener clicks this button, which opens the store.
            TapTargetView.showFor((BaseActivity) getContext(), TapTarget.forView(backspaceButton, getResources().getString(R.string.sticker_store), getResources().getString(R.string.sticker_store_showcase_desc))
                    .drawShadow(true).outerCircleColor(R.color.colorAccent).outerCircleAlpha(0.9F).targetCircleColor(R.color.white).titleTextColor(R.color.white).cancelable(true).titleTypeface(Fonts.getTitleTypeface())
                    .descriptionTextSize(15).descriptionTextColor(R.color.white).descriptionTextAlpha(0.9F).descriptionTypeface(Fonts.getTextTypeface()), new StoreShowcaseListener(this));
        }
    }

    private void postStoreShowcase() {
        Utils.post(this::showStoreShowcase);
    }

    private void showInfoShowcase() {
        // The hint is only shown while the panel is visible, because it targets the toggle button.
        if (!isRecentsAvailable()) return;

        if (!EmojiFormatter.getPreferences().contains("sticker_info_shown")) {
            // Shown only the first time. Dismissing it clicks the toggle through
            // InfoShowcaseListener, which switches panels.
            EmojiFormatter.getPreferences().edit().putBoolean("sticker_info_shown", true).apply();

            TapTargetView.showFor((BaseActivity) getContext(), TapTarget.forView(toggleButton, getResources().getString(R.string.stickers), getResources().getString(R.string.sticker_showcase_desc))
                    .drawShadow(true).outerCircleColor(R.color.colorAccent).outerCircleAlpha(0.9F).targetCircleColor(R.color.white).titleTextColor(R.color.white).cancelable(true).titleTypeface(Fonts.getTitleTypeface())
                    .descriptionTextSize(15).descriptionTextColor(R.color.white).descriptionTextAlpha(0.9F).descriptionTypeface(Fonts.getTextTypeface()), new InfoShowcaseListener(this));
        }
    }

    private void postInfoShowcase() {
        Utils.post(this::showInfoShowcase);
    }

    // used by the showcase listeners to click the highlighted buttons
    static ImageButton getToggleButton(EmojiPanel panel) {
        return panel.toggleButton;
    }

    static ImageButton getBackspaceButton(EmojiPanel panel) {
        return panel.backspaceButton;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each time a non-embedded panel becomes visible it registers with EventBus again, in
        // addition to registering in onAttachedToWindow.
        if (visibility != GONE && !embedded) EventBus.getInstance().register(this, EventBus.STICKERS_UPDATED);
    }

    /**
     * Receives show and hide notices and the current panel index (0 for emoji, 1 for stickers).
     */
    public interface EmojiDrawerListener {
        void onPanelShown();

        void onPanelHidden();

        void onPanelIndexChanged(int panelIndex);
    }

    /**
     * Receives picked emoji text and the backspace key events.
     */
    public interface EmojiEventListener {
        void onEmojiInserted(String string);

        void onKeyEvent(KeyEvent keyEvent);
    }
}
