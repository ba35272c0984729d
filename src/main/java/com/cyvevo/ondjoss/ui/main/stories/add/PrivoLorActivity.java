/*
 * Runs a story composer with three tabs (text, media and audio), switched by tapping a tab label
 * or by dragging the horizontal tab strip. Each tab is backed by a fragment that is created lazily
 * into a fixed three-slot array. The first fragment is placed with replace in onCreate, and later
 * switches hide the current fragment and add or show the next, while transitionOut and
 * transitionIn swap the controls that belong to each tab. Most user actions and all EventBus
 * events are forwarded to PrivoLorPresenter, which drives the screen back through the PrivoLorView
 * methods such as onRecordingStarted, openGallery and loadImage. A global layout listener detects
 * the soft keyboard and, on the text tab, shrinks the root view and switches to a top-button
 * layout.
 */
package com.cyvevo.ondjoss.ui.main.stories.add;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.camera.CameraView;
import com.cyvevo.ondjoss.components.camera.QuickAttachmentDrawer;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.components.ttv.TapTarget;
import com.cyvevo.ondjoss.permissions.PermissionHelper;
import com.cyvevo.ondjoss.mvp.base.BaseActivity;
import com.cyvevo.ondjoss.mvp.base.StoryFragment;
import com.cyvevo.ondjoss.ui.chat.gallery.GalleryPickerActivity;
import com.cyvevo.ondjoss.ui.chat.sound.SoundPickerActivity;
import com.cyvevo.ondjoss.ui.main.stories.add.ralletia.RalleTiaActivity;
import com.cyvevo.ondjoss.ui.main.stories.add.fragments.AudioStoryFragment;
import com.cyvevo.ondjoss.ui.main.stories.add.fragments.MediaStoryFragment;
import com.cyvevo.ondjoss.ui.main.stories.add.fragments.TextStoryFragment;
import com.cyvevo.ondjoss.ui.media.edit.MediaEditor;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LogUtils;
import com.cyvevo.ondjoss.widget.ObservableHorizontalScrollView;
import com.cyvevo.ondjoss.widget.ShutterButton;
import com.cyvevo.ondjoss.data.manager.media.model.AudioItem;
import com.cyvevo.ondjoss.data.manager.media.model.MediaItem;

import java.io.File;
import java.util.List;

/**
 * Implements the fragment, event bus and scroll listener interfaces itself, so the three
 * fragments, EventBus and the tab strip all call straight into this activity.
 */
