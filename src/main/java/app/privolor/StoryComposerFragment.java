/*
 * Hosts a three-mode story composer (text, camera, audio) in one child-fragment container,
 * switched by a horizontally scrolling strip of tab labels that snaps to the label nearest its
 * centre. An AudioComposerPresenter gets every event-bus event, activity result and send, record
 * or pick action, and calls back through the AudioComposerView methods to show pickers, switch
 * tabs and drive the recording and camera controls. Shared state is currentFragment, selectedTab
 * and the tabFragments slots. Identity checks against the three fixed fragment fields decide which
 * overlay buttons are shown or enabled. The presenter is built in onCreate before onViewCreated
 * uses it, and the strip's scroll listener is attached only after the initial tab has been
 * scrolled into place.
 */
package app.privolor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.camera.CameraView;
import com.cyvevo.ondjoss.components.camera.QuickAttachmentDrawer;
import com.cyvevo.ondjoss.components.ttv.TapTarget;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.widget.ObservableHorizontalScrollView;
import com.cyvevo.ondjoss.widget.ShutterButton;

import audiopicker.AudioPickerFragment;

import app.ralletia.AudioTrimFragment;

import app.permission.RuntimePermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.chat.MediaViewer;
import app.chat.ListCallback;

import story.RecordingTimerFragment;
import story.StoryCameraFragment;
import story.TextStoryFragment;

import media.AudioItem;
import media.MediaItem;

import app.base.BaseFragment;
import app.base.Navigator;

import app.base2.ToolbarFragment;

import app.dorbenix.MediaPickerFragment;

import app.util.Fonts;
import app.util.ThemeColors;
import app.util.ViewAnimations;

/**
 * Acts as the presenter's view and also listens for event-bus events, text-style changes, camera
 * callbacks and strip scrolling, so most public methods are callbacks rather than entry points.
 */
