/*
 * Shows one chat message full screen: its text or caption in a selectable, scrollable view, with a
 * collapsing header image and share button when the "with_pic" argument is set. onCreate gets the
 * message and the arguments, onCreateView builds one of two layouts and fills the shared toolbar,
 * scroll view and progress bar fields, and onViewCreated builds the text view, toolbar menu and
 * TextToSpeech engine on top of them. The reading position is stored per message id in private
 * preferences on pause and restored on the next view. Speech runs from engine init, to a
 * background scan of locales, to a language picker, to chunked speaking. Copying a formatted
 * selection encodes its entities into the clip label.
 */
package chat;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ActionLinkSpan;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.MarkupSpan;
import com.cyvevo.ondjoss.components.emoji.SmileyTextView;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.widget.InsetsAwareCoordinatorLayout;

import app.base2.ToolbarFragment;
import app.chat.message.MessageItem;
import app.chat.message.User;
import app.dispatch.ChatSyncManager;
import serialization.BinaryReader;
import app.session.ChatManager;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.FileUris;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.SystemServices;
import app.util.ThemeColors;
import app.util.Utils;
import app.wire.core.ExtendedVariant;
import app.wire.core.Variant;

import protocol.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageDetailFragment extends ToolbarFragment implements EventBus.EventListener {
    /**
     * Comes from the pending hand-off or from saved state in onCreate; every later method reads it
     * without a null check.
     */
    private MessageItem message;
    /**
     * Picks both the layout built in onCreateView and the tint rules for the navigation and audio
     * icons.
     */
    private boolean withPicture;
    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private NestedScrollView scrollView;
    private ProgressBar progressBar;
    private MenuItem audioMenuItem;
    /**
     * Created at the end of onViewCreated and set to null when init fails; code that uses it must
     * allow for null.
     */
    private TextToSpeech tts;
    /**
     * Holds one "msg_progress_" key per message id, valued with a scroll offset in pixels.
     */
    private SharedPreferences prefs;
    private SmileyTextView textView;
    /**
     * Plain text of the message or caption; speech reads from this, not from the styled text view.
     */
    private String messageText;
    private String title;
    private String subject;
    /**
     * Parallel to localeNames: the picker's item index selects the same index here, so both lists
     * must be replaced together, as onLocalesLoaded does.
     */
    private List<Locale> locales = new ArrayList<>();
    private List<String> localeNames = new ArrayList<>();
    /**
     * Stays false until the background scan posts its result, so the picker can tell "still
     * loading" apart from "no locales".
     */
    private boolean localesLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pending hand-off is tried first; saved bytes are read only when it yields nothing
        // and a saved bundle exists.
        message = PendingMessage.takeMessage();
        if (message == null && savedInstanceState != null) {
            // Reads the bytes stored by onSaveInstanceState: an int id first, then the message
            // body for that id.
            BinaryReader reader = new BinaryReader(savedInstanceState.getByteArray("mfc:message"));
            int id = reader.readInt(false);
            message = new MessageItem(Message.read(reader, id, false), false, true);
            reader.cleanup();
        }
        // Arguments must be set: getArguments() is dereferenced with no null check.
        title = getArguments().getString(Intent.EXTRA_TITLE);
        subject = getArguments().getString(Intent.EXTRA_SUBJECT);
        withPicture = getArguments().getBoolean("with_pic", false);
        prefs = requireContext().getSharedPreferences("msg_detail_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The observer is added on every view creation and removed in onDestroyView, so the two must stay
        // paired.
        EventBus.getInstance().addObserver(this, EventBus.MESSAGE_UPDATE);
        if (!withPicture) {
            // Without a picture the layout is built in code, and its static getters hand out the
            // same three views that the inflated layout offers by id.
            ContentLayout layout = new ContentLayout(requireContext());
            rootLayout = layout;
            toolbar = ContentLayout.getToolbar(layout);
            progressBar = ContentLayout.getProgressBar(layout);
            scrollView = ContentLayout.getScrollView(layout);
            toolbar.setBackgroundColor(0xFF222D36);
            return layout;
        }

        // The picture layout must contain the root, toolbar, nested_scroll_view and progress_bar
        // ids, plus collapsing_tb, image_view and fab used in onViewCreated.
        View rootView = inflater.inflate(R.layout.activity_full_content_pic, container, false);
        rootLayout = rootView.findViewById(R.id.root);
        toolbar = rootView.findViewById(R.id.toolbar);
        scrollView = rootView.findViewById(R.id.nested_scroll_view);
        progressBar = rootView.findViewById(R.id.progress_bar);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().removeObserver(this, EventBus.MESSAGE_UPDATE);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor;
        // Speech stops whenever onPause runs, before the reading position is saved.
        if (tts != null) {
            tts.stop();
        }
        // A position within 5 px of the end counts as read to the end, so the key is removed and
        // the next open starts at the top; for example max 1200 and progress 1197 gives a gap of
        // 3. Otherwise the raw scrollY is saved, not the bar value.
        if (Math.abs(progressBar.getProgress() - progressBar.getMax()) < 5) {
            editor = prefs.edit().remove("msg_progress_" + message.getId());
        } else {
            editor = prefs.edit().putInt("msg_progress_" + message.getId(), scrollView.getScrollY());
        }
        editor.apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bytes stored here are what onCreate reads back when Session has no message.
        BinaryReader writer = new BinaryReader();
        // The message serializes itself; the same writer object then yields the bytes.
        message.message.writeTo(writer);
        outState.putByteArray("mfc:message", writer.toByteArray());
        writer.cleanup();
        super.onSaveInstanceState(outState);
    }

    private void copySelection(Spannable source, int selectionStart, int selectionEnd) {
        // The selected range is copied into a new builder so the clipboard work on the other queue
        // does not touch the displayed text's spans.
        Spannable spannable = SpannableStringBuilder.valueOf(source.subSequence(selectionStart, selectionEnd));
        showToast(R.string.copied_to_clipboard);
        // The toast shows at once, and span stripping, markdown parsing and the clipboard write
        // run later on the global queue.
        Utils.globalQueue.postRunnable(() -> copyToClipboard((SpannableStringBuilder) spannable));
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.MESSAGE_UPDATE && textView != null) {
            // Smileys are redrawn only after onViewCreated has built the text view; earlier events
            // are ignored.
            textView.reapplySmileys();
        }
    }

    @Override
    public boolean isStatusBarLight() {
        // Light status bar icons match the dark status bar color set in onViewCreated.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyStatusBarColor(0xFF1F2A33);
        applyNavigationBarColor(0xFF000000);

        DataManager instance = DataManager.getInstance();
        boolean lightTheme = instance.isLightThemeEnabled();

        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);

        // Both backgrounds switch on the light theme flag; the dark branch of the root takes its
        // color from the theme table.
        rootLayout.setBackgroundColor(lightTheme ? 0xFFFFFFFF : ThemeColors.getColor(ThemeColors.KEY_BACKGROUND));
        scrollView.setBackgroundColor(lightTheme ? ColorUtils.getColor(R.color.amber_50) : 0xFF222E35);

        if (withPicture) {
            // These ids exist only in the inflated picture layout, so this block must stay behind
            // the withPicture check.
            CollapsingToolbarLayout cltb = rootLayout.findViewById(R.id.collapsing_tb);
            cltb.setTitle(title);
            cltb.setCollapsedTitleTypeface(Fonts.getTitleTypeface());
            cltb.setExpandedTitleTypeface(Fonts.getTitleTypeface());

            // Glide loads the message's local file into the header image and caches it on disk
            // with strategy ALL.
            com.bumptech.glide.Glide
                    .with(this)
                    .load(message.getFilePath())
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .into((ImageView) rootLayout.findViewById(R.id.image_view));

            rootLayout.findViewById(R.id.fab).setOnClickListener(this::onShareClick);
        }

        // Title and subtitle are set before the child styling below, since Toolbar adds its title
        // and subtitle text views when these are first set; the index checks assume the navigation
        // button sits at child 0.
        toolbar.setTitle(title);
        toolbar.setSubtitle(subject);

        if (toolbar.getChildCount() > 1 && toolbar.getChildAt(1) instanceof TextView) {
            ((TextView) toolbar.getChildAt(1)).setTypeface(Fonts.getTitleTypeface());
            ((TextView) toolbar.getChildAt(1)).setTextColor(lightTheme ? 0xFFFFFFFF : ThemeColors.getColor(ThemeColors.KEY_TITLE));
            ((TextView) toolbar.getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        if (toolbar.getChildCount() > 2 && toolbar.getChildAt(2) instanceof TextView) {
            ((TextView) toolbar.getChildAt(2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            ((TextView) toolbar.getChildAt(2)).setTypeface(Fonts.getTextTypeface());
            ((TextView) toolbar.getChildAt(2)).setTextColor(lightTheme ? 0xFFEEEEEE : ThemeColors.getColor(ThemeColors.KEY_SUBTITLE));
        }

        SpannableStringBuilder content;
        // Type 0 shows the message text; any other type shows the media caption instead.
        if (message.getType() == 0) {
            messageText = message.message.text;
        } else {
            messageText = message.message.media.caption;
        }
        content = SpannableStringBuilder.valueOf(messageText);
        // Links are added first, then entities are applied on top of the linked text.
        KeyboardUtils.addLinks(content);

        if (message.message.entities != null && message.message.entities.size() > 0) {
            // A one-slot array is passed so applyEntities can swap in a new sequence, which is
            // then cast back to a builder.
            CharSequence[] contentF = new CharSequence[1];
            contentF[0] = content;
            KeyboardUtils.applyEntities(contentF, message.message.entities, null);
            content = (SpannableStringBuilder) contentF[0];
        }
        // Final copy captured by the selection callback, so copying works on the styled text that
        // is shown.
        final Spannable spannable = content;

        textView = new SmileyTextView(scrollView.getContext()) {

            // A link movement method kept in the view so links still react to taps even though
            // setTextIsSelectable installs its own movement handling.
            private final MovementMethod r = LinkMovementMethod.getInstance();

            // Lets links react to taps while the text stays selectable.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean superResult = super.onTouchEvent(event);
                // While a range is selected, the touch is left entirely to the default handling so
                // dragging the selection is not cut off by link handling.
                if (getSelectionStart() != getSelectionEnd()) {
                    return superResult;
                }
                boolean handled = false;
                Layout layout = getLayout();
                final CharSequence text = getText();
                // A tap counts as finished only on ACTION_UP while the view has focus.
                boolean touchIsFinished = event.getActionMasked() == MotionEvent.ACTION_UP && isFocused();
                if ((r != null || onCheckIsTextEditor()) && isEnabled()
                        && text instanceof Spannable && layout != null) {
                    if (r != null) {
                        handled = r.onTouchEvent(this, (Spannable) text, event);
                    }
                    boolean textIsSelectable = isTextSelectable();
                    if (touchIsFinished && textIsSelectable) {
                        // With no range selected, start equals end, so this finds clickable spans
                        // at the caret; only the first one found is clicked.
                        ClickableSpan[] spans = ((Spannable) text).getSpans(getSelectionStart(),
                                getSelectionEnd(), ClickableSpan.class);
                        if (spans.length > 0) {
                            spans[0].onClick(this);
                            handled = true;
                        }
                    }
                    if (handled) {
                        return true;
                    }
                }
                return superResult;
            }
        };
        // Focus must not select the whole text, or the caret-based link lookup above would see a
        // range.
        textView.setSelectAllOnFocus(false);
        // One 16 dp value is used for all four margins of the text view below.
        final int padding = Utils.dpToPxRounded(16.0F);
        textView.setTextSize(instance.getFontSize());
        textView.setTextColor(instance.isLightThemeEnabled() ? ColorUtils.getColor(R.color.brown_900) : 0xDEF1F1F2);
        textView.setLinkTextColor(ColorUtils.getColor(instance.isLightThemeEnabled() ? R.color.blue_500 : R.color.blue_300));
        textView.setLineSpacing(Utils.dpToPxRounded(4.0F), 1.0F);
        textView.setTypeface(Fonts.getTextTypeface());
        textView.setTextIsSelectable(true);
        textView.setClickable(true);
        textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true keeps the standard selection menu shown unchanged.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Copy is taken over only when the selection holds a MarkupSpan; for blank text or
                // unformatted selections false is returned, so the system's own copy runs.
                if (item.getItemId() == android.R.id.copy) {
                    if (Utils.isBlank(spannable)) {
                        return false;
                    }
                    // Selection bounds are read through the static accessor because this anonymous
                    // class works on the fragment's textView field.
                    MarkupSpan[] fmt = spannable.getSpans(getTextView(MessageDetailFragment.this).getSelectionStart(),
                            getTextView(MessageDetailFragment.this).getSelectionEnd(), MarkupSpan.class);
                    if (fmt == null || fmt.length == 0) {
                        return false;
                    }
                    copyFromSelection(MessageDetailFragment.this, spannable,
                            getTextView(MessageDetailFragment.this).getSelectionStart(),
                            getTextView(MessageDetailFragment.this).getSelectionEnd());
                    // Ending the action mode clears the selection menu once the formatted copy has
                    // been queued.
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.leftMargin = padding;
        lp.rightMargin = padding;
        lp.topMargin = padding;
        lp.bottomMargin = padding;
        textView.setLayoutParams(lp);
        // The text view is the scroll view's only child; onScrollChanged reads it as child 0 to
        // get the content height.
        scrollView.addView(textView);
        textView.setText(content);

        toolbar.setNavigationOnClickListener(this::onBackClick);
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // The icon stays white unless the dark theme is shown without a picture, in which case
            // the theme icon color is used.
            int color = 0xFFFFFFFF;
            if (!lightTheme && !withPicture) {
                color = ThemeColors.getColor(ThemeColors.KEY_ICON);
            }
            // mutate keeps the tint from reaching other users of the same drawable.
            navigationIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);
        // A stored 0 and a missing key both mean start at the top, so no listener is added.
        final int progress = prefs.getInt("msg_progress_" + message.getId(), 0);
        if (progress != 0) {
            // The scroll waits for the first pre-draw, when the content has been laid out and can
            // be scrolled that far.
            scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the restore runs once; returning false
                    // skips that frame so the first frame drawn is at the restored offset.
                    getScrollView(MessageDetailFragment.this).getViewTreeObserver()
                            .removeOnPreDrawListener(this);
                    getScrollView(MessageDetailFragment.this).scrollTo(0, progress);
                    return false;
                }
            });
        }

        Menu menu = toolbar.getMenu();
        // The audio item is added from code, so it exists in both layouts; onTtsInit may hide it
        // again.
        audioMenuItem = menu.add(R.string.audio);
        audioMenuItem.setIcon(R.drawable.ic_hearing_white_24dp);
        audioMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        audioMenuItem.setOnMenuItemClickListener(this::onAudioClick);
        if (!lightTheme && !withPicture) {
            audioMenuItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(
                    ThemeColors.getColor(ThemeColors.KEY_ICON), PorterDuff.Mode.SRC_IN));
        }

        // Created last so the callback finds audioMenuItem already set if it has to hide it.
        tts = new TextToSpeech(requireContext(), this::onTtsInit);
    }

    private void onTtsInit(int status) {
        // A failed init or an engine list with no entries hides the audio button and releases the
        // engine, so tts becomes null for the rest of the view.
        if (status != TextToSpeech.SUCCESS || tts.getEngines().size() == 0) {
            if (audioMenuItem != null) {
                audioMenuItem.setVisible(false);
            }
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
            return;
        }
        // The locale scan is sent to the stage queue so its many isLanguageAvailable calls stay
        // off the caller's thread.
        Utils.stageQueue.postRunnable(this::loadLocales);
    }

    private boolean onAudioClick(MenuItem menuItem) {
        // With no engine, or nothing being spoken, a tap opens the picker; while speech plays the
        // same tap stops it.
        if (tts == null || !tts.isSpeaking()) {
            showLanguagePicker();
        } else {
            tts.stop();
        }

        // Returning true marks the click as handled.
        return true;
    }

    private void loadLocales() {
        Locale[] supportedLocales = Locale.getAvailableLocales();
        // Results go into local lists and are swapped in whole afterwards, so the fields never
        // hold a half-filled list.
        final ArrayList<Locale> locales = new ArrayList<>();
        final ArrayList<String> localeNames = new ArrayList<>();
        for (final Locale loc : supportedLocales) {
            try {
                // Only locales the engine reports as available with language and country are kept;
                // a locale that throws is logged and skipped.
                if (loc != null && tts.isLanguageAvailable(loc) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    String name = loc.getDisplayName();
                    locales.add(loc);
                    localeNames.add(name);
                }
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }
        // Hands both lists back through Utils.post rather than assigning the fields from this
        // queue.
        Utils.post(() -> onLocalesLoaded(locales, localeNames));
    }

    private void onLocalesLoaded(final ArrayList<Locale> locales,
                                 final ArrayList<String> localeNames) {
        localesLoaded = true;
        this.locales = locales;
        this.localeNames = localeNames;
    }

    private void showLanguagePicker() {
        // A tap before the scan finishes shows a wait toast and nothing else.
        if (!localesLoaded) {
            showToast(R.string.please_wait__);
            return;
        }
        if (locales.isEmpty()) {
            // With no usable locale the engine is stopped and shut down, but tts keeps the
            // reference.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            showToast(R.string.no_app_found_for_that);
            return;
        }
        DialogBuilder.create(requireContext())
                .setTitle(R.string.text_language)
                .setItems(localeNames.toArray(new String[0]), (dialog, which) -> speakInLanguage(dialog, which))
                .show();
    }

    // Long texts are spoken in chunks that fit the engine's input limit.
    private void speakInLanguage(DialogInterface dialog, int which) {
        Locale loc = locales.get(which);
        // The language is set before any chunk is queued, so every chunk is spoken in the chosen
        // locale.
        tts.setLanguage(loc);

        int len;
        // From JELLY_BEAN_MR2 the engine's own input limit is used; before that a fixed 3000
        // characters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            len = TextToSpeech.getMaxSpeechInputLength();
        } else {
            len = 3000;
        }
        String text;
        int fullLength = messageText.length();
        if (fullLength > len) {
            text = messageText.substring(0, len);
            // The first chunk uses QUEUE_FLUSH to drop any earlier speech; later chunks use
            // QUEUE_ADD so they follow in order.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            int start = len;
            String txt;
            int added = 1;
            int lastStop = start;
            // Full middle chunks are queued while more than one chunk is left. For example, with
            // len 4000 and 10000 characters: 0–4000 first, then 10000 − 4000 = 6000 > 4000 gives
            // 4000–8000, then 2000 is not more than 4000, so the last chunk is 8000–10000.
            while (fullLength - (len * added) > len) {
                int end = lastStop + len;
                txt = messageText.substring(lastStop, end);
                tts.speak(txt, TextToSpeech.QUEUE_ADD, null);
                added++;
                lastStop = end;
            }
            // The tail after the last full chunk is always spoken; for 8000 characters and len
            // 4000 that is 4000–8000.
            txt = messageText.substring(lastStop, fullLength);
            tts.speak(txt, TextToSpeech.QUEUE_ADD, null);
        } else {
            tts.speak(messageText, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void onScrollChanged(NestedScrollView scrollView, int x, int y, int oldX, int oldY) {
        // The bar's max is the scrollable range, content height minus viewport height: for 3000
        // and 1800 that is 1200, so y 600 shows half. onPause compares against this value.
        int computedHeight = scrollView.getChildAt(0).getHeight();
        int viewableHeight = scrollView.getHeight();
        int t = computedHeight - viewableHeight;
        progressBar.setMax(t);
        progressBar.setProgress(y);
    }

    private void onBackClick(View v) {
        // The close icon acts as a back press on the host activity.
        requireActivity().onBackPressed();
    }

    /**
     * Code-built layout for messages without a picture: an app bar holding the toolbar, over a
     * frame holding the scroll view and a progress bar. The fragment reaches the three views
     * through the static getters.
     */
    private static class ContentLayout extends InsetsAwareCoordinatorLayout {

        private final Toolbar toolbar;
        private final NestedScrollView scrollView;
        private final ProgressBar progressBar;

        ContentLayout(Context context) {
            super(context);

            setClipChildren(false);
            setClipToPadding(false);

            // Overlapping rendering is turned off for the app bar and for the toolbar.
            ViewGroup appBarLayout = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };

            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(-1, -2);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // The drag callback refuses every drag, so the app bar cannot be moved by dragging it.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);
            addView(appBarLayout, layoutParams);

            // The toolbar is built with the light AppCompat overlay theme, and the same overlay is
            // set as its popup theme below.
            toolbar = new Toolbar(new androidx.appcompat.view.ContextThemeWrapper(
                    context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };

            AppBarLayout.LayoutParams lp = new AppBarLayout.LayoutParams(-1, KeyboardUtils.getToolbarHeight(context));
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            lp.setScrollFlags(16);
            appBarLayout.addView(toolbar, lp);

            ViewGroup fragmentContainer = new FrameLayout(context);
            CoordinatorLayout.LayoutParams lp2 = new CoordinatorLayout.LayoutParams(-1, -1);
            // ScrollingViewBehavior places the frame below the app bar and links it to the app
            // bar's scrolling.
            lp2.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(fragmentContainer, lp2);

            scrollView = new NestedScrollView(context);
            fragmentContainer.addView(scrollView, LayoutParamsFactory.createFrame(-1, -1));

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The bar sits at the top of the frame, shifted 7 dp up by a negative top margin.
            fragmentContainer.addView(progressBar, LayoutParamsFactory.createFrameWithMargins(-1, -2, Gravity.TOP,
                    0, -Utils.dpToPxRounded(7.0F), 0, 0));
            // Determinate mode so the max and progress set in onScrollChanged show reading
            // progress.
            progressBar.setIndeterminate(false);
        }

        static Toolbar getToolbar(ContentLayout layout) {
            return layout.toolbar;
        }

        static NestedScrollView getScrollView(ContentLayout layout) {
            return layout.scrollView;
        }

        static ProgressBar getProgressBar(ContentLayout layout) {
            return layout.progressBar;
        }
    }

    private void onShareClick(View view) {
        shareMessage();
    }

    private void shareMessage() {
        // Sharing needs the message's file on disk; a missing file only shows a toast.
        final File messageFile = new File(message.getFilePath());
        if (!messageFile.exists()) {
            showToast(R.string.file_not_found);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(message.getMimeType());
        Uri uriData;
        // From Android N a FileUris URI with a read grant is used, and if building it throws, the
        // error is logged and nothing is shared. Older versions always use the file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uriData = FileUris.getFileUri(messageFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                AppLog.logException(e);
                showToast(R.string.no_app_found_for_that);
                return;
            }
        } else {
            uriData = Uri.fromFile(messageFile);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uriData);
        // Caption text and entities are attached only when the caption is not blank; otherwise
        // only the stream is sent.
        if (!Utils.isBlank(message.message.media.caption)) {
            List<Variant> entities = null;
            String caption = message.message.media.caption;
            // With mentions, entities are applied using getUserById to look up users, then
            // markdown parsing turns the spans back into entities and plain text. ExtendedVariant
            // entities are dropped, so if every entity found is one, an empty list is still
            // written.
            if (message.hasMentions()) {
                CharSequence[] sequences = new CharSequence[]{SpannableStringBuilder.valueOf(caption)};
                KeyboardUtils.applyEntities(sequences, message.message.entities, MessageDetailFragment::getUserById);
                List<Variant> found = ChatSyncManager.parseMarkdown(sequences);
                caption = String.valueOf(sequences[0]);
                if (found != null && !found.isEmpty()) {
                    for (final Variant entity : found) {
                        if (entities == null) {
                            entities = new ArrayList<>();
                        }
                        if (entity instanceof ExtendedVariant) {
                            continue;
                        }
                        entities.add(entity);
                    }
                }
            } else if (!message.message.entities.isEmpty()) {
                entities = message.message.entities;
            }
            intent.putExtra(Intent.EXTRA_TEXT, caption);
            BinaryReader writer;
            if (entities != null) {
                writer = new BinaryReader();
                // The extra holds a count followed by each entity's own serialized form.
                writer.writeInt(entities.size());
                for (final Variant entity : entities) {
                    entity.writeTo(writer);
                }
                intent.putExtra("od_fmt", writer.toByteArray());
                writer.cleanup();
            } else {
                intent.removeExtra("od_fmt");
            }
        }
        try {
            // A chooser is always shown; if no activity can take it, the error is logged and a
            // toast shown.
            startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
        } catch (ActivityNotFoundException e) {
            AppLog.logException(e);
            showToast(R.string.no_app_found_for_that);
        }
    }

    /**
     * Static bridge used by the selection callback to reach the private copySelection.
     */
    static void copyFromSelection(MessageDetailFragment fragment, Spannable spannable, int selectionStart, int selectionEnd) {
        fragment.copySelection(spannable, selectionStart, selectionEnd);
    }

    private static void copyToClipboard(SpannableStringBuilder fmt) {
        // Action links are stripped first so parseMarkdown does not turn them into entities.
        ActionLinkSpan[] links = fmt.getSpans(0, fmt.length(), ActionLinkSpan.class);
        if (links != null && links.length > 0) {
            for (final ActionLinkSpan link : links) {
                fmt.removeSpan(link);
            }
        }
        List<Variant> fmtEntities = ChatSyncManager.parseMarkdown(new CharSequence[]{fmt});
        String odLabel;
        // When entities are found, their count and data are Base64 encoded without line breaks
        // into a label that starts with "odmsg_"; otherwise the label is "dialog". The clip text
        // itself is always the plain string.
        if (fmtEntities != null && fmtEntities.size() > 0) {
            BinaryReader writer = new BinaryReader();
            writer.writeInt(fmtEntities.size());
            for (Variant entity : fmtEntities) {
                entity.writeTo(writer);
            }
            odLabel = "odmsg_" + Base64.encodeToString(writer.toByteArray(), Base64.NO_WRAP);
            writer.cleanup();
        } else {
            odLabel = "dialog";
        }
        ClipData clipData = ClipData.newPlainText(odLabel, fmt.toString());
        SystemServices.getClipboardManager().setPrimaryClip(clipData);
    }

    /**
     * User lookup passed to applyEntities when mentions are resolved for sharing.
     */
    private static User getUserById(Integer id) {
        return ChatManager.getInstance().getUser(id);
    }

    /**
     * Accessors for the anonymous listeners and callbacks above, which read the fragment's views
     * through them.
     */
    static NestedScrollView getScrollView(MessageDetailFragment fragment) {
        return fragment.scrollView;
    }

    static SmileyTextView getTextView(MessageDetailFragment fragment) {
        return fragment.textView;
    }

    @Override
    public boolean isNavigationBarLight() {
        return false;
    }

}