public class PrivoLorActivity extends BaseActivity
        implements PrivoLorView, EventBus.EventListener,
        TextStoryFragment.TextStoryListener,
        MediaStoryFragment.MediaStoryListener,
        AudioStoryFragment.AudioStoryListener,
        ObservableHorizontalScrollView.OnScrollChangedListener {
    /**
     * The three fragments exist from construction, but a fragment is only reachable through
     * fragments[] after createFragment has stored it there.
     */
    private final TextStoryFragment textFragment = new TextStoryFragment();
    private final MediaStoryFragment mediaFragment = new MediaStoryFragment();
    private final AudioStoryFragment audioFragment = new AudioStoryFragment();
    /**
     * Index 0 is text, 1 is media and 2 is audio, the same order as tabViews. A null slot means
     * the fragment has not been added to the fragment manager yet, which is how showTab decides
     * between add and show.
     */
    private final StoryFragment[] fragments = new StoryFragment[]{null, null, null};
    private TextView[] tabViews;
    private View rootView;

    /**
     * -1 until selectTabAfterLayout highlights the first tab; selectTab skips restyling a previous
     * label while it is -1.
     */
    private int selectedTab = -1;

    /**
     * The fragment now on screen. It is compared by identity against textFragment, mediaFragment
     * and audioFragment throughout.
     */
    private Fragment currentFragment;

    private ObservableHorizontalScrollView tabScrollView;
    private Button topCancelButton;
    private Button topEditButton;
    private Button quickSendButton;
    private ImageButton closeButton;
    private FrameLayout galleryButton;
    private ImageView galleryImage;
    private TextView recordTimeView;
    private ImageButton filterButton;
    private ImageButton flashButton;
    private ImageButton audioMusicButton;
    private ShutterButton shutterButton;
    private ImageButton swapCameraButton;
    private FrameLayout fontChangeButton;
    private TextView fontPreview;
    private FrameLayout textBgButton;
    private FrameLayout textSendContainer;
    private ImageButton textSendButton;
    private ImageButton sendButtonIcon;
    private PrivoLorPresenter<PrivoLorView> presenter;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.activity_story_add, null);
        setContentView(rootView);

        tabScrollView = rootView.findViewById(R.id.horizontal_scroll_view);
        topCancelButton = rootView.findViewById(R.id.text_top_cancel_btn);
        topEditButton = rootView.findViewById(R.id.text_top_edit_btn);
        quickSendButton = rootView.findViewById(R.id.text_quick_send_btn);
        closeButton = rootView.findViewById(R.id.close_button);
        galleryButton = rootView.findViewById(R.id.gallery_button);
        // The gallery button's first child is the thumbnail that loadImage draws into.
        galleryImage = (ImageView) galleryButton.getChildAt(0);
        recordTimeView = rootView.findViewById(R.id.record_time_tv);
        filterButton = rootView.findViewById(R.id.filter_button);
        flashButton = rootView.findViewById(R.id.flash_button);
        audioMusicButton = rootView.findViewById(
                R.id.audio_music_picker_button);
        shutterButton = rootView.findViewById(R.id.shutter_button);
        swapCameraButton = rootView.findViewById(R.id.swap_camera_button);
        fontChangeButton = rootView.findViewById(R.id.font_change_btn);
        // The font button's first child previews the current story typeface through applyTypeface.
        fontPreview = (TextView) fontChangeButton.getChildAt(0);
        textBgButton = rootView.findViewById(R.id.text_bg_change_button);
        textSendContainer = rootView.findViewById(R.id.text_fragment_send_btn);
        // The send container holds two buttons: child 0 sends a text story and child 1 is the
        // audio record icon. Each tab shows only the one it uses.
        textSendButton = (ImageButton) textSendContainer.getChildAt(0);
        sendButtonIcon = (ImageButton) textSendContainer.getChildAt(1);
        // The order must match the fragments[] indices, because selectTab and onScrollChanged use
        // the same index for both arrays.
        tabViews = new TextView[]{
                tabScrollView.findViewById(R.id.text_snap_btn),
                tabScrollView.findViewById(R.id.media_snap_btn),
                tabScrollView.findViewById(R.id.audio_snap_btn)
        };

        // Created before setupListeners registers for storyComposerFinished, because onEvent
        // forwards every event straight to the presenter.
        presenter = new PrivoLorPresenter<>(this);

        setupListeners();

        if (savedInstanceState != null && currentFragment != null) {
            return;
        }

        // The extra defaults to 1, the media tab. The value is used directly as an index into
        // fragments[], so only 0, 1 or 2 are valid.
        final int tab = getIntent().getIntExtra("story_add_activity.extra_tab", 1);
        // For tab 1, createFragment also calls presenter.onMediaFragmentCreated.
        if (fragments[tab] == null) {
            createFragment(tab);
        }

        // A text tab launch can seed the editor with shared EXTRA_TEXT. An audio tab launch hands
        // the presenter an AudioItem together with the is_original flag, which defaults to true
        // when absent.
        if (tab == 0) {
            if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                textFragment.setInitialText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
            }
        } else if (tab == 2) {
            // audio
            if (getIntent().hasExtra("story_add_activity.extra_audio")) {
                presenter.setAudio((AudioItem)
                        getIntent().getParcelableExtra("story_add_activity.extra_audio"), getIntent().getBooleanExtra(
                        "story_add_activity.extra_is_original", true));
            }
        }

        // The first fragment is placed with replace and without a tag. Later tabs are added by
        // showTab with their index as the tag.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container,
                currentFragment = fragments[tab]);
        transaction.commit();

        // These branches set the starting controls directly, without the animations transitionIn
        // uses, because transitionIn runs only on later tab switches.
        if (currentFragment == textFragment) {
            shutterButton.setEnabled(false);
            fontChangeButton.setVisibility(View.VISIBLE);
            textBgButton.setVisibility(View.VISIBLE);
            textSendContainer.setVisibility(View.VISIBLE);
            textSendButton.setVisibility(View.VISIBLE);
        } else if (currentFragment == mediaFragment) {
            shutterButton.setEnabled(true);
            galleryButton.setVisibility(View.VISIBLE);
            swapCameraButton.setVisibility(View.VISIBLE);
            textSendContainer.setVisibility(View.VISIBLE);
            setTextInputEnabled(false);
            flashButton.setVisibility(View.VISIBLE);
            filterButton.setVisibility(View.VISIBLE);
        } else if (currentFragment == audioFragment) {
            audioMusicButton.setVisibility(View.VISIBLE);
            shutterButton.setEnabled(false);
            textSendContainer.setVisibility(View.VISIBLE);
            setTextInputEnabled(true);
            sendButtonIcon.setVisibility(View.VISIBLE);

            // Needed here because transitionIn, which otherwise reports the audio tab, does not
            // run for the first fragment.
            presenter.onAudioTabShown();
        }

        // Chooses whether the send container reacts to clicks (text) or to hold-to-record touches
        // (audio).
        configureDragListener(currentFragment);
        // Posted so the tab labels have been measured; the centering offset in selectTab needs
        // their getLeft and getWidth.
        tabScrollView.post(() -> selectTabAfterLayout(tab));
        // onTabTouch always returns false, so the scroll view still receives and scrolls with
        // every touch.
        tabScrollView.setOnTouchListener((v, event) -> onTabTouch(v, event));
    }

    /**
     * These five events are received only while the activity is in the foreground.
     * storyComposerFinished is registered once in setupListeners and removed when finishing or destroyed,
     * so it still arrives while a picker or editor covers this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getInstance().removeListener(this, EventBus.audioProcessed);
        EventBus.getInstance().removeListener(this, EventBus.uploadProgress);
        EventBus.getInstance().removeListener(this, EventBus.uploadFinished);
        EventBus.getInstance().removeListener(this, EventBus.mediaProcessed);
        EventBus.getInstance().removeListener(this, EventBus.uploadFailed);

        if (isFinishing()) {
            EventBus.getInstance().removeListener(this, EventBus.storyComposerFinished);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeListener(this, EventBus.storyComposerFinished);
        super.onDestroy();
    }

    /**
     * Forwards results to PermissionHelper, whose requests in this class are all started with
     * PermissionHelper.with(this).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions,
                grantResults);
    }

    @Override
    protected void onResume() {
        // Registers again the five events that onPause removes, so they are delivered only while
        // the activity is resumed.
        super.onResume();
        EventBus.getInstance().addListener(this, EventBus.audioProcessed);
        EventBus.getInstance().addListener(this, EventBus.uploadProgress);
        EventBus.getInstance().addListener(this, EventBus.uploadFinished);
        EventBus.getInstance().addListener(this, EventBus.mediaProcessed);
        EventBus.getInstance().addListener(this, EventBus.uploadFailed);
    }

    @Override
    public void onCameraReady(List<String> modes, String currentMode,
            List<String> filters, final CameraView cameraView) {
        // Called when the camera is usable. Swapping is enabled only if the camera view reports
        // that it can swap, and the swap icon is picked from whether the front camera is active.
        swapCameraButton.setEnabled(cameraView.canSwapCamera());
        swapCameraButton.setImageResource(cameraView.isFrontCamera() ?
                2131230924 :
                2131230927);
        swapCameraButton.setOnClickListener(
                new QuickAttachmentDrawer.SwapCameraClickListener(cameraView, swapCameraButton));
        shutterButton.setEnabled(true);

        // Flash is disabled and dimmed when the camera reports no modes or only "off". For
        // example, ["off"] leaves the button disabled at alpha 80, while ["off", "on"] enables it
        // with a FlashClickListener that cycles from currentMode.
        if (modes == null || (modes.size() == 1 && modes.get(0).equals(
                "off"))) {
            flashButton.setEnabled(false);
            flashButton.setOnClickListener(null);
            flashButton.setImageResource(2131230993);
            flashButton.setImageAlpha(80);
        } else {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setImageAlpha(255);
            flashButton.setEnabled(true);
            flashButton.setOnClickListener(
                    new QuickAttachmentDrawer.FlashClickListener(modes, currentMode, cameraView,
                            flashButton));
        }

        // Filters follow the same rule, but an unusable filter button is hidden with GONE instead
        // of being dimmed.
        if (filters == null || (filters.size() == 1 && filters.get(0).equals(
                "none"))) {
            filterButton.setEnabled(false);
            filterButton.setOnClickListener(null);
            filterButton.setVisibility(View.GONE);
        } else {
            filterButton.setEnabled(true);
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(
                    new QuickAttachmentDrawer.FilterClickListener(filters, this, filterButton,
                            cameraView));
        }

        // The shutter is handed to the media fragment on every camera-ready callback, after it has
        // been enabled above.
        mediaFragment.setShutterButton(shutterButton);
    }

    /**
     * Switches the visible fragment. It is a no-op when the requested tab is already showing.
     */
    private void showTab(int index) {
        StoryFragment next = this.fragments[index];

        if (this.currentFragment == next) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter,
                R.anim.fragment_fade_exit);

        // The current fragment is hidden rather than removed, so each fragment keeps its state
        // while the user moves between tabs.
        transaction.hide(currentFragment);

        // On the first visit to a tab the fragment is created and added with its index as the tag;
        // later visits only show it.
        if (next == null) {
            createFragment(index);
            next = this.fragments[index];
            transaction.add(R.id.fragment_container, next, String.valueOf(index));
        } else {
            transaction.show(next);
        }

        // transitionOut takes the outgoing fragment as its first argument and transitionIn takes
        // the incoming one first, so the control swaps happen together with the fragment
        // transaction.
        transitionOut(currentFragment, next);
        transitionIn(next, currentFragment);

        // Updated before commit, so currentFragment already names the new tab when the transaction
        // runs.
        this.currentFragment = next;

        // Change tabs
        transaction.commit();
    }

    /**
     * Brings in the controls of the tab now shown; in is the new fragment and out is the one just
     * hidden. The choice between LogUtils.popIn and fadeIn depends on out. For example, arriving
     * at media from audio pops the flash button and fades the gallery and swap buttons, while
     * arriving from text does the reverse.
     */
    private void transitionIn(Fragment in, Fragment out) {
        if (in == textFragment) {
            setTextInputEnabled(true);
            configureDragListener(in);
            LogUtils.popIn(textSendButton, 100, 60); //send

            if (out == audioFragment) {
                LogUtils.fadeIn(textBgButton, 100);
                LogUtils.fadeIn(fontChangeButton, 100);
            } else {
                LogUtils.popIn(textBgButton, 100, 60);
                LogUtils.popIn(fontChangeButton, 100, 60);
            }
        } else if (in == mediaFragment) {
            LogUtils.fadeIn(filterButton, 100);

            if (out == audioFragment) {
                LogUtils.popIn(flashButton, 100, 60);
                LogUtils.fadeIn(galleryButton, 100);
                LogUtils.fadeIn(swapCameraButton, 100);
            } else {
                LogUtils.fadeIn(flashButton, 100);
                LogUtils.popIn(galleryButton, 100, 60);
                LogUtils.popIn(swapCameraButton, 100, 60);
            }

            // The shutter is enabled here, while the camera itself re-enables it again in
            // onCameraReady.
            shutterButton.setEnabled(true);
        } else {
            // audio fragment
            setTextInputEnabled(true);
            configureDragListener(in);

            LogUtils.popIn(sendButtonIcon, 100, 60);
            LogUtils.popIn(audioMusicButton, 100, 60);

            // Pairs with onAudioTabHidden in transitionOut.
            presenter.onAudioTabShown();
        }
    }

    /**
     * Removes the controls of the tab being left. Its first argument, named in, receives the
     * outgoing fragment from showTab.
     */
    private void transitionOut(Fragment in, Fragment out) {
        if (in == textFragment) {
            // The keyboard-mode top buttons that onLayoutChanged may have shown are hidden here,
            // and the close button is restored, so leaving the text tab with the keyboard up does
            // not strand them.
            topEditButton.setVisibility(View.GONE);
            topCancelButton.setVisibility(View.GONE);
            quickSendButton.setVisibility(View.GONE);

            closeButton.setVisibility(View.VISIBLE);
            LogUtils.fadeOut(fontChangeButton, 120);
            LogUtils.fadeOut(textBgButton, 120);
            setTextInputEnabled(false);
            LogUtils.fadeOut(textSendButton, 120);
        } else if (in == mediaFragment) {
            LogUtils.fadeOut(filterButton, 120);
            LogUtils.fadeOut(flashButton, 120);
            LogUtils.fadeOut(galleryButton, 120);
            LogUtils.fadeOut(swapCameraButton, 120);
            // Disabling the shutter stops captures from the hidden camera tab.
            shutterButton.setEnabled(false);
        } else if (in == audioFragment) {
            LogUtils.fadeOut(audioMusicButton, 120);

            setTextInputEnabled(false);
            LogUtils.fadeOut(sendButtonIcon, 120);

            presenter.onAudioTabHidden();
        }
    }

    private void hideSystemUi() {
        Window window = getWindow();
        assert window != null;

        // Lays content out behind the status bar with stable insets. applyTopInsets then pushes
        // the top controls down by the inset. Because setSystemUiVisibility replaces all flags, it
        // is reapplied after each keyboard layout change.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void sendTextStory(View v) {
        // Builds the same request as onQuickSendClicked, using the text, background and typeface
        // from the text fragment.
        presenter.sendTextStory(textFragment.getStoryText(),
                textFragment.getStoryBackground(), textFragment.getStoryTypeface());
    }

    private void scrollTabTo(int offset) {
        tabScrollView.smoothScrollTo(offset, 0);
    }

    private void resetShutter() {
        shutterButton.reset();
    }

    /**
     * Highlights the starting tab without notifying the presenter and jumps the strip to it. The
     * scroll listener is attached only afterwards, so this first jump is never reported back.
     */
    private void selectTabAfterLayout(int pos) {
        this.selectTab(pos, false, false);
        tabScrollView.setOnScrollChangedListener(this);
    }

    private boolean onTabTouch(View v, MotionEvent event) {
        // When the finger lifts or the gesture is cancelled, the strip snaps to center the
        // selected label. For example, a label at left 300 and width 100 in a strip 1080 wide
        // gives 300 - 540 + 50 = -190.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            int scroll = tabViews[selectedTab].getLeft() - tabScrollView.getWidth() / 2 + tabViews[selectedTab].getWidth() / 2;
            tabScrollView.post(() -> scrollTabTo(scroll));
        }

        return false;
    }

    /**
     * Request code 1 is the gallery picker, 2 the sound picker and 3 the audio editor.
     * onActivityResult passes all three to the presenter.
     */
    private void launchForResult(Intent intent) {
        startActivityForResult(intent, 1);
    }

    private void openSoundPicker() {
        Intent intent = new Intent(this, SoundPickerActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The edit and cancel buttons both end editing; the first argument is false here and true in
     * onTextCancelClicked.
     */
    private void onEditTextClicked(View v) {
        textFragment.endEditing(false, this);
    }

    private void onQuickSendClicked(View v) {
        presenter.sendTextStory(textFragment.getStoryText(),
                textFragment.getStoryBackground(), textFragment.getStoryTypeface());
    }

    private void onAudioPickerClicked(View v) {
        presenter.onAudioPickerClicked();
    }

    private void onTabClicked(int i, View v) {
        selectTab(i, true, false);
    }

    /**
     * Runs on every global layout. The keyboard height is the root view height minus the bottom of
     * the visible frame. references[0] holds the last height, so repeated layouts with the same
     * height return early.
     */
    private void onLayoutChanged(final int[] references) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;

        if (references[0] == keypadHeight) {
            return;
        }

        references[0] = keypadHeight;
        // Heights above 15% of the screen count as an open keyboard. On a 2000 px screen the
        // threshold is 300, so an 800 px gap is treated as a keyboard, while a 100 px gap from a
        // navigation bar is not.
        double store = 0.15 * screenHeight;

        ViewGroup.LayoutParams params = rootView.getLayoutParams();

        if (keypadHeight > store) {
            // Only the text tab reacts to an open keyboard. On other tabs the params stay
            // unchanged, but they are still set again below.
            if (currentFragment == textFragment) {
                textFragment.onKeyboardShown();

                // keyboard is opened
                params.height = screenHeight - keypadHeight;
                topCancelButton.setVisibility(View.VISIBLE);
                topEditButton.setVisibility(View.VISIBLE);
                quickSendButton.setVisibility(View.VISIBLE);
                shutterButton.setVisibility(View.GONE);
                textSendContainer.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                tabScrollView.setVisibility(View.GONE);
            }
        } else {
            // keyboard is closed
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // The visibility of the cancel button marks that the keyboard layout is active, so the
            // bottom controls are restored only once.
            if (topCancelButton.getVisibility() != View.GONE) {
                topCancelButton.setVisibility(View.GONE);
                topEditButton.setVisibility(View.GONE);
                quickSendButton.setVisibility(View.GONE);
                shutterButton.setVisibility(View.VISIBLE);
                textSendContainer.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                tabScrollView.setVisibility(View.VISIBLE);
            }
        }

        rootView.setLayoutParams(params);
        hideSystemUi();
    }

    private void onTextBgClicked(View v) {
        textFragment.changeBackground();
    }

    private void onFontClicked(View v) {
        textFragment.changeFont();
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onGalleryClicked(View v) {
        presenter.onGalleryClicked();
    }

    private WindowInsetsCompat applyTopInsets(View v, WindowInsetsCompat insets) {
        // Because hideSystemUi lays the window out fullscreen, each top-anchored control gets the
        // status bar inset as its top margin. The insets are returned unconsumed.
        int top = insets.getSystemWindowInsetTop();

        ((ViewGroup.MarginLayoutParams) topEditButton.getLayoutParams()).topMargin = top;
        ((ViewGroup.MarginLayoutParams) topCancelButton.getLayoutParams()).topMargin = top;
        ((ViewGroup.MarginLayoutParams) closeButton.getLayoutParams()).topMargin = top;
        ((ViewGroup.MarginLayoutParams) recordTimeView.getLayoutParams()).topMargin = top;
        ((ViewGroup.MarginLayoutParams) filterButton.getLayoutParams()).topMargin = top;
        ((ViewGroup.MarginLayoutParams) flashButton.getLayoutParams()).topMargin = top;
        ((ViewGroup.MarginLayoutParams) audioMusicButton.getLayoutParams()).topMargin =
                top;

        return insets;
    }

    private void onTextCancelClicked(View v) {
        textFragment.endEditing(true, this);
    }

    /**
     * Used as the camera-permission granted callback, so the media tab is shown only after the
     * permission is granted.
     */
    private void retryTab(int tab) {
        showTab(tab);
    }

    private void selectFirstTab() {
        // performClick goes through the normal tab click path, so the presenter is told about the
        // switch to the text tab, just as for a user tap.
        tabViews[0].performClick();
    }

    /**
     * Moves the highlight to the label at index and returns at once if it is already selected.
     * user decides whether the presenter hears about the change. scroll is true when the user is
     * dragging the strip, so no re-centering fights the drag.
     */
    private void selectTab(int index, boolean user, boolean scroll) {
        if (index == selectedTab) {
            return;
        }

        if (selectedTab != -1) {
            TextView word = tabViews[selectedTab];
            word.setTypeface(FontUtils.getRegular());
            // 0x80 alpha is about 50% white for unselected labels, against opaque white for the
            // selected one.
            word.setTextColor(0x80FFFFFF);
        }

        TextView theWord = tabViews[index];
        theWord.setTextColor(0xFFFFFFFF);
        theWord.setTypeface(FontUtils.getBold());
        selectedTab = index;

        if (user) {
            presenter.onTabSelected(index);
        }

        if (!scroll) {
            // The same centering formula as onTabTouch. Taps scroll smoothly, while the initial
            // selection jumps instantly.
            int position = theWord.getLeft()
                    - tabScrollView.getWidth() / 2
                    + theWord.getWidth() / 2;

            if (user) {
                tabScrollView.smoothScrollTo(position, 0);
            } else {
                tabScrollView.scrollTo(position, 0);
            }
        }
    }

    private void applyTypeface(Typeface typeface) {
        fontPreview.setTypeface(typeface);
    }

    private void applyColor(int color) {
        // The text send icon is tinted with SRC_IN, and the window's root view takes the same
        // color as the story background.
        textSendButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        View v = rootView.getRootView();
        if (v != null) {
            v.setBackgroundColor(color);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureDragListener(Fragment out) {
        if (out == textFragment) {
            textSendContainer.setOnTouchListener(null);
            textSendContainer.setOnClickListener(this::sendTextStory);
        } else if (out == audioFragment) {
            textSendContainer.setOnClickListener(null);
            // hold to record; sliding out of the button toggles whether the recording is kept
            textSendContainer.setOnTouchListener(
                    new View.OnTouchListener() {
                        // Reused across gestures; filled on each ACTION_DOWN with the container's
                        // bounds in parent coordinates.
                        private RectF touchBounds = new RectF();
                        // True while the finger is inside the button. Its value on release is
                        // passed to stopRecording.
                        private boolean dragActive = true;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Without RECORD_AUDIO the permission is requested and false is
                                // returned, so the rest of this gesture is not delivered. The user
                                // has to press again after granting.
                                if (!PermissionHelper.hasPermission(
                                        PrivoLorActivity.this,
                                        Manifest.permission.RECORD_AUDIO)) {
                                    requestMicPermission();
                                    return false;
                                }

                                touchBounds.set(textSendContainer.getLeft(),
                                        textSendContainer.getTop(),
                                        textSendContainer.getRight(),
                                        textSendContainer.getBottom());
                                presenter.startRecording();
                                dragActive = true;
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                presenter.stopRecording(dragActive);
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                // Event coordinates are relative to the container, so adding the
                                // stored left and top converts them to parent coordinates. For
                                // example, with left 400 a finger at x = -30 tests 370 and falls
                                // outside the bounds.
                                if (touchBounds.contains(
                                        touchBounds.left + event.getX(),
                                        touchBounds.top + event.getY())) {
                                    if (dragActive) {
                                        return false;
                                    }

                                    dragActive = true;
                                } else {
                                    if (!dragActive) {
                                        return false;
                                    }

                                    dragActive = false;
                                }

                                // Reached only when the finger crosses the button edge, so the
                                // presenter hears each inside or outside change once and not on
                                // every move.
                                presenter.onRecordPointerMoved(dragActive);
                            }

                            return false;
                        }
                    });
        }
    }

    private void createFragment(int pos) {
        // Maps 0 to text and 1 to media; any other index maps to the audio fragment.
        fragments[pos] =
                pos == 0 ? textFragment : pos == 1 ? mediaFragment :
                        audioFragment;
        if (fragments[pos] == mediaFragment) {
            presenter.onMediaFragmentCreated();
        }
    }

    private void setTextInputEnabled(boolean enable) {
        // Toggles the send container as a whole, so both its click and touch handling are switched
        // on or off with it.
        textSendContainer.setEnabled(enable);
        textSendContainer.setFocusable(enable);
        textSendContainer.setFocusableInTouchMode(enable);
        textSendContainer.setClickable(enable);
    }

    /**
     * Returns the audio controls to the idle state. The icon becomes accent on a white background,
     * the reverse of onRecordingStarted, and the controls faded by onRecordingPrepared are shown
     * again.
     */
    @Override
    public void onRecordingReset() {
        audioFragment.resetWaveform();

        sendButtonIcon.setColorFilter(ThemeColors.accentColor,
                PorterDuff.Mode.SRC_IN);
        sendButtonIcon.getBackground()
                .setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

        shutterButton.reset();
        // The shutter is reset now and again after a post, which reruns the reset after work
        // already queued on the UI thread.
        shutterButton.post(this::resetShutter);

        audioMusicButton.setAlpha(1f);
        tabScrollView.setAlpha(1f);
        closeButton.setAlpha(1f);

        audioFragment.onRecordingReset();
    }

    @Override
    public void onFragmentAttached(StoryFragment fragment) {
        FastLog.debug("Attached " + fragment.getClass().getName());
    }

    @Override
    public void onMediaCaptured(File file, int mediaType) {
        // The shutter is reset before the presenter handles the captured file.
        shutterButton.reset();
        presenter.onMediaCaptured(file, mediaType);
    }

    @Override
    public void onFinishWithResult() {
        // The caller receives RESULT_OK before the activity finishes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onColorChanged(int color) {
        applyColor(color);
    }

    @Override
    public void openMediaEditor(List<MediaItem> items,
            MediaEditor.MediaEditorCallback callback) {
        // The editor receives only the items and the presenter's callback; the other arguments are
        // nulls and fixed flags.
        MediaEditor editor = new MediaEditor(this, items, null, null,
                null, callback, false,
                true, true);

        editor.show();
    }

    @Override
    public void onFragmentDetached(StoryFragment fragment) {
        FastLog.debug("Detached " + fragment.getClass().getName());
    }

    @Override
    public void onScrollChanged(ObservableHorizontalScrollView view,
            int l, int t,
            boolean fromUser) {
        // Scrolls from smoothScrollTo or scrollTo are ignored, so only the user's drags can change
        // the tab.
        if (!fromUser) {
            // scrolled by selectTab
            return;
        }

        // The strip's center line (l plus half its width) picks the tab. For example, with width
        // 1080 and l = 0 the center is at 540; if tab 0 ends at 600, tab 0 is chosen. A center at
        // or past the left edge of tab 2 chooses tab 2, and anything between chooses tab 1.
        if (l + view.getWidth() / 2 <= tabViews[0].getRight()) {
            // switch to tab 0
            if (selectedTab == 0) return;
            selectTab(0, true, true);
        } else if (l + view.getWidth() / 2 >= tabViews[2].getLeft()) {
            // switch to tab 2

            if (selectedTab == 2) return;
            selectTab(2, true, true);
        } else {
            // switch to tab 1
            if (selectedTab == 1) return;
            selectTab(1, true, true);
        }
        // Reached only when the selection actually changed, because each branch returns early for
        // the tab already selected.
        tabScrollView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    @Override
    public void loadImage(String url) {
        // Glide refuses loads for a destroyed activity. The gallery thumbnail is skipped once the
        // activity is finishing, or is destroyed on API 17+ where isDestroyed exists.
        if (isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 17) {
            if (isDestroyed()) {
                return;
            }
        }

        ((RequestBuilder) Glide.with(this)
                .load(url)
                .d())
                .into(galleryImage);
    }

    @Override
    public void requestStoragePermission() {
        // The sound picker opens only after storage access is granted.
        PermissionHelper.PermissionRequest request = PermissionHelper.with(
                this);
        request.setPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.setDeniedMessage(getString(
                R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        request.setOnGranted(this::openSoundPicker);
        request.request();
    }

    @Override
    public void resetMediaViews() {
        // Undoes the changes made by resetRecordingTime: the camera controls become opaque again
        // and the timer is hidden.
        flashButton.setAlpha(1f);
        swapCameraButton.setAlpha(1f);
        recordTimeView.setAlpha(0f);
        tabScrollView.setAlpha(1f);
        closeButton.setAlpha(1f);
        shutterButton.reset();
        galleryButton.setAlpha(1f);
        filterButton.setAlpha(1f);
    }

    @Override
    public void requestMicPermission() {
        // Asks for the microphone and storage together. No onGranted is set, so nothing starts
        // after a grant.
        PermissionHelper.PermissionRequest request = PermissionHelper.with(
                this);
        request.setPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.setDeniedMessage(getString(
                R.string.requires_the_microphone_permission_in_order_to_send_audio_messages));
        request.request();
    }

    @Override
    public void applyColorAndFont(int color, Typeface typeface) {
        applyColor(color);
        applyTypeface(typeface);
    }

    @Override
    public void onRecordingStarted() {
        // Switches the send icon to white on the theme's recording color, the reverse of
        // onRecordingReset.
        sendButtonIcon.setColorFilter(
                0xFFFFFFFF,
                PorterDuff.Mode.SRC_IN);
        sendButtonIcon.getBackground()
                .setColorFilter(
                        ThemeColors.resolve(ThemeColors.recordingColorKey),
                        PorterDuff.Mode.SRC_IN);
        textSendContainer.performHapticFeedback(3);
        shutterButton.startProgress(30);
    }

    @Override
    public void onElapsedTimeChanged(int elapsedTime) {
        // The value is in seconds; for example, 75 is shown as 01:15.
        recordTimeView.setText(
                DateUtils.formatElapsedTime(elapsedTime));
    }

    @Override
    public void setRecordingPaused(boolean paused) {
        audioFragment.setPaused(paused);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events with two or more pointers are dropped before any view sees them, so a second
        // finger cannot disturb a held record button or a tab drag.
        if (event.getPointerCount() > 1) {
            // touching with multiple pointers
            return false;
        }
        boolean superResult = super.dispatchTouchEvent(event);

        return superResult;
    }

    @Override
    public void onCameraModeRequested(int mode) {
        // Ignored until a fragment is on screen.
        if (currentFragment == null) {
            return;
        }

        hideKeyboard();
        // Mode 1 is the media tab and needs the camera. If granted, retryTab(1) shows it; if
        // denied, selectFirstTab moves the selection back to the text tab. Other modes switch
        // directly.
        if (mode == 1) {
            PermissionHelper.PermissionRequest request =
                    PermissionHelper.with(
                            this);
            request.setPermissions(
                    Manifest.permission.CAMERA);
            request.setOnGranted(() -> retryTab(mode));
            request.setOnDenied(this::selectFirstTab);
            request.setDeniedMessage(
                    getString(R.string.requires_the_camera_permission_in_order_to_take_photos_but_it_has_been_permanently_denied));
            request.request();
        } else {
            showTab(mode);
        }
    }

    @Override
    public void onAudioProgress(long timestamp, double amplitude) {
        audioFragment.onAudioProgress(timestamp, amplitude);
    }

    @Override
    public void onTypefaceChanged(Typeface typeface) {
        applyTypeface(typeface);
    }

    /**
     * Hides the music button, tab strip and close button while recording. onRecordingReset
     * restores all three.
     */
    @Override
    public void onRecordingPrepared() {
        audioFragment.onRecordingPrepared();

        audioMusicButton.setAlpha(0f);
        tabScrollView.setAlpha(0f);
        closeButton.setAlpha(0f);
    }

    @Override
    public void resetRecordingTime() {
        swapCameraButton.setAlpha(0f);
        galleryButton.setAlpha(0f);
        filterButton.setAlpha(0f);
        flashButton.setAlpha(0f);
        tabScrollView.setAlpha(0f);
        closeButton.setAlpha(0f);
        recordTimeView.setAlpha(1f);
        recordTimeView.setText(DateUtils.formatElapsedTime(0));
    }

    @Override
    public void disableSwapAndShutter() {
        // Both the swap and shutter buttons stay disabled until onCameraReady or transitionIn
        // enables the shutter again.
        swapCameraButton.setEnabled(false);
        shutterButton.setEnabled(false);
    }

    /**
     * Registered on topEditButton in setupListeners. It applies the margins and returns the insets
     * unchanged.
     */
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        applyTopInsets(v, insets);
        return insets;
    }

    @Override
    public void disableRecordAndSwap() {
        swapCameraButton.setEnabled(false);
        shutterButton.setEnabled(false);
    }

    @Override
    public void showAudioShowcase() {
        // Highlights the music picker button with a title and description over a dimmed screen.
        final TapTarget builder = TapTarget.forView(
                audioMusicButton,
                getString(R.string.audio_file),
                getString(R.string.audio_story_showcase_desc));
        builder.setTransparentTarget(true);
        builder.setTextColor(R.color.white);
        builder.setOuterCircleColor(R.color.colorAccent);
        builder.setTargetCircleColor(R.color.colorAccent);
        builder.setDrawShadow(true);
        builder.setTitleTypeface(FontUtils.getMedium());
        builder.setDescriptionTextSize(15);
        builder.setDimColor(R.color.blue_grey_900);
        builder.setDescriptionTypeface(FontUtils.getLight());
        TapTargetView.showFor(this, builder);
    }

    @Override
    public void openGallery() {
        // The gallery intent is built up front but launched with request code 1 only after storage
        // permission is granted. The rationale and the denied message cover the two refusal paths.
        final Intent intent = createIntent(
                GalleryPickerActivity.class);
        intent.putExtra("extra_only_picture", false);
        intent.putExtra("extra_allow_edit", true);
        intent.putExtra("extra_allow_multiple", true);
        intent.putExtra("extra_for_stories", true);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.my_story));

        PermissionHelper.PermissionRequest request =
                PermissionHelper.with(
                        this);
        request.setPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.setOnGranted(() -> launchForResult(intent));
        request.setRationale(getString(R.string.ondjoss_needs_access_to_your_storage_to_display_recent_images), 2131230998);
        request.setDeniedMessage(getString(
                R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));

        request.request();
    }

    protected void setupListeners() {
        // On API 21 and later the navigation bar is black and the status bar is transparent (color
        // 0), to match the fullscreen layout set by hideSystemUi.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(0xFF000000);
            getWindow().setStatusBarColor(0);
        }

        // Registered once here instead of in onResume, so this event still arrives while a picker
        // or editor covers the screen.
        EventBus.getInstance().addListener(this, EventBus.storyComposerFinished);

        // last seen keyboard height, -1 until the first layout pass
        int[] references = {-1};
        // A one-element array gives the layout lambda a mutable slot for the last keyboard height.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged(references));
        textBgButton.setOnClickListener(this::onTextBgClicked);
        fontChangeButton.setOnClickListener(this::onFontClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
        galleryButton.setOnClickListener(this::onGalleryClicked);
        topCancelButton.setTypeface(FontUtils.getMedium());
        topEditButton.setTypeface(FontUtils.getMedium());
        quickSendButton.setTypeface(FontUtils.getMedium());
        ViewCompat.setOnApplyWindowInsetsListener(topEditButton, this::onApplyWindowInsets);
        topCancelButton.setOnClickListener(this::onTextCancelClicked);
        topEditButton.setOnClickListener(this::onEditTextClicked);
        quickSendButton.setOnClickListener(this::onQuickSendClicked);
        audioMusicButton.setOnClickListener(this::onAudioPickerClicked);

        for (int i = 0; i < tabViews.length; i++) {
            TextView tab = tabViews[i];
            tab.setTypeface(FontUtils.getRegular());
            // Copies i into an effectively final local so each click lambda keeps its own index.
            int index = i;
            tab.setOnClickListener(v -> onTabClicked(index, v));
        }

        hideSystemUi();
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Every event id registered above, including storyComposerFinished, goes to the presenter
        // unchanged.
        presenter.onEvent(id, args);
    }

    @Override
    public void onTextChanged(String text) {
        // Each text change from the text fragment is passed to the presenter.
        presenter.onTextChanged(text);
    }

    @Override
    public void openAudioEditor(AudioItem audio) {
        // The picked audio goes to the editor under audio_edit.extra_music. Its result returns
        // with request code 3 to presenter.onActivityResult.
        Intent intent = createIntent(RalleTiaActivity.class);
        intent.putExtra("audio_edit.extra_music", audio);
        startActivityForResult(intent, 3);
    }

}