public class StoryComposerFragment extends ToolbarFragment
        implements AudioComposerView,
        EventBus.EventListener,
        TextStoryFragment.TextStyleListener,
        StoryCameraFragment.StoryListener,
        ObservableHorizontalScrollView.ScrollListener
{
    /**
     * Tab indices match the positions in snapTabViews and tabFragments, and they are the values
     * stored in selectedTab.
     */
    private static final int TAB_TEXT = 0;
    private static final int TAB_CAMERA = 1;
    private static final int TAB_AUDIO = 2;

    /**
     * The three fragments are created with this instance and never replaced. Every "==
     * textFragment"-style check in this class relies on that identity.
     */
    private final TextStoryFragment textFragment = new TextStoryFragment();
    private final StoryCameraFragment cameraFragment = new StoryCameraFragment();
    private final RecordingTimerFragment audioFragment = new RecordingTimerFragment();

    /**
     * Slots are filled lazily by ensureTabFragment. In showTab, a null slot means the fragment has
     * not yet been added to the child fragment manager, so it is added instead of shown.
     */
    private final BaseFragment[] tabFragments = new BaseFragment[]{null, null, null};

    private  View layoutView;
    /**
     * Null until onViewCreated commits the first tab; setTab ignores requests while it is null.
     */
    private Fragment currentFragment;
    /**
     * -1 means no label is highlighted yet, so selectSnapTab skips restyling a previous label.
     */
    private int selectedTab = -1;
    private Button cancelTopButton;
    private ObservableHorizontalScrollView scrollView;
    private Button editTopButton;
    private Button quickSendButton;
    private ImageButton closeButton;
    private ImageView galleryImage;
    private FrameLayout galleryButton;
    private ImageButton filterButton;
    private TextView recordTimeView;
    private TextView[] snapTabViews;
    private ImageButton flashButton;
    private ImageButton audioMusicButton;
    private ShutterButton shutterButton;

    private FrameLayout fontChangeButton;
    private ImageButton swapCameraButton;
    private FrameLayout textBgButton;
    private FrameLayout textSendContainer;
    private ImageButton textSendIcon;
    private ImageButton textSendIconSecondary;

    private TextView fontLabel;
    private AudioComposerPresenter<AudioComposerView> presenter;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here rather than in onViewCreated because view setup immediately calls
        // setMusicTrack, refreshGallery and showStoryAudioShowcase on it.
        this.presenter = new AudioComposerPresenter<>(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root is kept so setAccentColor can later reach its root view and recolour the
        // background.
        return this.layoutView = inflater.inflate(R.layout.activity_story_add, container, false);
    }

    @Override
    public void onDestroy()
    {
        // Added in onViewCreated and removed only here, so action-ready events keep arriving while
        // paused, unlike the listeners swapped in onResume and onPause.
        EventBus.getInstance().removeListener(this, EventBus.EVENT_ACTION_READY);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        scrollView = view.findViewById(R.id.horizontal_scroll_view);
        cancelTopButton = view.findViewById(R.id.text_top_cancel_btn);
        editTopButton = view.findViewById(R.id.text_top_edit_btn);
        quickSendButton = view.findViewById(R.id.text_quick_send_btn);
        closeButton = view.findViewById(R.id.close_button);
        galleryButton = view.findViewById(R.id.gallery_button);
        // The layout must keep the preview ImageView as the gallery button's first child;
        // showPreview loads thumbnails into it.
        galleryImage = (ImageView) galleryButton.getChildAt(0);
        recordTimeView = view.findViewById(R.id.record_time_tv);
        filterButton = view.findViewById(R.id.filter_button);
        flashButton = view.findViewById(R.id.flash_button);
        audioMusicButton = view.findViewById(R.id.audio_music_picker_button);
        shutterButton = view.findViewById(R.id.shutter_button);
        swapCameraButton = view.findViewById(R.id.swap_camera_button);
        fontChangeButton = view.findViewById(R.id.font_change_btn);
        // The font button's first child is the label whose typeface onFontChanged and onStyleReady
        // update.
        fontLabel = (TextView) fontChangeButton.getChildAt(0);
        textBgButton = view.findViewById(R.id.text_bg_change_button);
        textSendContainer = view.findViewById(R.id.text_fragment_send_btn);
        // Child 0 is the text-tab send icon and child 1 the audio-tab record icon. Both sit in one
        // container whose listeners updateTouchListener swaps.
        textSendIcon = (ImageButton) textSendContainer.getChildAt(0);
        textSendIconSecondary = (ImageButton) textSendContainer.getChildAt(1);
        // Order must match TAB_TEXT, TAB_CAMERA and TAB_AUDIO, because onScrolled, selectSnapTab
        // and onScrollTouch index this array by tab number.
        snapTabViews = new TextView[]{scrollView.findViewById(R.id.text_snap_btn),
                scrollView.findViewById(R.id.media_snap_btn),
                scrollView.findViewById(R.id.audio_snap_btn)};
        super.onViewCreated(view, savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            applyNavigationBarColor(Color.BLACK);
            applyStatusBarColor(0);
        }
        EventBus.getInstance().addListener(this, EventBus.EVENT_ACTION_READY);
        // A one-element array lets the layout lambda remember the last keyboard height between
        // passes. Starting at -1 guarantees the first pass differs and applies the layout height.
        final int[] lastHeight = new int[]{-1};
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged(view, lastHeight));

        textBgButton.setOnClickListener(v -> onTextBgClick(v));

        fontChangeButton.setOnClickListener(v -> onFontClick(v));

        closeButton.setOnClickListener(v -> onCloseClick(v));

        galleryButton.setOnClickListener(v -> onGalleryClick(v));

        cancelTopButton.setTypeface(Fonts.getMedium());

        editTopButton.setTypeface(Fonts.getMedium());

        quickSendButton.setTypeface(Fonts.getMedium());

        // Top controls get the status-bar inset as a top margin, and the tab strip gets the
        // navigation-bar inset as a bottom margin.
        ViewCompat.setOnApplyWindowInsetsListener(editTopButton,
                (v, insets) -> applyTopInsets(v, insets));
        ViewCompat.setOnApplyWindowInsetsListener(scrollView,
                (v, insets) -> applyBottomInsets(v, insets));
        cancelTopButton.setOnClickListener(v -> onCancelClick(v));
        editTopButton.setOnClickListener(v -> onEditClick(v));
        quickSendButton.setOnClickListener(v -> onQuickSendClick(v));
        audioMusicButton.setOnClickListener(v -> onAudioMusicClick(v));
        for (int i = 0; i < snapTabViews.length; i++)
        {
            TextView tabView = snapTabViews[i];
            tabView.setTypeface(Fonts.getRegular());
            final int index = i;
            tabView.setOnClickListener(v -> onSnapTabClick(index, v));
        }
        // Initial tab setup runs only without saved state or before this instance has committed a
        // tab fragment. The strip's touch listener and, through the posted scroll, its scroll
        // listener are wired only inside this branch.
        if (savedInstanceState == null || currentFragment == null)
        {
            // With no tab argument, the composer opens on the camera tab (index 1). Arguments are
            // assumed to be present.
            int tab = getArguments().getInt("story_add_activity.extra_tab", 1);
            if (tabFragments[tab] == null)
            {
                ensureTabFragment(tab);
            }
            if (tab == 0)
            {
                // When both extras are present, compose_text_data wins over Intent.EXTRA_TEXT.
                if (getArguments().containsKey("compose_text_data") || getArguments().containsKey(Intent.EXTRA_TEXT))
                {
                    String text = getArguments().containsKey("compose_text_data") ?
                            getArguments().getString("compose_text_data") :
                            getArguments().getString(Intent.EXTRA_TEXT);
                    textFragment.setStoryText(text);
                }
            } else if (tab == 2)
            {
                if (getArguments().containsKey("story_add_activity.extra_audio"))
                {
                    // A preselected music track is handed to the presenter. The original flag
                    // defaults to true when absent.
                    presenter.setMusicTrack(getArguments().getParcelable("story_add_activity.extra_audio"),
                            getArguments().getBoolean("story_add_activity.extra_is_original", true));
                }
            } else if (tab == 1)
            {
                // Media shared into the composer is sent straight through the presenter when the
                // camera tab opens.
                loadSharedMedia();
            }
            // The first tab uses replace. Later switches in showTab use hide and show, so
            // fragments added after this stay attached while hidden.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment = tabFragments[tab]).commit();
            // Sets the controls each starting tab needs. Controls belonging to the other tabs keep
            // their layout defaults until animateTabIn fades them in.
            if (currentFragment == textFragment)
            {
                shutterButton.setEnabled(false);
                fontChangeButton.setVisibility(View.VISIBLE);
                textBgButton.setVisibility(View.VISIBLE);
                textSendContainer.setVisibility(View.VISIBLE);
                textSendIcon.setVisibility(View.VISIBLE);
            } else if (currentFragment == cameraFragment)
            {
                shutterButton.setEnabled(true);
                galleryButton.setVisibility(View.VISIBLE);
                swapCameraButton.setVisibility(View.VISIBLE);
                // The camera tab shows the send container but disables it, so the container stays
                // visible yet ignores presses.
                textSendContainer.setVisibility(View.VISIBLE);
                setSendEnabled(false);
                flashButton.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                presenter.refreshGallery();
            } else if (currentFragment == audioFragment)
            {
                audioMusicButton.setVisibility(View.VISIBLE);
                shutterButton.setEnabled(false);
                textSendContainer.setVisibility(View.VISIBLE);
                // The audio tab enables the container and shows the secondary icon, which acts as
                // the hold-to-record button once updateTouchListener installs the recording touch
                // handler.
                setSendEnabled(true);
                textSendIconSecondary.setVisibility(View.VISIBLE);
                presenter.showStoryAudioShowcase();
            }
            // Installs the click or hold-to-record handler for the starting tab. The camera tab
            // gets neither.
            updateTouchListener(currentFragment);
            // Posted so the labels have been laid out and have real positions and widths before
            // the strip is scrolled to centre the starting tab.
            scrollView.post(() -> scrollToInitialTab(tab));
            // Snaps the strip to the selected label when a drag ends.
            scrollView.setOnTouchListener((v, event) -> onScrollTouch(v, event));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors onResume, so media, audio, camera and permission events reach the presenter only
        // while this fragment is resumed.
        EventBus.getInstance().removeListener(this, EventBus.EVENT_MEDIA_PICKED);
        EventBus.getInstance().removeListener(this, EventBus.EVENT_MEDIA_SELECTED);
        EventBus.getInstance().removeListener(this, EventBus.EVENT_AUDIO_PICKED);
        EventBus.getInstance().removeListener(this, EventBus.EVENT_CAMERA_STATE);
        EventBus.getInstance().removeListener(this, EventBus.EVENT_PERMISSION_CHANGED);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.getInstance().addListener(this, EventBus.EVENT_MEDIA_PICKED);
        EventBus.getInstance().addListener(this, EventBus.EVENT_MEDIA_SELECTED);
        EventBus.getInstance().addListener(this, EventBus.EVENT_AUDIO_PICKED);
        EventBus.getInstance().addListener(this, EventBus.EVENT_CAMERA_STATE);
        EventBus.getInstance().addListener(this, EventBus.EVENT_PERMISSION_CHANGED);
    }

    @Override
    public void onEvent(int type, Object... args)
    {
        // Every subscribed event type goes to the presenter unchanged, and the presenter decides
        // what each type and its arguments mean.
        this.presenter.onAudioEvent(type, args);
    }

    @Override
    public void onFontChanged(Typeface font)
    {
        setFontTypeface(font);
    }

    @Override
    public void onStyleReady(int color, Typeface font)
    {
        // A ready style sets both the accent colour and the font label at once.
        setAccentColor(color);
        setFontTypeface(font);
    }

    @Override
    public void onPermissionDenied()
    {
        // Called from the record button's touch handler when RECORD_AUDIO is missing. It asks for
        // microphone and storage together, with a settings message for when the request cannot be
        // shown.
        RuntimePermissions.withFragment(this).setPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}).setSettingsMessage(getString(R.string.requires_the_microphone_permission_in_order_to_send_audio_messages))
                .start();
    }

    @Override
    public void showStoryAudioPickerShowcase()
    {
        // Highlights the music picker button with a title and description; the presenter decides
        // when this showcase appears.
        TapTargetView.showFor(requireActivity(),
                TapTarget.forView(audioMusicButton, getString(R.string.audio_file),
                        getString(R.string.audio_story_showcase_desc)).transparentTarget(true).outerCircleColor(R.color.white)
                        .targetCircleColor(R.color.colorAccent).titleTextColor(R.color.colorAccent).drawShadow(true)
                        .titleTypeface(Fonts.getMedium()).titleTextSize(15).descriptionTextColor(R.color.blue_grey_900)
                        .descriptionTypeface(Fonts.getBody()));
    }

    @Override
    public void onActionReady()
    {
        // The keyboard is raised only when the text tab is the one showing.
        if (currentFragment == textFragment)
        {
            textFragment.showKeyboard();
        }
    }

    /**
     * Scroll changes with the scrolled flag false are ignored.
     */
    @Override
    public void onScrolled(ObservableHorizontalScrollView scrollView, int l, int oldl, boolean scrolled)
    {
        if (!scrolled)
        {
            return;
        }
        // Picks a tab from where the strip's visible centre lands. At or left of the text label's
        // right edge selects text, at or right of the audio label's left edge selects audio,
        // anything between selects camera. Example: width 1000 and l 0 give centre 500; if the
        // text label ends at 520, text is chosen.
        int center = l + scrollView.getWidth() / 2;
        if (center <= snapTabViews[TAB_TEXT].getRight())
        {
            if (selectedTab == TAB_TEXT)
            {
                return;
            }
            // fromScroll is true so selectSnapTab does not scroll the strip again while the user
            // is dragging it.
            selectSnapTab(TAB_TEXT, true, true);
        } else if (center >= snapTabViews[TAB_AUDIO].getLeft())
        {
            if (selectedTab == TAB_AUDIO)
            {
                return;
            }
            selectSnapTab(TAB_AUDIO, true, true);
        } else
        {
            if (selectedTab == TAB_CAMERA)
            {
                return;
            }
            selectSnapTab(TAB_CAMERA, true, true);
        }
        // Reached only when the selected tab actually changed, so the haptic tick fires once per
        // crossing and not on every scroll step.
        this.scrollView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    @Override
    public void showMediaSelection(ArrayList<MediaItem> items, ListCallback callback)
    {
        // Any open viewer is hidden first, then the shared viewer is attached to this context and
        // opened on a copy of the list at index 0.
        if (MediaViewer.isInstanceCreated())
        {
            MediaViewer.getInstance().hide(false, false);
        }
        MediaViewer.getInstance().attachActivity(requireContext());
        MediaViewer.getInstance().openAt(new ArrayList<>(items), 0, 0L, callback,
                getString(R.string.my_story));
    }

    @Override
    public void onVideoPaused()
    {
        // While video recording is paused, the camera cannot be swapped and the shutter is
        // inactive.
        swapCameraButton.setEnabled(false);
        shutterButton.setEnabled(false);
    }

    @Override
    public void onVideoTaken(File videoFile, int durationMs)
    {
        // The shutter is reset before the video goes to the presenter, so the button leaves its
        // recording state whatever the send does.
        shutterButton.reset();
        presenter.sendVideo(videoFile, durationMs);
    }

    @Override
    public boolean isSearchEnabled()
    {
        return false;
    }

    @Override
    public void showPreview(String previewPath)
    {
        // Loads the latest gallery thumbnail, centre-cropped, into the gallery button's image.
        Glide.with(this).load(previewPath).centerCrop().into(galleryImage);
    }

    @Override
    public void onPhotoTaken(String photoPath)
    {
        presenter.sendImage(photoPath);
    }

    @Override
    public void onCameraClose()
    {
        swapCameraButton.setEnabled(false);
        shutterButton.setEnabled(false);
    }

    @Override
    public boolean useMenuNavigationIcon()
    {
        return false;
    }


    /**
     * Maps an index to its fixed fragment; any value other than 0 or 1 yields the audio fragment.
     * Filling the camera slot also asks the presenter to refresh the gallery thumbnail.
     */
    private void ensureTabFragment(int tab)
    {
        tabFragments[tab] = tab == TAB_TEXT ? textFragment :
                tab == TAB_CAMERA ? cameraFragment : audioFragment;
        if (tabFragments[tab] == cameraFragment)
        {
            presenter.refreshGallery();
        }
    }

    private void onTextBgClick(View v)
    {
        // Cycles the text story's background colour; the resulting colour comes back through
        // onColorChanged or onStyleReady.
        textFragment.nextColor();
    }

    private void onFontClick(View v)
    {
        // Cycles the text story's font; the new typeface comes back through onFontChanged.
        textFragment.nextFont();
    }

    private void onCloseClick(View v)
    {
        // The close button does not leave the screen itself; it calls the base class refresh.
        refresh();
    }

    private void onGalleryClick(View v)
    {
        presenter.openMediaPicker();
    }

    /**
     * Applies the same status-bar inset as top margin to every top-aligned control and returns the
     * insets as received.
     */
    private WindowInsetsCompat applyTopInsets(View v, WindowInsetsCompat insets)
    {
        ((ViewGroup.MarginLayoutParams) editTopButton.getLayoutParams()).topMargin = insets.getSystemWindowInsetTop();
        ((ViewGroup.MarginLayoutParams) cancelTopButton.getLayoutParams()).topMargin =
                insets.getSystemWindowInsetTop();
        ((ViewGroup.MarginLayoutParams) closeButton.getLayoutParams()).topMargin = insets.getSystemWindowInsetTop();
        ((ViewGroup.MarginLayoutParams) recordTimeView.getLayoutParams()).topMargin = insets.getSystemWindowInsetTop();
        ((ViewGroup.MarginLayoutParams) filterButton.getLayoutParams()).topMargin =
                insets.getSystemWindowInsetTop();
        ((ViewGroup.MarginLayoutParams) flashButton.getLayoutParams()).topMargin =
                insets.getSystemWindowInsetTop();
        ((ViewGroup.MarginLayoutParams) audioMusicButton.getLayoutParams()).topMargin =
                insets.getSystemWindowInsetTop();
        return insets;
    }

    /**
     * Lifts the tab strip above the navigation bar by its bottom inset.
     */
    private WindowInsetsCompat applyBottomInsets(View v, WindowInsetsCompat insets)
    {
        ((ViewGroup.MarginLayoutParams) scrollView.getLayoutParams()).
                bottomMargin = insets.getSystemWindowInsetBottom();
        return insets;
    }

    /**
     * Cancel and edit both close the text editor and differ only in the flag passed: true for
     * cancel, false for edit.
     */
    private void onCancelClick(View v)
    {
        textFragment.onEditorClosed(true, requireActivity());
    }

    private void onEditClick(View v)
    {
        textFragment.onEditorClosed(false, requireActivity());
    }

    /**
     * Quick send, shown only while the keyboard is up in the text tab, sends the same text, font
     * index and colour as the regular send icon.
     */
    private void onQuickSendClick(View v)
    {
        presenter.sendMessage(textFragment.getStoryText(), textFragment.getFontIndex(), textFragment.getColor());

    }



    /**
     * Sends shared media only when paths are present and non-empty and both flag arrays match the
     * path count. Example: 2 paths with shouldCopy of length 2 but isVideo of length 1 send
     * nothing. Original paths and compose text may be null.
     */
    private void loadSharedMedia()
    {
        if (!getArguments().containsKey("share_media_path")) return;
        ArrayList<String> paths = getArguments().getStringArrayList("share_media_path");
        ArrayList<String> originalPaths = getArguments().getStringArrayList("share_media_original_path");
        if (paths == null || paths.isEmpty())
        {
            return;
        }
        boolean[] shouldCopy = getArguments().getBooleanArray("share_media_should_copy");
        boolean[] isVideo = getArguments().getBooleanArray("share_media_is_video");
        String composeText = getArguments().getString("compose_text_data");
        if (shouldCopy != null && isVideo != null && shouldCopy.length == paths.size() && isVideo.length == paths.size())
        {
            presenter.sendSelectedMedia(paths, shouldCopy, isVideo, composeText, originalPaths);
        }
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle bundle)
    {
        super.onDataReceived(requestCode, success, bundle);
        // Results from the pickers opened with request codes 1 (media), 2 (audio) and 3 (trim) are
        // forwarded to the presenter after base handling.
        this.presenter.onActivityResult(requestCode, success, bundle);
    }

    /**
     * Text tab: the send container sends on click. Audio tab: the click listener is cleared and a
     * press-and-hold recorder is installed. Other tabs leave the listeners as they were.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updateTouchListener(Fragment fragment)
    {
        if (fragment == textFragment)
        {
            textSendContainer.setOnTouchListener(null);
            textSendContainer.setOnClickListener(this::onTextSendClick);
        } else if (fragment == audioFragment)
        {
            textSendContainer.setOnClickListener(null);
            textSendContainer.setOnTouchListener(new View.OnTouchListener()
            {
                // bounds holds the button's rectangle in its parent's coordinates, captured at
                // press time. inside tracks whether the finger is still over the button.
                private RectF bounds = new RectF();
                private boolean inside = true;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returning true on ACTION_DOWN keeps the rest of the gesture coming here.
                    // Without the microphone permission the press asks for it and returns false,
                    // so no further events of that gesture arrive.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if (RuntimePermissions.hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO))
                        {
                            bounds.set(textSendContainer.getLeft(), textSendContainer.getTop(),
                                    textSendContainer.getRight(), textSendContainer.getBottom());
                            presenter.start();
                            return inside = true;
                        }
                        onPermissionDenied();
                        return false;
                    } else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // On release the presenter learns whether the finger ended over the
                        // button.
                        presenter.finishRecording(inside);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        // A gesture taken over by the system ends as a release outside the button.
                        presenter.finishRecording(false);
                        return true;
                    } else if (event.getAction() != MotionEvent.ACTION_MOVE)
                    {
                        return false;
                    } else
                    {
                        // Event coordinates are relative to the button, so adding bounds.left and
                        // bounds.top puts them in the same parent coordinates as bounds. Example:
                        // bounds (100, 900, 200, 1000) and a move to (-20, 50) give (80, 950),
                        // which is outside.
                        if (bounds.contains(bounds.left + event.getX(), bounds.top + event.getY()))
                        {
                            if (inside)
                            {
                                return false;
                            }
                            inside = true;
                        } else if (inside)
                        {
                            inside = false;
                        } else
                        {
                            return false;
                        }
                        // Reached only when inside flips, so the presenter hears each crossing of
                        // the edge once, not every move.
                        presenter.onTouchInsideChanged(inside);
                        return false;
                    }
                }
            });
        }
    }

    private void onTextSendClick(View v)
    {
        presenter.sendMessage(textFragment.getStoryText(), textFragment.getFontIndex(), textFragment.getColor());
    }

    /**
     * Shows the controls of the tab being entered. Fade delays depend on which tab was left:
     * text's colour and font buttons appear without delay when coming from audio, and with a 60 ms
     * delay otherwise.
     */
    private void animateTabIn(Fragment inMode, Fragment lastMode)
    {
        if (inMode == textFragment)
        {
            setSendEnabled(true);
            updateTouchListener(inMode);
            ViewAnimations.fadeInWithDelay(textSendIcon, 100, 60);
            if (lastMode == audioFragment)
            {
                ViewAnimations.fadeIn(textBgButton, 100);
                ViewAnimations.fadeIn(fontChangeButton, 100);
            } else
            {
                ViewAnimations.fadeInWithDelay(textBgButton, 100, 60);
                ViewAnimations.fadeInWithDelay(fontChangeButton, 100, 60);
            }
        } else
        {
            // On entering the camera, the filter button always fades in at once. Flash is delayed
            // only when coming from audio, while gallery and swap are delayed only when not.
            if (inMode == cameraFragment)
            {
                ViewAnimations.fadeIn(filterButton, 100);
                if (lastMode == audioFragment)
                {
                    ViewAnimations.fadeInWithDelay(flashButton, 100, 60);
                    ViewAnimations.fadeIn(galleryButton, 100);
                    ViewAnimations.fadeIn(swapCameraButton, 100);
                } else
                {
                    ViewAnimations.fadeIn(flashButton, 100);
                    ViewAnimations.fadeInWithDelay(galleryButton, 100, 60);
                    ViewAnimations.fadeInWithDelay(swapCameraButton, 100, 60);
                }
                shutterButton.setEnabled(true);
            } else
            {
                // Entering audio re-enables the container and swaps in the hold-to-record touch
                // handler before showing the record icon and the music button.
                setSendEnabled(true);
                updateTouchListener(inMode);
                ViewAnimations.fadeInWithDelay(textSendIconSecondary, 100, 60);
                ViewAnimations.fadeInWithDelay(audioMusicButton, 100, 60);
                presenter.showStoryAudioShowcase();
            }
        }
    }

    /**
     * Hides the controls of the tab being left. Leaving text also hides the keyboard-mode top
     * buttons and brings back the close button.
     */
    private void animateTabOut(Fragment outMode, Fragment inMode)
    {
        if (outMode == textFragment)
        {
            editTopButton.setVisibility(View.GONE);
            cancelTopButton.setVisibility(View.GONE);
            quickSendButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            ViewAnimations.fadeOut(fontChangeButton, 120);
            ViewAnimations.fadeOut(textBgButton, 120);
            setSendEnabled(false);
            ViewAnimations.fadeOut(textSendIcon, 120);
        } else if (outMode == cameraFragment)
        {
            ViewAnimations.fadeOut(filterButton, 120);
            ViewAnimations.fadeOut(flashButton, 120);
            ViewAnimations.fadeOut(galleryButton, 120);
            ViewAnimations.fadeOut(swapCameraButton, 120);
            shutterButton.setEnabled(false);
        } else
        {
            if (outMode == audioFragment)
            {
                ViewAnimations.fadeOut(audioMusicButton, 120);
                setSendEnabled(false);
                ViewAnimations.fadeOut(textSendIconSecondary, 120);
                // Leaving the audio tab cancels any recording still in progress.
                presenter.cancelRecording();
            }
        }
    }

    /**
     * Enabled, focusable and clickable are switched together so a disabled container takes neither
     * focus nor clicks.
     */
    private void setSendEnabled(boolean enabled)
    {
        textSendContainer.setEnabled(enabled);
        textSendContainer.setFocusable(enabled);
        textSendContainer.setFocusableInTouchMode(enabled);
        textSendContainer.setClickable(enabled);
    }

    /**
     * Switching to the tab already showing is a no-op. Otherwise the current fragment is hidden,
     * and the target is either shown or, on first use, added with its index as tag.
     */
    private void showTab(int tab)
    {
        BaseFragment inMode = tabFragments[tab];
        if (currentFragment == inMode)
        {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_enter, R.anim.fade_exit);
        transaction.hide(currentFragment);
        if (inMode == null)
        {
            ensureTabFragment(tab);
            inMode = tabFragments[tab];
            transaction.add(R.id.fragment_container, inMode, String.valueOf(tab));
        } else
        {
            transaction.show(inMode);
        }
        // Out must run before in: leaving text or audio disables the send container, and entering
        // text or audio re-enables it. In the other order, a switch from text to audio would leave
        // recording disabled.
        animateTabOut(currentFragment, inMode);
        animateTabIn(inMode, currentFragment);
        currentFragment = inMode;
        transaction.commit();
    }

    /**
     * Keyboard height is the root view's height minus the bottom of the visible window frame.
     * Example: root 2000 and visible bottom 1200 give 800, above 300 (15%), so the keyboard counts
     * as open. Work is done only when the height changed since the last pass.
     */
    private void onLayoutChanged(View contentView, int[] height)
    {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int screenHeight = contentView.getRootView().getHeight();
        int keyboardHeight = screenHeight - r.bottom;
        if (Math.abs(height[0] - keyboardHeight) != 0)
        {
            height[0] = keyboardHeight;
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            // The keyboard counts as open once it covers more than 15% of the screen
            if (((double) keyboardHeight) > ((double) screenHeight) * 0.15d)
            {
                // With the keyboard open in the text tab, the text is saved, the content shrinks
                // to the visible height, the top edit buttons appear and the bottom controls hide.
                // In other tabs only the stored height changes.
                if (currentFragment == textFragment)
                {
                    textFragment.saveText();
                    params.height = screenHeight - keyboardHeight;
                    cancelTopButton.setVisibility(View.VISIBLE);
                    editTopButton.setVisibility(View.VISIBLE);
                    quickSendButton.setVisibility(View.VISIBLE);
                    shutterButton.setVisibility(View.GONE);
                    textSendContainer.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                }
            } else
            {
                // -1 is MATCH_PARENT. Controls are restored only if the cancel button is visible,
                // which serves as the sign that the keyboard layout was applied.
                params.height = -1;
                if (cancelTopButton.getVisibility() != View.GONE)
                {
                    cancelTopButton.setVisibility(View.GONE);
                    editTopButton.setVisibility(View.GONE);
                    quickSendButton.setVisibility(View.GONE);
                    shutterButton.setVisibility(View.VISIBLE);
                    textSendContainer.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
            contentView.setLayoutParams(params);
        }
    }

    /**
     * Used through shutterButton.post in hideRecordingUi, which adds a second reset after the
     * immediate one.
     */
    private void resetShutter()
    {
        shutterButton.reset();
    }

    /**
     * Asks the presenter to open the audio picker; the presenter answers through
     * showGalleryPicker.
     */
    private void onAudioMusicClick(View v)
    {
        presenter.openGalleryPicker();
    }

    private void onSnapTabClick(int index, View v)
    {
        // A tap highlights the label, asks the presenter to switch and smooth-scrolls the strip to
        // centre it.
        selectSnapTab(index, true, false);
    }

    /**
     * Jumps without animation and without telling the presenter, because onViewCreated has already
     * committed this tab. The scroll listener is attached only afterwards, so this jump cannot
     * re-select a tab through onScrolled.
     */
    private void scrollToInitialTab(int tab)
    {
        selectSnapTab(tab, false, false);
        this.scrollView.setOnScrollChangedListener(this);
    }

    private void smoothScrollToTab(int targetScrollX)
    {
        scrollView.smoothScrollTo(targetScrollX, 0);
    }

    /**
     * When a drag ends or is cancelled, the strip scrolls so the selected label's centre meets the
     * strip's centre. Example: label left 600, label width 200 and strip width 1000 give 600 - 500
     * + 100 = 200. The scroll is posted to run after the current touch is handled.
     */
    private boolean onScrollTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            int target = snapTabViews[selectedTab].getLeft() -
                    scrollView.getWidth() / 2 + snapTabViews[selectedTab].getWidth() / 2;
            scrollView.post(() -> smoothScrollToTab(target));
        }
        // Returning false lets the scroll view still process the touch itself.
        return false;
    }

    /**
     * Opens the media picker with multi-select, editing and story mode on. Android 13 and later
     * ask for image and video read permissions; older versions ask for external storage read. The
     * picker opens only once the permission is granted, with request code 1.
     */
    @Override
    public void showMediaPicker()
    {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_only_picture", false);
        extras.putBoolean("extra_allow_edit", true);
        extras.putBoolean("extra_allow_multiple", true);
        extras.putBoolean("extra_for_stories", true);
        extras.putString("android.intent.extra.TITLE",
                getString(R.string.my_story));
        RuntimePermissions.PermissionBuilder rationale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            rationale = RuntimePermissions.withFragment(this).setPermissions(new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO})
                    .setOnGranted(() -> StoryComposerFragment.this.launchMediaPicker(extras))
                    .setRationale(getString(R.string.ondjoss_needs_access_to_your_storage_to_display_recent_images), R.drawable.ic_folder_white_48dp);
        } else
        {
            rationale = RuntimePermissions.withFragment(this).setPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}).setOnGranted(() -> StoryComposerFragment.this.launchLegacyMediaPicker(extras)).setRationale(getString(R.string.ondjoss_needs_access_to_your_storage_to_display_recent_images), R.drawable.ic_folder_white_48dp);
        }
        rationale.setSettingsMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio)).start();
    }

    /**
     * Opens the audio picker with request code 2 once the version-appropriate read permission
     * (audio media on Android 13 and later, external storage before that) is granted.
     */
    @Override
    public void showGalleryPicker()
    {
        RuntimePermissions.PermissionBuilder request;
        Runnable onGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            request = RuntimePermissions.withFragment(this).setPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO})
                    .setSettingsMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
            onGranted = () -> StoryComposerFragment.this.launchAudioPicker();
        } else
        {
            request = RuntimePermissions.withFragment(this).setPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                    .setSettingsMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
            onGranted = () -> StoryComposerFragment.this.launchLegacyAudioPicker();
        }
        request.setOnGranted(onGranted).start();
    }

    private void launchMediaPicker(Bundle extras)
    {
        Navigator.navigateTo(requireContext(), MediaPickerFragment.class, extras, 1, this);
    }

    private void launchLegacyMediaPicker(Bundle extras)
    {
        Navigator.navigateTo(requireContext(), MediaPickerFragment.class, extras, 1, this);
    }

    private void launchAudioPicker()
    {
        Navigator.navigateTo(requireContext(), AudioPickerFragment.class, null, 2, this);
    }

    private void launchLegacyAudioPicker()
    {
        Navigator.navigateTo(requireContext(), AudioPickerFragment.class, null, 2, this);
    }

    /**
     * Restyles the old label as regular and the new one as bold. animated asks the presenter to
     * switch tabs, and fromScroll skips scrolling because the user's drag already placed the
     * strip.
     */
    private void selectSnapTab(int tab, boolean animated, boolean fromScroll)
    {
        if (tab == selectedTab)
        {
            return;
        }
        TextView label;
        if (selectedTab != -1)
        {
            label = snapTabViews[selectedTab];
            label.setTypeface(Fonts.getRegular());
            label.setTextColor(-2130706433);
        }
        label = snapTabViews[tab];
        label.setTextColor(-1);
        label.setTypeface(Fonts.getBold());
        selectedTab = tab;
        if (animated)
        {
            presenter.selectTab(tab);
        }
        if (!fromScroll)
        {
            int targetScrollX = label.getLeft() - scrollView.getWidth() / 2 + label.getWidth() / 2;
            if (animated)
            {
                scrollView.smoothScrollTo(targetScrollX, 0);
            } else
            {
                scrollView.scrollTo(targetScrollX, 0);
            }
        }
    }

    private void setFontTypeface(Typeface font)
    {
        fontLabel.setTypeface(font);
    }

    /**
     * The accent colour tints the text send icon and fills the root view's background.
     */
    private void setAccentColor(int color)
    {
        textSendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        View rootView = layoutView.getRootView();
        if (rootView != null)
        {
            rootView.setBackgroundColor(color);
        }
    }

    /**
     * Ignored until the first tab is committed. The camera tab needs CAMERA permission: on grant
     * it is shown, on denial the text label is clicked, which routes through onSnapTabClick back
     * to the presenter. Other tabs switch at once.
     */
    @Override
    public void setTab(int tab)
    {
        if (currentFragment == null)
        {
            return;
        }
        dismissDialog();
        if (tab == 1)
        {
            RuntimePermissions.withFragment(this).setPermissions(new String[]{Manifest.permission.CAMERA}).setOnGranted(() -> showTabAfterPermission(tab))
                    .setOnDenied(this::clickFirstSnapTab)
                    .setSettingsMessage(getString(R.string.requires_the_camera_permission_in_order_to_take_photos_but_it_has_been_permanently_denied))
                    .start();

        } else{
            showTab(tab);
        }
    }

    private void showTabAfterPermission(int tab)
    {
        showTab(tab);
    }

    private void clickFirstSnapTab()
    {
        snapTabViews[0].performClick();
    }

    /**
     * Opens the trim screen for the chosen track with request code 3; its result returns through
     * onDataReceived.
     */
    @Override
    public void showMusicTrack(AudioItem musicTrack)
    {
        Bundle extras = new Bundle();
        extras.putParcelable("audio_edit.extra_music", musicTrack);
        Navigator.navigateTo(requireContext(), AudioTrimFragment.class, extras, 3, this);
    }

    /**
     * Recording controls are faded by alpha, not visibility, so the layout does not shift while
     * recording.
     */
    @Override
    public void showRecordingStarted()
    {
        audioFragment.showTimer();
        audioMusicButton.setAlpha(0.0f);
        scrollView.setAlpha(0.0f);
        closeButton.setAlpha(0.0f);
    }

    /**
     * While recording, the record icon turns white on an accent-coloured background, with a haptic
     * tick and a shutter pulse.
     */
    @Override
    public void showRecordingUi()
    {
        textSendIconSecondary.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        textSendIconSecondary.getBackground().setColorFilter(ThemeColors.resolveColor(ThemeColors.ACCENT_COLOR),
                PorterDuff.Mode.SRC_IN);
        textSendContainer.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        shutterButton.pulse(30);
    }

    @Override
    public void setCancelHintVisible(boolean visible)
    {
        audioFragment.setCancelHintVisible(visible);
    }

    @Override
    public void updateRecordingProgress(long elapsedMillis, double amplitude)
    {
        audioFragment.updateTimer(elapsedMillis, amplitude);
    }

    @Override
    public void onRecordingProgress(int progressMillis)
    {
        recordTimeView.setText(DateUtils.formatElapsedTime(progressMillis));
    }

    @Override
    public void onColorChanged(int color)
    {
        setAccentColor(color);
    }

    /**
     * Reports a successful result to the caller before refreshing the composer.
     */
    @Override
    public void resetComposer()
    {
        dispatchResult(true, null);
        refresh();
    }

    /**
     * Undoes onRecordingStarted: camera controls, strip and close button become opaque again and
     * the timer is hidden.
     */
    @Override
    public void stopRecordingTimer()
    {
        flashButton.setAlpha(1.0f);
        swapCameraButton.setAlpha(1.0f);
        recordTimeView.setAlpha(0.0f);
        scrollView.setAlpha(1.0f);
        closeButton.setAlpha(1.0f);
        shutterButton.reset();
        galleryButton.setAlpha(1.0f);
        filterButton.setAlpha(1.0f);
    }

    /**
     * Reverses showRecordingUi and showRecordingStarted. The shutter is reset now and again on a
     * posted runnable that runs after pending UI work.
     */
    @Override
    public void hideRecordingUi()
    {
        audioFragment.hideTimer();
        textSendIconSecondary.setColorFilter(ThemeColors.DEFAULT_ICON_COLOR, PorterDuff.Mode.SRC_IN);
        textSendIconSecondary.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        shutterButton.reset();
        shutterButton.post(()->resetShutter());
        audioMusicButton.setAlpha(1.0f);
        scrollView.setAlpha(1.0f);
        closeButton.setAlpha(1.0f);
        audioFragment.hideTimer();
    }

    /**
     * Camera video recording hides every camera control, the strip and the close button, and shows
     * the timer starting at zero.
     */
    @Override
    public void onRecordingStarted()
    {
        swapCameraButton.setAlpha(0.0f);
        galleryButton.setAlpha(0.0f);
        filterButton.setAlpha(0.0f);
        flashButton.setAlpha(0.0f);
        scrollView.setAlpha(0.0f);
        closeButton.setAlpha(0.0f);
        recordTimeView.setAlpha(1.0f);
        recordTimeView.setText(DateUtils.formatElapsedTime(0L));
    }

    /**
     * Swap is enabled only when the camera allows it, and its icon shows the current facing. The
     * shutter is wired to the camera fragment last, after the flash and filter buttons are set.
     */
    @Override
    public void onCameraReady(List<String> flash,
                              String flashMode, List<String> filters, CameraView cameraView)
    {
        swapCameraButton.setEnabled(cameraView.isSwapAvailable());
        swapCameraButton.setImageResource(cameraView.isFrontFacing() ?
                R.drawable.ic_camera_front_white_36dp : R.drawable.ic_camera_rear_white_36dp);
        swapCameraButton.setOnClickListener(new QuickAttachmentDrawer.SwapCameraListener(cameraView, swapCameraButton));
        shutterButton.setEnabled(true);
        // Flash is offered unless the list is null or holds only "off". Example: ["off"] disables
        // and dims the button to alpha 80, while ["off", "on"] enables it with a cycling listener.
        if (flash != null && (flash.size() != 1 || !flash.get(0).equals("off")))
        {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setImageAlpha(255);
            flashButton.setEnabled(true);
            flashButton.setOnClickListener(new QuickAttachmentDrawer.FlashListener(flash, flashMode,
                    cameraView, flashButton));
        } else
        {
            flashButton.setEnabled(false);
            flashButton.setOnClickListener(null);
            flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
            flashButton.setImageAlpha(80);
        }
        // Filters are hidden when the list is null or holds only "none"; any other list shows the
        // button with a filter listener.
        if (filters == null || filters.size() == 1 && filters.get(0).equals("none"))
        {
            filterButton.setEnabled(false);
            filterButton.setOnClickListener(null);
            filterButton.setVisibility(View.GONE);
        } else
        {
            filterButton.setEnabled(true);
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(new QuickAttachmentDrawer.FilterListener(filters, requireContext(),
                    filterButton, cameraView));
        }
        cameraFragment.setupShutterButton(shutterButton);
    }

}
