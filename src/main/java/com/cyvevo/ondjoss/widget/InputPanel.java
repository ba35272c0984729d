/*
 * Builds the chat composer and drives everything sent from it. The view is a vertical stack: reply
 * preview, link preview, an attachment strip that swaps to a recording waveform, and the text row
 * with its emoji, camera, voice and send buttons. The audio preview, status text and emoji drawer
 * are created lazily on first use. Nothing can be sent until attach (or openAttachmentMenu) has
 * supplied the host fragment, keyboard host and ChatPresenter and registered the panel for
 * recording events on EventBus; unregisterEvents and release undo that. Text goes out through
 * sendTextMessage, attachment pickers report back through onActivityResult under the request codes
 * the attach methods pass, and voice notes pass through VoiceButton callbacks, RecordTimer and
 * SlideCancelHelper to AudioPlayer. Shared state is chatId (a user id when positive, a negated
 * chat id when negative) and the reply message, which the MessageSender calls pass along.
 */
package com.cyvevo.ondjoss.widget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import net.tl.FileLocation;
import net.tl.GeoPoint;
import net.tl.ListPayload;
import net.tl.MessageMedia;
import net.tl.WebPage;

import audio.AudioPlayer;

import app.base.BaseActivity;
import app.base.Navigator;

import serialization.BinaryReader;

import app.chat.DefaultListCallback;
import app.chat.ListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.AttachmentPicker;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.LazyView;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.components.emoji.EmojiDrawerIcon;
import com.cyvevo.ondjoss.components.emoji.EmojiPanel;
import com.cyvevo.ondjoss.components.emoji.EmojiFormatter;
import com.cyvevo.ondjoss.components.ttv.TapTarget;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.data.DataManager;

import app.contacts.AppDataStore;

import app.dispatch.ChatSyncManager;

import documents.picker.FileItem;

import app.drawing.PaintFragment;

import app.base2.ToolbarFragment;

import futures.FailingListener;
import futures.ListenableFuture;
import futures.SettableFuture;

import input.MediaPickerItem;

import media.AudioAttachment;
import media.MediaItem;

import app.chat.message.MessageItem;
import app.chat.message.User;

import app.payment.ReceivingAccountFragment;

import app.permission.RuntimePermissions;

import app.session.ChatManager;
import app.session.MessageSender;

import app.settings.AppPreferences;

import app.dorbenix.MediaPickerFragment;
import app.dorbenix.ReplyMessageHolder;

import app.util.AppLog;
import app.util.ColorUtils;
import app.util.FileUris;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;
import app.util.VibrationUtils;
import app.util.ViewAnimations;

import visualizer.WaveView;

import app.wire.core.Variant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Implements the callbacks of its own child views (VoiceButton, ComposeEditText, QuotedView,
 * AudioMessageView), of the keyboard host, of the emoji panel and of EventBus, so each of them
 * reports straight back to this panel; the constructor, attach, setReplyMessage, showAudioPreview
 * and ensureEmojiDrawer make those registrations.
 */
public class InputPanel extends LinearLayout implements VoiceButton.Listener, KeyboardHeightLayout.KeyboardOpenListener,
        EmojiPanel.EmojiEventListener, ComposeEditText.MediaListener, EventBus.NotificationListener,
        QuotedView.RowListener, AudioMessageView.AudioMessageDelegate {

  private static final String TAG = InputPanel.class.getSimpleName();

  /**
   * Holds at most one QuotedView for the reply being composed; hasReplyView reads its child count,
   * setReplyMessage adds or rebinds index 0 and clearReply removes it.
   */
  private final FrameLayout      replyContainer;
  /**
   * Holds at most one QuotedPagePreview, managed by setQuotedPage in the same way the reply
   * container is managed.
   */
  private final FrameLayout      quotedPageContainer;
  /**
   * A 48 dp strip in which the attachment bar and the recording waveform overlap;
   * openAttachmentMenu makes it visible, and only while it is visible does recording swap the bar
   * for the waves.
   */
  public        FrameLayout      recordingContainer;
  public        FrameLayout      waveContainer;
  public        IconTabBar       attachmentBar;
  public        LinearLayout     inputRow;
  public        EmojiDrawerIcon  emojiButton;
  public        ComposeEditText  composeEditText;
  public        AnimatedLinearLayout cameraHolder;
  public        AnimatedLinearLayout sendHolder;
  public        FrameLayout      slideToCancelView;
  /**
   * Each LazyView builds its view on the first get(); isResolved tells whether that has happened,
   * which is why the code checks it before a first get when the new view must be styled or wired
   * only once.
   */
  private final LazyView<AudioMessageView> audioPreviewHolder;
  public        LazyView<TextView>         statusHolder;
  private final LazyView<EmojiPanel>       emojiDrawerHolder;

  /**
   * Message being replied to, or null; passed to MessageSender on sends and to AudioPlayer when
   * recording starts, and cleared by clearReply.
   */
  private MessageItem      replyMessage;
  /**
   * Set only by attach; getHostActivity, the pickers and the permission request all go through it,
   * so they need attach to have run.
   */
  private ToolbarFragment fragmentHost;

  public ImageButton              translateButton;
  public ImageButton              cameraButton;
  public ImageButton              sendButton;
  public WaveView  topWaveView;
  public WaveView  bottomWaveView;
  public  VoiceButton             voiceButton;
  private TextView                cancelButton;
  private SlideCancelHelper              slideCancel;
  private View                    dividerView;
  private ImageButton                    sendVoiceButton;
  /**
   * Set by EVENT_RECORD_START and cleared on stop or error, so the stop branch of onEvent reports
   * a finished recording only when a start was seen.
   */
  private boolean                 voiceRecordingStarted;
  private RecordTimer                    recordTimer;

  /**
   * Time in ms of the last typing notice; the watcher sends a new one only when this is over 5000
   * ms old, and sendCurrentText resets it to 0 so the next keystroke notifies at once.
   */
  private long          lastTypingTime;
  /**
   * Taken from presenter.getRecipientId() in attach: a user id when positive, the negation of a
   * chat id when negative, so -chatId is what ChatManager.getChat and the "chat_id" extras
   * receive.
   */
  private long          chatId;
  private KeyboardInputView   inputHost;
  /**
   * Starts true only when the app's own emoji button is shown; toggleEmojiKeyboard and
   * showEmojiKeyboard overwrite it, and the recording fades read it to decide whether the emoji
   * button fades too.
   */
  private boolean emojiOpen;
  /**
   * Path the camera app is asked to record into; set in attachVideo before the permission request,
   * read by the request code 3 branch of onActivityResult, and set to null when no camera app is
   * found.
   */
  private String     pendingVideoPath;
  private ChatPresenter presenter;
  /**
   * Link preview attached to outgoing text, or null after setQuotedPage disables it.
   */
  private WebPage quotedPage;

  /**
   * Passed to presenter.onTextEdited; ComposeTextWatcher sets it back to true when the field turns
   * blank or more than two characters arrive in one edit.
   */
  private boolean enableMentions = true;
  private TapTargetView moneyTip;

  // The parts of the panel under the names the conversation screen uses.
  public final ComposeEditText editText;
  public final IconTabBar attachBar;
  public final LinearLayout inputContainer;
  public final FrameLayout actionsContainer;
  public final ButtonHolder emojiBar;
  public final ButtonHolder attachmentIcon;
  /**
   * Screen last given to openAttachmentMenu, compared there by identity to skip re-attaching;
   * release clears it.
   */
  private Delegate delegate;

  public InputPanel(Context context) {
    super(context);

    // Clipping is turned off here and on each nested container, so a child can draw past its
    // parent's bounds; composeRow's drawChild clips the text field back in.
    setClipChildren(false);
    setClipToPadding(false);
    setGravity(Gravity.CENTER_VERTICAL);
    setOrientation(VERTICAL);

    // Children are added top to bottom: reply, link preview, attachment/recording strip, input
    // frame; createEmojiDrawer appends the emoji panel after these, so the drawer sits below the
    // input.
    this.replyContainer = new FrameLayout(context);
    addView(replyContainer, LayoutParamsFactory.createLinearParams(MATCH_PARENT, WRAP_CONTENT));

    this.quotedPageContainer = new FrameLayout(context);
    addView(quotedPageContainer, LayoutParamsFactory.createLinearParams(MATCH_PARENT, WRAP_CONTENT));

    this.recordingContainer = new FrameLayout(context);
    addView(recordingContainer, LayoutParamsFactory.createLinearParams(MATCH_PARENT, Utils.dpToPxRounded(48)));

    // Two 24 dp waves fill the 48 dp strip, one at the top and one at the bottom; the bottom one
    // is flipped with scaleY -1 so the pair mirror each other about the middle.
    waveContainer = new FrameLayout(context) {
      {
        addView(topWaveView = new WaveView(context), LayoutParamsFactory.createFrameParams(MATCH_PARENT, Utils.dpToPxRounded(24)));
        topWaveView.setShaderColor1(ThemeColors.ACCENT);
        topWaveView.setShaderColor2(ThemeColors.ACCENT);
        topWaveView.setMainWaveEnabled(false);

        addView(bottomWaveView = new WaveView(context), LayoutParamsFactory.createFrameParamsWithGravity(MATCH_PARENT, Utils.dpToPxRounded(24), Gravity.BOTTOM));
        bottomWaveView.setShaderColor1(ThemeColors.ACCENT);
        bottomWaveView.setShaderColor2(ThemeColors.ACCENT);
        bottomWaveView.setMainWaveEnabled(false);
        bottomWaveView.setScaleY(-1);
      }
    };
    recordingContainer.addView(waveContainer, LayoutParamsFactory.createFrameParams(MATCH_PARENT, MATCH_PARENT));

    // Added after waveContainer, so the bar draws over the waves in the same frame until recording
    // fades it out.
    this.attachmentBar = new IconTabBar(context);
    recordingContainer.addView(attachmentBar, LayoutParamsFactory.createFrameParams(MATCH_PARENT, Utils.dpToPxRounded(48)));
    // Frame in which the text row and the slide-to-cancel overlay share the same space; the lazily
    // built audio preview and status text are later added on top of both.
    FrameLayout inputFrame = new FrameLayout(context);
    addView(inputFrame, LayoutParamsFactory.createLinearParams(MATCH_PARENT, WRAP_CONTENT));
    inputFrame.setClipToPadding(false);
    inputFrame.setClipChildren(false);

    this.inputRow = new LinearLayout(context);
    inputFrame.addView(inputRow, LayoutParamsFactory.createFrameParams(MATCH_PARENT, WRAP_CONTENT));
    inputRow.setOrientation(HORIZONTAL);
    inputRow.setClipChildren(false);
    inputRow.setClipToPadding(false);

    // 8 dp gap that stands in for the emoji button when system emoji are used; the preference
    // check further down makes exactly one of the two visible.
    View spacerView = new View(context);
    inputRow.addView(spacerView, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(8), 1));
    spacerView.setVisibility(View.GONE);

    this.emojiButton = new EmojiDrawerIcon(context);
    inputRow.addView(emojiButton, LayoutParamsFactory.createLinearParamsWithGravity(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48), Gravity.BOTTOM));
    emojiButton.setBackground(KeyboardUtils.getBackground(context));

    // Only the text field is clipped, to the row's measured size, because clipChildren is off for
    // this row; the button frame beside it still draws unclipped.
    final LinearLayout composeRow = new LinearLayout(context) {
      @Override
      protected boolean drawChild(Canvas canvas, View child, long downTime) {
        if (child == composeEditText) {
          int saveCount = canvas.save();
          canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight());
          boolean b = super.drawChild(canvas, child, downTime);
          canvas.restoreToCount(saveCount);
          return b;
        }
        return super.drawChild(canvas, child, downTime);
      }
    };
    inputRow.addView(composeRow, LayoutParamsFactory.createLinearParams(MATCH_PARENT, WRAP_CONTENT));
    composeRow.setClipChildren(false);
    composeRow.setClipToPadding(false);

    composeEditText = new ComposeEditText(context);
    // Width 0 with weight 1 lets the text field take whatever width the button column leaves.
    LayoutParams layoutParams = LayoutParamsFactory.createLinearParamsFull(0, WRAP_CONTENT, Gravity.CENTER_VERTICAL, 0, 0, Utils.dpToPxRounded(8), 0);
    layoutParams.weight = 1.0f;
    composeRow.addView(composeEditText, layoutParams);
    // The id is the target of setNextFocusLeftId on the translate and send buttons, so focus
    // moving left from them lands back on the field.
    composeEditText.setId(R.id.compose_text);
    composeEditText.setMinHeight(Utils.dpToPxRounded(48));
    composeEditText.setHint(R.string.message);
    composeEditText.requestFocus();
    composeEditText.setPadding(Utils.dpToPxRounded(2), Utils.dpToPxRounded(11), Utils.dpToPxRounded(2), Utils.dpToPxRounded(12));
    composeEditText.setBackground(null);
    // The field grows to seven lines and scrolls past that, with the vertical scrollbar drawn over
    // the padding.
    composeEditText.setMaxLines(7);
    composeEditText.setCursorSize(Utils.dpToPxRounded(20));
    composeEditText.setCursorColor(ThemeColors.resolveColor(ThemeColors.ACCENT_TEXT));
    composeEditText.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));
    composeEditText.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    composeEditText.setVerticalScrollBarEnabled(true);
    composeEditText.setGravity(Gravity.CENTER_VERTICAL);
    composeEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

    ComposeEditText editText = composeEditText;
    // The flags are ORed onto the existing input type so the keyboard capitalizes sentences,
    // allows new lines and autocorrects; whether enter sends is decided in the key and
    // editor-action listeners instead.
    editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

    final FrameLayout buttonFrame = new FrameLayout(context);
    composeRow.addView(buttonFrame, LayoutParamsFactory.createLinearParams(WRAP_CONTENT, MATCH_PARENT));
    buttonFrame.setClipChildren(false);
    buttonFrame.setClipToPadding(false);

    // Camera and voice buttons, shown while the text is empty; sendHolder sits in the same frame
    // at the end edge, and updateSendButton shows one holder and hides the other.
    this.cameraHolder = new AnimatedLinearLayout(context) {
      {
        addView(cameraButton = new ImageButton(context), LayoutParamsFactory.createLinearParamsWithGravity(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48), Gravity.BOTTOM));
        cameraButton.setBackground(ContextCompat.getDrawable(context, R.drawable.touch_highlight_background));
        cameraButton.setImageResource(R.drawable.outline_photo_camera_black_24);
        cameraButton.setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_700));

        addView(voiceButton = new VoiceButton(context), LayoutParamsFactory.createLinearParamsWithGravity(Utils.dpToPxRounded(48), MATCH_PARENT, Gravity.BOTTOM));
        voiceButton.setClipToPadding(false);
        voiceButton.setClipChildren(false);
      }
    };
    buttonFrame.addView(cameraHolder, LayoutParamsFactory.createFrameParamsWithGravity(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM));
    cameraHolder.setClipChildren(false);
    cameraHolder.setClipToPadding(false);

    // Starts GONE. The translate button inside is hidden when translation is disabled in the
    // preferences at construction time; later preference changes are not picked up here.
    this.sendHolder = new AnimatedLinearLayout(context) {
      {
        addView(translateButton = new ImageButton(context), LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48)));
        translateButton.setBackground(ContextCompat.getDrawable(context, R.drawable.touch_highlight_background));
        translateButton.setImageResource(R.drawable.round_translate_black_24);
        translateButton.setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_700));
        translateButton.setNextFocusLeftId(R.id.compose_text);
        if (!AppPreferences.getInstance().isTranslationEnabled()) {
          translateButton.setVisibility(View.GONE);
        }

        addView(sendButton = new ImageButton(context), LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48)));
        sendButton.setBackground(ContextCompat.getDrawable(context, R.drawable.touch_highlight_background));
        sendButton.setImageResource(R.drawable.ic_send_24dp);
        sendButton.setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_700));
        sendButton.setNextFocusLeftId(R.id.compose_text);
      }
    };
    buttonFrame.addView(sendHolder, LayoutParamsFactory.createFrameParamsWithGravity(WRAP_CONTENT, Utils.dpToPxRounded(48), Gravity.END | Gravity.BOTTOM));
    sendHolder.setVisibility(View.GONE);

    // Overlay used during a voice recording: the slide hint, a divider, the blinking mic, the
    // elapsed-time label, and the cancel and send buttons that onVoiceRecordReset brings in. Every
    // part starts hidden or invisible; onVoiceRecordStart reveals the hint, divider, mic and
    // label.
    slideToCancelView = new FrameLayout(context) {
      {
        TextView slideText = new TextView(context);
        addView(slideText, LayoutParamsFactory.createFrameParamsWithGravity(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        slideText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_left_blue_grey_300_18dp, 0, 0, 0);
        slideText.setGravity(Gravity.CENTER_VERTICAL);
        slideText.setText(R.string.slide_to_cancel);
        slideText.setAllCaps(false);
        slideText.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));
        slideText.setVisibility(View.GONE);
        slideText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        slideText.setTypeface(Fonts.medium());
        slideCancel = new SlideCancelHelper(slideText);
        dividerView = new View(context);

        addView(dividerView, LayoutParamsFactory.createFrameParams(Utils.dpToPxRounded(80), MATCH_PARENT));
        dividerView.setBackgroundColor(Color.WHITE);
        dividerView.setVisibility(View.GONE);

        ImageView micIcon = new ImageView(context);
        addView(micIcon, LayoutParamsFactory.createFrameParamsFull(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(14), 0, 0, 0));
        micIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        micIcon.setImageResource(R.drawable.ic_mic_blue_grey_500_24dp);
        micIcon.setColorFilter(ColorUtils.getResolvedColor(R.color.red_400));
        micIcon.setVisibility(View.INVISIBLE);

        TextView recordLabel = new TextView(context);
        addView(recordLabel, LayoutParamsFactory.createFrameParamsFull(WRAP_CONTENT, MATCH_PARENT, 0, Utils.dpToPxRounded(40), 0, 0, 0));
        recordLabel.setEllipsize(null);
        recordLabel.setGravity(Gravity.CENTER_VERTICAL);
        recordLabel.setSingleLine();
        recordLabel.setTextColor(ThemeColors.resolveColor(ThemeColors.PRIMARY_TEXT));
        recordLabel.setTypeface(Fonts.regular());
        recordLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        recordLabel.setVisibility(View.GONE);
        // The timer writes into recordLabel and blinks micIcon; once a recording has run for 24
        // hours (86400 s) it calls onRecordTimeout once.
        recordTimer = new RecordTimer(recordLabel, micIcon, TimeUnit.HOURS.toSeconds(24), () -> onRecordTimeout());

        cancelButton = new TextView(context);
        addView(cancelButton, LayoutParamsFactory.createFrameParamsFull(WRAP_CONTENT, MATCH_PARENT, Gravity.CENTER_HORIZONTAL, 0, 0, Utils.dpToPxRounded(8), 0));
        cancelButton.setEllipsize(null);
        cancelButton.setGravity(Gravity.CENTER_VERTICAL);
        cancelButton.setPadding(Utils.dpToPxRounded(4), Utils.dpToPxRounded(4), Utils.dpToPxRounded(4), Utils.dpToPxRounded(4));
        cancelButton.setText(R.string.cancel);
        cancelButton.setAllCaps(true);
        cancelButton.setTypeface(Fonts.medium());
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        cancelButton.setTextColor(ColorUtils.getResolvedColor(R.color.red_400));
        cancelButton.setVisibility(View.GONE);

        sendVoiceButton = new ImageButton(context);
        addView(sendVoiceButton, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(48), MATCH_PARENT, Gravity.END));
        sendVoiceButton.setBackgroundResource(R.drawable.circle_touch_highlight_background);
        sendVoiceButton.setImageResource(R.drawable.ic_send_24dp);
        sendVoiceButton.setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_700));
        sendVoiceButton.setVisibility(View.GONE);
      }

      // Reached from RecordTimer.run when the time limit passes; hands true to the voice button's
      // setRecordingLocked.
      private void onRecordTimeout() {
        InputPanel.this.voiceButton.setRecordingLocked(true);
      }
    };
    inputFrame.addView(slideToCancelView, LayoutParamsFactory.createFrameParamsWithGravity(MATCH_PARENT, Utils.dpToPxRounded(48), Gravity.BOTTOM));
    slideToCancelView.setClipChildren(false);
    slideToCancelView.setClipToPadding(false);

    // Nothing is built until first use: the audio preview and status text go into inputFrame over
    // the text row, the emoji drawer into the panel itself.
    this.audioPreviewHolder = new LazyView<>(() -> createAudioPreview(context, inputFrame));
    this.statusHolder = new LazyView<>(() -> createStatusText(context, inputFrame));
    this.emojiDrawerHolder = new LazyView<>(() -> createEmojiDrawer(context));

    // In a dark theme the hint, text and cancel colors are replaced with theme colors; the light
    // theme keeps the blue-grey and red set above.
    boolean lightTheme = AppPreferences.getInstance().isUseLightTheme();
    if (!lightTheme) {
      composeEditText.setHintTextColor(ThemeColors.resolveColor(ThemeColors.ACCENT_TEXT));
      composeEditText.setTextColor(ThemeColors.resolveColor(ThemeColors.PRIMARY_TEXT));
      cancelButton.setTextColor(ThemeColors.resolveColor(ThemeColors.SECONDARY_TEXT));
    }
    tintDefaultButtons(translateButton, sendButton, cameraButton, voiceButton.micButton);

    // Shared background for the attachment bar and both preview containers, so those strips match
    // each other.
    int attachmentBg = lightTheme ? 0xFFF2F5F7 : ThemeColors.resolveColor(ThemeColors.SURFACE);
    attachmentBar.setBackgroundColor(attachmentBg);
    tintButtons(DataManager.getInstance().isLightThemeEnabled() ? ColorUtils.getResolvedColor(R.color.blue_grey_500) : ThemeColors.resolveColor(ThemeColors.ICON), attachmentBar.buttons);

    replyContainer.setBackgroundColor(attachmentBg);
    quotedPageContainer.setBackgroundColor(attachmentBg);
    inputFrame.setBackgroundColor(ThemeColors.resolveColor(ThemeColors.PANEL));
    dividerView.setBackgroundColor(ThemeColors.resolveColor(ThemeColors.PANEL));
    recordingContainer.setBackgroundColor(ThemeColors.resolveColor(ThemeColors.PANEL));
    // Both waves start at amplitude 1 against a maximum of 600; EVENT_AMPLITUDE later feeds the
    // recorder level into setAmplitude.
    topWaveView.setMaxAmplitude(600.0f);
    bottomWaveView.setMaxAmplitude(600.0f);
    topWaveView.setAmplitude(1.0f);
    bottomWaveView.setAmplitude(1.0f);
    topWaveView.setAmplitudeSpeed(0.1f);
    bottomWaveView.setAmplitudeSpeed(0.1f);

    voiceButton.setListener(this);
    cancelButton.setOnClickListener(view -> onCancelClick(view));
    sendVoiceButton.setOnClickListener(view -> onSendRecordClick(view));
    tintDefaultButtons(sendVoiceButton);

    // With the app's own emoji the button is shown and wired to toggleEmojiKeyboard; with system
    // emoji the button is hidden and the spacer takes its place.
    if (!AppPreferences.getInstance().isUseSystemEmoji()) {
      spacerView.setVisibility(View.GONE);
      emojiButton.setVisibility(View.VISIBLE);
      emojiButton.setOnClickListener(view -> onEmojiClick(view));
      emojiOpen = true;
      emojiButton.refreshIcons();
    } else {
      emojiButton.setVisibility(View.GONE);
      spacerView.setVisibility(View.VISIBLE);
      emojiOpen = false;
    }

    // On API 23 and later the text selection menu is filled through onExtendMenu; below that only
    // the field's extend-menu flag is set.
    if (Build.VERSION.SDK_INT >= 23) {
      composeEditText.setExtendMenuDelegate(menu -> onExtendMenu(menu));
    } else {
      composeEditText.setExtendMenuEnabled(true);
    }

    // One ComposeTextWatcher serves as the field's key, text, click and focus listener, so those
    // callbacks share lastTextLength and ctrlPressed; one SendActionListener handles both the send
    // button and the keyboard's editor action.
    SendActionListener sendActionListener = new SendActionListener();
    ComposeTextWatcher composeTextWatcher = new ComposeTextWatcher();
    // Sends the trimmed text through presenter.sendText rather than sendTextMessage, so this path
    // neither splits long text nor clears the field or the reply here.
    translateButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        InputPanel.getPresenter(InputPanel.this).sendText(InputPanel.this.composeEditText.getTextTrimmed());
      }
    });
    translateButton.setEnabled(true);
    sendButton.setOnClickListener(sendActionListener);
    sendButton.setEnabled(true);
    composeEditText.setOnKeyListener(composeTextWatcher);
    composeEditText.addTextChangedListener(composeTextWatcher);
    composeEditText.setOnEditorActionListener(sendActionListener);
    composeEditText.setOnClickListener(composeTextWatcher);
    composeEditText.setOnFocusChangeListener(composeTextWatcher);

    // Mention queries from the field go through onMentionQuery, which drops them while no
    // presenter is attached.
    composeEditText.setMediaListener(this);
    composeEditText.setMentionQueryChangedListener(query -> onMentionQuery(query));

    this.editText = composeEditText;
    attachBar = attachmentBar;
    inputContainer = inputRow;
    actionsContainer = recordingContainer;
    // The holders let the screen reset the selected, pressed and activated states of the emoji and
    // camera buttons.
    emojiBar = new ButtonHolder(emojiButton);
    attachmentIcon = new ButtonHolder(cameraButton);
  }

  private void onMentionQuery(String query) {
    if (presenter != null) {
      presenter.onMentionQuery(query);
    }
  }

  /**
   * Runs as the callback after the soft keyboard has been hidden in toggleEmojiKeyboard; builds
   * the drawer if needed, asks the keyboard host to show it in the keyboard's place and records it
   * as open.
   */
  private void showEmojiKeyboard() {
    ensureEmojiDrawer();
    inputHost.showInput(composeEditText, emojiDrawerHolder.get());
    emojiOpen = true;
  }

  /**
   * Callback of presenter.pickContact: when the flag is true the contact store is saved first; the
   * picker starts either way, with request code 1, which onActivityResult reads as a ListPayload.
   */
  private void handleContactResult(Boolean saved) {
    if (saved) {
      AppDataStore.getInstance().save();
    }
    AttachmentPicker.startContactPicker(fragmentHost, 1);
  }

  /**
   * Opens the media picker with a title naming the chat, multiple selection allowed, the draft
   * text when it is not blank, and a has_reply flag; the reply message itself is handed over
   * through ReplyMessageHolder.setPending because it is not put into the Bundle.
   */
  private void openForwardDialog() {
    Bundle bundle = new Bundle();
    bundle.putString("android.intent.extra.TITLE", getResources().getString(R.string.send_to__, presenter.getChatTitle()));
    bundle.putBoolean("extra_allow_multiple", true);

    // For chatId 42 the picker gets recipient_id 42; for -42 it gets chat_id 42.
    if (chatId > 0) {
      bundle.putInt("recipient_id", (int) chatId);
    } else {
      bundle.putLong("chat_id", -chatId);
    }

    if (!Utils.isBlank(composeEditText.getTextTrimmed())) {
      bundle.putString("android.intent.extra.TEXT", composeEditText.getTextTrimmed().toString());
    }

    if (replyMessage != null) {
      ReplyMessageHolder.setPending(replyMessage);
      bundle.putBoolean("has_reply", true);
    }
    Navigator.showFragment(fragmentHost.getHost(), new MediaPickerFragment(), bundle);
  }

  private void onLocationSettingsClicked(DialogInterface dialog, int which) {
    dialog.dismiss();
    openLocationSettings();
  }

  /**
   * Asks a camera app to record into file; the result returns to onActivityResult under request
   * code 3.
   */
  private void launchVideoCapture(File file) {
    Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");

    if (Build.VERSION.SDK_INT >= 24) {
      Uri fileUri = FileUris.getFileUri(file);
      intent.putExtra("output", fileUri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } else if (Build.VERSION.SDK_INT >= 18) {
      Uri fileUri = Uri.fromFile(file);
      intent.putExtra("output", fileUri);
    }
    intent.putExtra("android.intent.extra.sizeLimit", 1073741824);
    try {
      getHostActivity().startActivityForResult(intent, 3);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
      pendingVideoPath = null;
      Toast.makeText(getHostActivity(), R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Adapts a Runnable to an OnClickListener; the clicked view is ignored.
   */
  private static void runOnClick(Runnable runnable, View view) {
    runnable.run();
  }

  /**
   * The drawer is appended to this vertical layout, after the input frame, so it appears below the
   * text row.
   */
  private EmojiPanel createEmojiDrawer(Context context) {
    EmojiPanel emojiPanel = new EmojiPanel(context, false);
    addView(emojiPanel, LayoutParamsFactory.createLinearParams(MATCH_PARENT, WRAP_CONTENT));
    return emojiPanel;
  }

  /**
   * Only group chats (negative chatId) are checked: when the group forbids files this shows a
   * toast and returns true. For a positive chatId the result is false.
   */
  private boolean isFileSendRestricted() {
    if (chatId < 0) {
      boolean canSend = ChatManager.getInstance().getChat(-chatId).canSendFiles();
      if (canSend) {
        return false;
      }
      Toast.makeText(getHostActivity(), R.string.the_admins_of_this_group_have_restricted_you_from_sending_files_here, Toast.LENGTH_SHORT).show();
      return true;
    }
    return false;
  }

  /**
   * Skipped while files are restricted or AudioPlayer is recording; opens PaintFragment for result
   * with request code 6, whose result onActivityResult sends as a photo.
   */
  private void attachDrawing() {
    if (!isFileSendRestricted() && !AudioPlayer.getInstance().isRecording()) {
      Bundle bundle = new Bundle();
      if (chatId > 0) {
        bundle.putInt("recipient_id", (int) chatId);
      } else {
        bundle.putLong("chat_id", -chatId);
      }
      Navigator.showFragmentForResult(getHostActivity(), PaintFragment.class, bundle, 6, fragmentHost);
    }
  }

  /**
   * Audio picker result returns under request code 2 as a list of selected music.
   */
  private void attachMusic() {
    if (!isFileSendRestricted() && !AudioPlayer.getInstance().isRecording()) {
      AttachmentPicker.startAudioPicker(fragmentHost, 2, chatId);
    }
  }

  /**
   * Groups are checked with canSendContacts rather than isFileSendRestricted and get their own
   * toast; the picker starts from handleContactResult once presenter.pickContact calls back.
   */
  private void attachContact() {
    if (!AudioPlayer.getInstance().isRecording()) {
      if (chatId < 0 && !ChatManager.getInstance().getChat(-chatId).canSendContacts()) {
        Toast.makeText(getHostActivity(), R.string.the_admins_of_this_group_have_restricted_you_from_sending_contacts_here, Toast.LENGTH_SHORT).show();
        return;
      }
      presenter.pickContact(contactSaved -> handleContactResult(contactSaved));
    }
  }

  /**
   * Builds a target named VID_<timestamp>_<chatId>.mp4 in the media directory, stores its path in
   * pendingVideoPath before asking for the camera permission, and launches the camera only from
   * the permission callback.
   */
  private void attachVideo() {
    if (!isFileSendRestricted() && !AudioPlayer.getInstance().isRecording()) {
      File mediaDir = MediaFiles.getMediaDir(9, true);
      File videoFile = new File(mediaDir, "VID_" + MediaFiles.timestampFormat.format(System.currentTimeMillis()) + "_" + chatId + ".mp4");
      pendingVideoPath = videoFile.getAbsolutePath();
      presenter.requestVideoPermission(() -> launchVideoCapture(videoFile));
    }
  }

  /**
   * Hides the keyboard and opens ReceivingAccountFragment with the recipient id as user_id;
   * reached from attachment slot 3 when canSendMoney is true.
   */
  private void openMoneyTransfer() {
    if (!AudioPlayer.getInstance().isRecording()) {
      KeyboardUtils.hideActivityKeyboard(getHostActivity());
      Bundle bundle = new Bundle();
      bundle.putInt("user_id", (int) presenter.getRecipientId());
      Navigator.showFragment(getHostActivity(), new ReceivingAccountFragment(), bundle);
    }
  }

  /**
   * The overlay's send button stops the recording through voiceButton.stopRecording, the same call
   * sendAudio and suspend(true) make.
   */
  private void onSendRecordClick(View view) {
    stopVoiceInput();
  }

  /**
   * The overlay's cancel button hands false to setRecordingLocked, the same call release and
   * suspend(false) make on a running recording.
   */
  private void onCancelClick(View view) {
    voiceButton.setRecordingLocked(false);
  }

  private void openLocationSettings() {
    getHostActivity().startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
  }

  /**
   * The picker returns under request code 4; with location services off, a dialog offers to open
   * the system location settings instead.
   */
  private void attachLocation() {
    if (!AudioPlayer.getInstance().isRecording()) {
      if (chatId < 0 && !ChatManager.getInstance().getChat(-chatId).canSendContacts()) {
        Toast.makeText(getHostActivity(), R.string.the_admins_of_this_group_have_restricted_you_from_sending_location_here, Toast.LENGTH_SHORT).show();
        return;
      }
      if (Utils.isLocationEnabled()) {
        AttachmentPicker.startLocationPicker(fragmentHost, 4);
      } else {
        DialogBuilder.create(getContext())
                .setTitle(R.string.location_disabled)
                .setMessage(R.string.location_disabled_desc)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, (d, w) -> onLocationSettingsClicked(d, w))
                .show();
      }
    }
  }

  /**
   * Documents come back under request code 5 as FileItem entries.
   */
  private void attachDocument() {
    if (!isFileSendRestricted() && !AudioPlayer.getInstance().isRecording()) {
      AttachmentPicker.startDocumentPicker(fragmentHost, 5, chatId);
    }
  }

  public void stopVoiceInput() {
    voiceButton.stopRecording();
  }

  /**
   * Returns true when something was sent. Text longer than maxMessageLength is cut into
   * consecutive slices, each parsed and sent as its own message; otherwise non-empty text goes as
   * one message, and empty text sends nothing and returns false.
   */
  private boolean sendTextMessage(CharSequence charSequence) {
    int part = 0;
    boolean hasText = false;
    float maxMessageLength = ChatManager.getInstance().maxMessageLength;
    ArrayList<Variant> entities;
    if (((float) charSequence.length()) > maxMessageLength) {
      float length = (float) charSequence.length();
      // For 2500 characters and a limit of 1000, parts is ceil(2.5) = 3 and the slices are [0,
      // 1000), [1000, 2000) and [2000, 2500); Math.min caps the last end at the text length.
      int parts = (int) Math.ceil((double) (((float) charSequence.length()) / maxMessageLength));
      // Long texts are split into several messages; only the first one carries the reply and page preview
      while (part < parts) {
        CharSequence[] converted = new CharSequence[]{charSequence.subSequence((int) (((float) part) * maxMessageLength), (int) Math.min(((float) (part + 1)) * maxMessageLength, length))};
        // parseMarkdown receives the slice in an array and the text is read back from slot 0
        // afterwards, so whatever the parser leaves there is what is sent along with the returned
        // entities.
        entities = ChatSyncManager.parseMarkdown(converted);
        MessageSender.getInstance().sendText(converted[0].toString(), chatId, part == 0 ? replyMessage : null, part == 0 ? quotedPage : null, null, null, null, null, null, false, null, null, null, entities, null, 0, 0, null, null);
        part++;
      }
      return true;
    }

    if (charSequence.length() != 0) {
      hasText = true;
    }

    if (hasText) {
      CharSequence[] converted = new CharSequence[]{charSequence};
      entities = ChatSyncManager.parseMarkdown(converted);
      MessageSender.getInstance().sendText(converted[0].toString(), chatId, replyMessage, quotedPage, null, null, null, null, null, false, null, null, null, entities, null, 0, 0, null, null);
    }
    return hasText;
  }

  /**
   * After a successful send the field and the reply are cleared and the typing time reset, so the
   * next keystroke notifies again; the presenter then gets the sent text. Empty text changes
   * nothing.
   */
  private void sendCurrentText() {
    CharSequence textTrimmed = composeEditText.getTextTrimmed();
    if (sendTextMessage(textTrimmed)) {
      clearText();
      clearReply();
      lastTypingTime = 0L;
      presenter.onDraftChanged(textTrimmed);
    }
  }

  /**
   * Lets the field add its own entries to the text selection menu.
   */
  private void onExtendMenu(Menu menu) {
    composeEditText.fillExtendMenu(menu, true);
  }

  /**
   * Runs through Utils.post from onDelete and only logs whether the file was removed.
   */
  private static void deleteAudioFile(String path) {
    boolean deleted = new File(path).delete();
    AppLog.logMessage("Delete audio to send message " + deleted);
  }

  /**
   * requireActivity throws IllegalStateException when the fragment has no activity, and
   * fragmentHost is only set by attach.
   */
  private FragmentActivity getHostActivity() {
    return fragmentHost.requireActivity();
  }

  /**
   * Hides the overlay's buttons, slides the hint out and stops the timer, returning the recorded
   * milliseconds at once; the input row fades back in only when the slide-out future resolves, 200
   * ms later.
   */
  private long finishVoiceRecord() {
    cancelButton.setVisibility(View.GONE);
    sendVoiceButton.setVisibility(View.GONE);
    dividerView.setVisibility(View.GONE);
    ListenableFuture<Void> slidOut = slideCancel.slideOut();
    long elapsed = recordTimer.stopTimer();
    slidOut.addListener(new FailingListener<Void>() {
      @Override
      public void onSuccess(Void result) {
        if (InputPanel.isEmojiOpen(InputPanel.this)) {
          ViewAnimations.fadeIn(InputPanel.this.emojiButton, 150);
        }
        ViewAnimations.fadeIn(InputPanel.this.composeEditText, 150);
        ViewAnimations.fadeIn(InputPanel.this.cameraButton, 150);
        ViewAnimations.fadeIn(InputPanel.this.voiceButton.micButton, 150);
        // The waves replace the attachment bar at start only when the strip is visible, so the
        // swap back is made under the same check.
        if (InputPanel.this.recordingContainer.getVisibility() == View.VISIBLE) {
          ViewAnimations.fadeIn(InputPanel.this.attachmentBar, 150);
          ViewAnimations.fadeOut(InputPanel.this.waveContainer, 150);
        }
      }
    });
    return elapsed;
  }

  private void onEmojiClick(View view) {
    toggleEmojiKeyboard();
  }

  /**
   * While recording, the camera/voice holder stays and the send holder is hidden. Otherwise empty
   * trimmed text shows the camera holder and any other text the send holder; a null Editable also
   * falls to the send side.
   */
  private void updateSendButton() {
    if (isVoiceRecording()) {
      cameraHolder.show();
      sendHolder.hideImmediately();
      return;
    }
    AnimatedLinearLayout hiddenHolder;
    if (composeEditText.getText() != null && composeEditText.getTextTrimmed().length() == 0) {
      cameraHolder.show();
      hiddenHolder = sendHolder;
    } else {
      sendHolder.show();
      hiddenHolder = cameraHolder;
    }
    hiddenHolder.hideImmediately();
  }

  /**
   * Covers the text row at full width and 48 dp height; hiding it again goes through the view's
   * reset in hideAudioPreview.
   */
  private static AudioMessageView createAudioPreview(Context context, FrameLayout inputFrame) {
    AudioMessageView audioMessageView = new AudioMessageView(context);
    inputFrame.addView(audioMessageView, LayoutParamsFactory.createFrameParams(MATCH_PARENT, Utils.dpToPxRounded(48)));
    return audioMessageView;
  }

  /**
   * Starts with the group writing-restriction message; showStatusText replaces the text and
   * styling.
   */
  private static TextView createStatusText(Context context, FrameLayout inputFrame) {
    TextView textView = new TextView(context, null, 0, R.style.TextAppearance_MaterialComponents_Caption);
    inputFrame.addView(textView, LayoutParamsFactory.createFrameParams(MATCH_PARENT, Utils.dpToPxRounded(48)));
    textView.setGravity(Gravity.CENTER);
    textView.setClickable(true);
    textView.setPadding(Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0);
    textView.setText(R.string.the_admins_of_this_group_have_restricted_you_from_writing_here);
    return textView;
  }

  /**
   * These package-level static helpers read or write the panel's private state for the listener
   * classes and callbacks below.
   */
  static KeyboardInputView getInputHost(InputPanel panel) {
    return panel.inputHost;
  }

  static void setEnableMentions(InputPanel panel, boolean value) {
    panel.enableMentions = value;
  }

  static boolean getEnableMentions(InputPanel panel) {
    return panel.enableMentions;
  }

  static long getLastTypingTime(InputPanel panel) {
    return panel.lastTypingTime;
  }

  static void setLastTypingTime(InputPanel panel, long value) {
    panel.lastTypingTime = value;
  }

  static boolean isEmojiOpen(InputPanel panel) {
    return panel.emojiOpen;
  }

  static void sendFromAction(InputPanel panel) {
    panel.sendCurrentText();
  }

  static void refreshSendButton(InputPanel panel) {
    panel.updateSendButton();
  }

  static String getPendingVideoPath(InputPanel panel) {
    return panel.pendingVideoPath;
  }

  static ChatPresenter getPresenter(InputPanel panel) {
    return panel.presenter;
  }

  static long getChatId(InputPanel panel) {
    return panel.chatId;
  }

  /**
   * Moves the slide-to-cancel hint with the finger and hides it when the recording ends.
   */
  private static class SlideCancelHelper {
    private final View slideView;

    SlideCancelHelper(View slideView) {
      this.slideView = slideView;
    }

    /**
     * Hides the hint at once, plays a zero-length animation from its translationX back to 0 with
     * alpha 1 to 0, and resolves the returned future from a 200 ms post on the hint view;
     * finishVoiceRecord waits on that future before fading the row back.
     */
    ListenableFuture<Void> slideOut() {
      SettableFuture<Void> settableFuture = new SettableFuture<>();
      AnimationSet animationSet = new AnimationSet(true);
      animationSet.addAnimation(new TranslateAnimation(0, this.slideView.getTranslationX(), 0, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f));
      animationSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
      animationSet.setDuration(0);
      animationSet.setFillBefore(true);
      animationSet.setFillAfter(false);
      this.slideView.postDelayed(() -> resolveAfterSlide(settableFuture), 200);
      this.slideView.setVisibility(View.GONE);
      this.slideView.startAnimation(animationSet);
      return settableFuture;
    }

    /**
     * Fades the hint in over 150 ms when a recording starts.
     */
    void showSlide() {
      ViewAnimations.fadeIn(slideView, 150);
    }

    /**
     * From and to are both offset, in absolute pixels, with fill-after. This holds the hint at
     * offset until the next animation, and Y stays 0.
     */
    void slideTo(float offset) {
      Animation animation = new TranslateAnimation(0, offset, 0, offset, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
      animation.setDuration(0);
      animation.setFillAfter(true);
      animation.setFillBefore(true);
      slideView.startAnimation(animation);
    }

    /**
     * Completes the slide-out future with no value.
     */
    private static void resolveAfterSlide(SettableFuture<Void> settableFuture) {
      settableFuture.set(null);
    }
  }

  /**
   * Shows elapsed recording time: startTimer records the start and posts this Runnable every
   * second on AppShell.handler, and run refreshes the label until stopTimer zeroes startTime,
   * which ends the chain at the next run.
   */
  private static class RecordTimer implements Runnable {
    private final View              indicatorView;
    /**
     * Recording limit in seconds; run calls onTimeout when it is reached.
     */
    private final long              durationSeconds;
    private final Runnable          onTimeout;
    private       long              startTime;
    private final TextView          label;

    private RecordTimer(TextView label, View indicatorView, long durationSeconds, Runnable onTimeout) {
      this.label = label;
      this.indicatorView = indicatorView;
      this.durationSeconds = durationSeconds;
      this.onTimeout = onTimeout;
      label.setTextColor(ThemeColors.resolveColor(ThemeColors.PRIMARY_TEXT));
    }

    /**
     * Repeats forever on a 1000 ms cycle shaped by triangleWave.
     */
    private static Animation createBlinkAnimation() {
      AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
      alphaAnimation.setInterpolator(blinkInterpolator());
      alphaAnimation.setRepeatCount(Animation.INFINITE);
      alphaAnimation.setDuration(1000);
      return alphaAnimation;
    }

    private static Interpolator blinkInterpolator() {
      return input -> triangleWave(input);
    }

    /**
     * Maps the animation fraction to alpha: it rises over the first fifth, holds at 1, then falls.
     * For x = 0.1 the result is 0.5, for 0.5 it is 4 - 2.5 = 1.5 clamped to 1, for 0.7 it is 0.5,
     * and from 0.8 on it is 0, so the mic is dark for the last 200 ms of each 1000 ms blink.
     */
    private static float triangleWave(float x) {
      float mapped = x * 5.0f;
      if (mapped > 1.0f) {
        mapped = 4.0f - mapped;
      }
      return Math.max(0.0f, Math.min(1.0f, mapped));
    }

    /**
     * removeCallbacks before postDelayed keeps a repeated start from running two update chains;
     * the label starts at 00:00 from DateUtils.formatElapsedTime(0).
     */
    public void startTimer() {
      startTime = System.currentTimeMillis();
      label.setText(DateUtils.formatElapsedTime(0));
      ViewAnimations.fadeIn(label, 150);
      AppShell.handler.removeCallbacks(this);
      AppShell.handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
      indicatorView.setVisibility(View.VISIBLE);
      indicatorView.startAnimation(createBlinkAnimation());
    }

    /**
     * Returns the ms since startTimer; zeroing startTime makes the pending run do nothing, and the
     * label and mic fade to INVISIBLE.
     */
    public long stopTimer() {
      long elapsed = System.currentTimeMillis() - this.startTime;
      this.startTime = 0;
      ViewAnimations.fadeOutWithVisibility(this.label, 150, View.INVISIBLE);
      this.indicatorView.clearAnimation();
      ViewAnimations.fadeOutWithVisibility(this.indicatorView, 150, View.INVISIBLE);
      return elapsed;
    }

    @Override
    public void run() {
      // Example: 75 s after start the label reads 01:15 and the next tick is posted; once seconds
      // reach durationSeconds, onTimeout runs and nothing is reposted, so the label stops
      // updating.
      if (startTime > 0) {
        long elapsed = System.currentTimeMillis() - startTime;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed);
        if (seconds >= durationSeconds) {
          onTimeout.run();
        } else {
          label.setText(DateUtils.formatElapsedTime(seconds));
          AppShell.handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
        }
      }
    }
  }

  private class ComposeTextWatcher extends TextWatcherAdapter implements OnKeyListener, OnClickListener, OnFocusChangeListener {
    /**
     * Trimmed length before the current edit, taken in beforeTextChanged and compared in
     * afterTextChanged.
     */
    int lastTextLength;
    boolean ctrlPressed;
    /**
     * A single instance, so removeCallbacks can cancel the pending update before a new one is
     * posted.
     */
    final Runnable updateSendRunnable = () -> InputPanel.refreshSendButton(InputPanel.this);

    @Override
    public void afterTextChanged(Editable editable) {
      // The send/camera swap is needed only when the text turns empty or stops being empty, so
      // only then is an update posted, 50 ms later; edits within that window replace the pending
      // post.
      if (composeEditText.getTextTrimmed().length() == 0 || lastTextLength == 0) {
        composeEditText.removeCallbacks(updateSendRunnable);
        composeEditText.postDelayed(updateSendRunnable, (long) 50);
      }
      // A typing notice goes out only when the trimmed text grew and the last notice is over 5000
      // ms old: keystrokes at T and T + 3000 give one notice, and a keystroke at T + 6000 gives
      // the next.
      if (composeEditText.getTextTrimmed().length() > lastTextLength && InputPanel.getLastTypingTime(InputPanel.this) < System.currentTimeMillis() - 5000) {
        InputPanel.setLastTypingTime(InputPanel.this, System.currentTimeMillis());
        if (InputPanel.getPresenter(InputPanel.this) != null) {
          presenter.onTypingStarted();
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      lastTextLength = composeEditText.getTextTrimmed().length();
    }

    @Override
    public void onClick(View view) {
      // Tapping the field asks the keyboard host to focus it and show the soft keyboard.
      getInputHost(InputPanel.this).focusAndShowKeyboard(composeEditText);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
      // Enter on key down sends when Ctrl is held or the enter-sends preference is on.
      if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && (this.ctrlPressed || AppPreferences.getInstance().isEnterSends())) {
        InputPanel.sendFromAction(InputPanel.this);
        return true;
      } else if (keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT) {
        return false;
      } else {
        // Ctrl key state, so that Ctrl+Enter sends
        boolean down = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        // Any action other than ACTION_DOWN, such as key up, clears the flag; keys other than
        // enter and Ctrl return false so the field handles them.
        this.ctrlPressed = down;
        return true;
      }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      AppLog.logMessage("ON TEXT CHANGED " + charSequence + ";;" + start + ";;" + before + ";;" + count);
      if (InputPanel.getPresenter(InputPanel.this) != null) {
        // Mentions are switched back on when more than two characters arrive in one edit or the
        // field is blank.
        if (count > 2 || Utils.isBlank(charSequence)) {
          setEnableMentions(InputPanel.this, true);
        }
        // bulkEdit is true when before exceeds count + 1 or count exceeds before by more than 2:
        // pasting 10 characters gives 10 > 2, deleting a 3-character selection gives 3 > 0 + 1,
        // while typing or deleting one character gives false.
        presenter.onTextEdited(charSequence, before > count + 1 || count - before > 2, InputPanel.getEnableMentions(InputPanel.this));
      }
    }
  }

  private class SendActionListener implements OnClickListener, TextView.OnEditorActionListener {
    @Override
    @SuppressLint("StaticFieldLeak")
    public void onClick(View view) {
      InputPanel.sendFromAction(InputPanel.this);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
      // IME_ACTION_SEND always sends. IME_ACTION_UNSPECIFIED sends only on key down with
      // enter-sends enabled.
      if (actionId != EditorInfo.IME_ACTION_SEND && (actionId != EditorInfo.IME_ACTION_UNSPECIFIED || !AppPreferences.getInstance().isEnterSends() || keyEvent.getAction() != KeyEvent.ACTION_DOWN)) {
        return false;
      }
      InputPanel.sendFromAction(InputPanel.this);
      return true;
    }
  }

  /**
   * What the panel needs from its screen, supplied through attach; DelegatePresenter is the
   * implementation in this file, built by openAttachmentMenu.
   */
  public interface ChatPresenter {
    long getRecipientId();

    /**
     * Both flags are computed in ComposeTextWatcher.onTextChanged.
     */
    void onTextEdited(CharSequence charSequence, boolean bulkEdit, boolean mentionsEnabled);

    void onDraftChanged(CharSequence draft);

    boolean canSendMoney();

    void pickContact(Consumer<Boolean> callback);

    void requestForwardPermission(Runnable runnable);

    void onReplyCleared(MessageItem replyMessage);

    void sendText(CharSequence charSequence);

    boolean isBlocked();

    void onReplyClosed();

    /**
     * Called for a drawn image and a recorded video from onActivityResult; the callback's
     * onItemsReplaced is where the panel sends what comes back.
     */
    void sendMedia(String path, boolean isVideo, long chatId, int durationSeconds, String extra, ListCallback callback);

    void requestVideoPermission(Runnable runnable);

    void onMentionQuery(String query);

    void onTypingStarted();

    String getChatTitle();
  }

  /**
   * Also empties the field and drops the reply, so attach, which calls this first, starts every
   * attachment with an empty composer. The keyboard open listener is removed separately, in
   * release.
   */
  public void unregisterEvents() {
    clearReply();
    clearText();
    EventBus.getInstance().removeListener(this, EventBus.EVENT_AMPLITUDE);
    EventBus.getInstance().removeListener(this, EventBus.EVENT_RECORD_START);
    EventBus.getInstance().removeListener(this, EventBus.EVENT_RECORD_ERROR);
    EventBus.getInstance().removeListener(this, EventBus.EVENT_RECORD_STOP);
    EventBus.getInstance().removeListener(this, EventBus.EVENT_RECORD_CANCEL);
    EventBus.getInstance().removeListener(this, EventBus.EVENT_AUDIO_READY);
  }

  /**
   * index is the position in attachmentBar.buttons. Slot 3 means video, or sending money when
   * canSendMoney, matching the icon attach sets.
   */
  private void onAttachmentClick(int index, ChatPresenter p, View view) {
    switch (index) {
      case 0:
        attachContact();
        break;

      case 1:
        attachMusic();
        break;

      case 2:
        onShareClicked();
        break;

      case 3:
        // Slot 3 reaches openMoneyTransfer or attachVideo depending on the same presenter that
        // attach used to set the icon.
        if (p.canSendMoney()) {
          openMoneyTransfer();
          break;
        } else {
          attachVideo();
          break;
        }

      case 4:
        attachLocation();
        break;

      case 5:
        attachDrawing();
        break;

      case 6:
        attachDocument();
        break;

      default:
        break;
    }
  }

  /**
   * Passes the flag on to setRecordingLocked unchanged; onEvent calls this with false when
   * recording fails.
   */
  public void setVoiceEnabled(boolean enabled) {
    voiceButton.setRecordingLocked(enabled);
  }

  /**
   * Chats listed in ChatManager.moneyTipChats get no tip. Otherwise the preference key is written
   * before the tip shows, so attach does not schedule it again; the tip highlights attachment slot
   * 3 and MoneyTipCallback forwards a tap on it to that button.
   */
  private void showMoneyTip() {
    if (ChatManager.getInstance().moneyTipChats.indexOfKey((int) chatId) >= 0) {
      return;
    }
    EmojiFormatter.getPreferences().edit().putInt("attach_money_guideline_ok", 1).apply();

    moneyTip = TapTargetView.showFor((BaseActivity) getContext(),
                          TapTarget.forView(attachmentBar.buttons[3], getResources().getString(R.string.send_money), getResources().getString(R.string.send_money_desc))
                                  .transparentTarget(true)
                                  .outerCircleColor(R.color.colorAccent).outerCircleAlpha(0.9f)
                                  .targetCircleColor(R.color.white)
                                  .titleTextColor(R.color.white)
                                  .drawShadow(true)
                                  .titleTypeface(Fonts.bold())
                                  .descriptionTextSize(15)
                                  .descriptionTextColor(R.color.white)
                                  .descriptionTextAlpha(0.9f)
                                  .descriptionTypeface(Fonts.regular()),
                          new MoneyTipCallback(this)
    );
  }

  /**
   * On first use the status view gets the panel background, accent text and medium type. With a
   * runnable the text turns into a bold 14 dp secondary-colored button that runs it on click;
   * without one it is 12 sp accent text with no click listener.
   */
  public void showStatusText(String text, final Runnable runnable) {
    if (!statusHolder.isResolved()) {
      statusHolder.get().setBackgroundColor(ThemeColors.resolveColor(ThemeColors.PANEL));
      statusHolder.get().setTextColor(ThemeColors.resolveColor(ThemeColors.ACCENT_TEXT));
      statusHolder.get().setTypeface(Fonts.medium());
    }
    TextView textView = statusHolder.get();
    statusHolder.get().setVisibility(View.VISIBLE);
    if (runnable != null) {
      statusHolder.get().setTextColor(ThemeColors.resolveColor(ThemeColors.SECONDARY_TEXT));
      statusHolder.get().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
      statusHolder.get().setClickable(true);
      statusHolder.get().setOnClickListener(view -> runOnClick(runnable, view));
      statusHolder.get().setTypeface(Fonts.bold());
    } else {
      statusHolder.get().setTextColor(ThemeColors.resolveColor(ThemeColors.ACCENT_TEXT));
      statusHolder.get().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
      statusHolder.get().setOnClickListener(null);
      statusHolder.get().setTypeface(Fonts.medium());
    }
    textView.setText(text);
  }

  /**
   * The screen may turn off again now that recording is over. The recorder is stopped only
   * if one is running.
   */
  private void resetRecordingState(boolean stopTrimming) {
    inputHost.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (AudioPlayer.getInstance().isRecording()) {
      AudioPlayer.getInstance().stopVoiceRecord(true, stopTrimming);
      ChatManager.getInstance().setActivity(1, chatId);
    }
  }

  /**
   * Handles results of requests started from this panel and returns true when one was consumed.
   * Any result other than RESULT_OK returns false.
   */
  public boolean onActivityResult(final int requestCode, int resultCode, Bundle data) {
    if (resultCode == Activity.RESULT_OK) {
      // Request code 6 comes from attachDrawing: the drawing's file path arrives in EXTRA_TEXT and
      // is opened through presenter.sendMedia, whose callback then sends it as a JPEG photo with
      // the reply.
      if (requestCode == 6) {

        if (data == null) {
          return false;
        }

        String text = data.getString("android.intent.extra.TEXT");
        if (Utils.isBlank(text)) {
          return false;
        }

        presenter.sendMedia(text, false, chatId, 0, null, new DefaultListCallback() {
          private void setRatio(FileLocation location, Float ratio) {
            location.ratio = ratio.floatValue();
          }

          @Override
          public void onItemsReplaced(List items) {
            MediaItem mediaItem = (MediaItem) items.get(0);
            FileLocation location = new FileLocation();
            // getThumbnailBytes reports the image's aspect ratio through the callback, which
            // stores it on the location.
            location.thumbnail = MediaFiles.getThumbnailBytes(mediaItem.getPath(), false, ratio -> setRatio(location, ratio), false);
            location.size = new File(mediaItem.getPath()).length();
            location.mimeType = "image/jpeg";
            // The caption is parsed for markdown like text messages, the rewritten caption is kept
            // on the item, and a null caption becomes an empty string.
            CharSequence[] captionArray = new CharSequence[]{mediaItem.caption};
            ArrayList<Variant> captionEntities = ChatSyncManager.parseMarkdown(captionArray);
            mediaItem.caption = captionArray[0];
            location.caption = mediaItem.caption == null ? "" : mediaItem.caption.toString();
            Utils.post(() -> sendPhoto(location, captionEntities, mediaItem));
            MediaViewer.getInstance().close(false, false);
            InputPanel.getPresenter(InputPanel.this).onDraftChanged(null);
          }

          // Runs from Utils.post after onItemsReplaced and sends with the panel's chat id and
          // current reply.
          private void sendPhoto(FileLocation fileLocation, ArrayList<Variant> arrayList, MediaItem mediaItem) {
            MessageSender.getInstance().sendFileLocation(fileLocation, InputPanel.getChatId(InputPanel.this), false, arrayList, mediaItem.getPath(), replyMessage, null, null);
          }

          @Override
          public void setLoading(boolean loading) {
            // When the callback reports loading false, the drawn file is deleted on
            // Utils.globalQueue, off the main thread.
            if (!loading) {
              Utils.globalQueue.execute(() -> deleteCancelledFile(text));
            }
          }

          private void deleteCancelledFile(String path) {
            boolean delete = new File(path).delete();
            AppLog.logMessage("Delete after return cancelled " + delete);
          }
        });
        return true;
      } else if (requestCode == 1) {
        // Request code 1 comes from the contact picker; the result is a serialized ListPayload
        // read big-endian after its header.
        byte[] byteArray = data.getByteArray("result");
        if (byteArray != null) {
          BinaryReader binaryReader = new BinaryReader(byteArray);
          binaryReader.setLittleEndian(false);
          ListPayload listPayload = new ListPayload();
          // writeTo puts the class id first.
          binaryReader.readHeader(false);
          listPayload.readFrom(binaryReader, false);
          // Sent only when label, strings and ints are all non-empty, otherwise false is returned;
          // a missing byte array still returns true.
          if (!Utils.isBlank(listPayload.label) && !listPayload.strings.isEmpty() && !listPayload.ints.isEmpty()) {
            MessageSender.getInstance().sendPayload(listPayload, chatId, replyMessage);
            presenter.onDraftChanged(null);
          } else {
            return false;
          }
        }
        return true;
      } else if (requestCode == 2) {
        if (data == null) {
          return false;
        }
        // Request code 2 comes from attachMusic; the selected tracks go to MessageSender as one
        // list.
        MessageSender.sendMusic(data.getParcelableArrayList("extra_selected_music"), chatId, replyMessage);
        return true;
      } else if (requestCode == 4) {
        // Request code 4 comes from attachLocation; the GeoPoint is read the same way as the
        // payload above and sent without further checks.
        byte[] byteArray = data.getByteArray("result");
        if (byteArray != null) {
          BinaryReader binaryReader = new BinaryReader(byteArray);
          binaryReader.setLittleEndian(false);
          GeoPoint geoPoint = new GeoPoint();
          binaryReader.readHeader(false);
          geoPoint.readFrom(binaryReader, false);
          MessageSender.getInstance().sendGeoPoint(geoPoint, chatId, replyMessage);
        }
        return true;
      } else if (requestCode == 5) {
        // Request code 5 comes from attachDocument. Items with a name go to names, unnamed ones
        // with a URI go to uris, others are dropped: [a.pdf, (blank, uri1), (blank, null)] gives
        // names [a.pdf] and uris [uri1].
        ArrayList<FileItem> documents = data.getParcelableArrayList("extra_selected_documents");
        if (documents == null) {
          return false;
        }

        ArrayList<String> names = null;
        ArrayList<Uri> uris = null;

        for (FileItem fileItem : documents) {
          if (!Utils.isBlank(fileItem.name)) {
            if (names == null) {
              names = new ArrayList<>();
            }
            names.add(fileItem.name);
          } else if (fileItem.uri != null) {
            if (uris == null) {
              uris = new ArrayList<>();
            }
            uris.add(fileItem.uri);
          }
        }
        // names fills two argument positions; either list stays null when no item went into it.
        MessageSender.sendDocuments(names, names, uris, null, null, null, chatId, true, replyMessage);
        return true;
      } else if (requestCode == 3) {
        // Request code 3 comes from launchVideoCapture. An unreadable file is deleted and false
        // returned; otherwise the duration in ms becomes whole seconds, e.g. 12345 ms gives 12,
        // and the video goes to presenter.sendMedia.
        File file = new File(pendingVideoPath);
        if (!file.canRead()) {
          Toast.makeText(getHostActivity(), R.string.error_when_process, Toast.LENGTH_SHORT).show();
          boolean result = file.delete();
          Log.i("ChatPresenter", "deleted " + result);
          return false;
        }
        final long totalSeconds = MediaFiles.getVideoDuration(pendingVideoPath) / 1000;
        presenter.sendMedia(pendingVideoPath, true, chatId, (int) totalSeconds, null, new DefaultListCallback() {
          @Override
          public void onItemsReplaced(List items) {
            // Every returned item becomes one attachment with its path, name, trimmed caption,
            // mime type and size, all sent together.
            ArrayList<MessageSender.Attachment> attachments = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
              MediaItem mediaItem = (MediaItem) items.get(i);
              MessageSender.Attachment attachment = new MessageSender.Attachment();
              attachment.path = mediaItem.path;
              attachment.name = mediaItem.name;
              attachment.caption = Utils.trimNewlines(mediaItem.caption);
              attachment.mimeType = mediaItem.mime;
              attachment.size = mediaItem.size;
              attachments.add(attachment);
            }
            MessageSender.sendFiles(attachments, InputPanel.getChatId(InputPanel.this), true, replyMessage, null);
            MediaViewer.getInstance().close(false, false);
          }

          @Override
          public void setLoading(boolean loading) {
            if (!loading) {
              // When the callback reports loading false, the recorded video at pendingVideoPath is
              // deleted on the background queue.
              Utils.globalQueue.execute(this::deleteCancelledVideo);
            }
          }

          private void deleteCancelledVideo() {
            boolean delete = new File(InputPanel.getPendingVideoPath(InputPanel.this)).delete();
            AppLog.logMessage("Delete video after return cancelled " + delete);
          }
        });
        return true;
      }
    }
    // Results other than RESULT_OK, and request codes not handled above, return false.
    return false;
  }

  /**
   * Attachment slot 2: after the file restriction and recording checks, the media picker opens
   * from the permission callback.
   */
  public void onShareClicked() {
    if (!isFileSendRestricted()) {
      if (!AudioPlayer.getInstance().isRecording()) {
        presenter.requestForwardPermission(() -> openForwardDialog());
      }
    }
  }
  
  /**
   * An existing preview is rebound to the new page; only when one is first added does a 100 ms
   * transition animate the change. Disabling removes the view and stores null.
   */
  public void setQuotedPage(boolean enabled, WebPage webPage) {
    quotedPage = enabled ? webPage : null;
    if (enabled) {
      if (quotedPageContainer.getChildCount() > 0) {
        ((QuotedPagePreview) quotedPageContainer.getChildAt(0)).setup(webPage);
        return;
      }
      QuotedPagePreview quotedPagePreview = (QuotedPagePreview) LayoutInflater.from(getContext()).inflate(R.layout.page_preview_view, quotedPageContainer, false);
      androidx.transition.TransitionManager.beginDelayedTransition(this, new androidx.transition.AutoTransition().setDuration(100L));
      quotedPageContainer.addView(quotedPagePreview);
      quotedPagePreview.setup(webPage);
    } else if (quotedPageContainer.getChildCount() > 0) {
      quotedPageContainer.removeViewAt(0);
    }
  }

  /**
   * SRC_IN paints the color over the icon's opaque pixels, so each button takes one flat color and
   * keeps its shape.
   */
  public static void tintButtons(int color, ImageButton... buttons) {
    for (ImageButton imageButton : buttons) {
      imageButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
  }

  public void clearText() {
    this.composeEditText.setText("");
  }

  /**
   * The first call builds the preview and sets this panel as its delegate; later calls only make
   * the existing view visible again. Both cases then load the attachment.
   */
  public void showAudioPreview(AudioAttachment audioAttachment) {
    if (audioPreviewHolder.isResolved()) {
      audioPreviewHolder.get().setVisibility(View.VISIBLE);
    } else {
      audioPreviewHolder.get().setDelegate(this);
    }
    audioPreviewHolder.get().setup(audioAttachment);
  }

  /**
   * The current reply rides on the attachment, then the preview is hidden and the presenter told
   * the draft is gone.
   */
  @Override
  public void onSend(MessageItem message, AudioAttachment attachment) {
    attachment.message = replyMessage;
    MessageSender.getInstance().sendAudioAttachment(attachment);

    hideAudioPreview();
    presenter.onDraftChanged(null);
  }

  /**
   * If the deleted note is the one AudioPlayer is playing, auto-play is turned off; the file is
   * then deleted through Utils.post, and a null message deletes nothing.
   */
  @Override
  public void onDelete(MessageItem message) {
    MessageItem currentMessage = AudioPlayer.getInstance().getPlayingMessage();
    if (currentMessage != null && message != null && currentMessage.getId() == message.getId()) {
      AudioPlayer.getInstance().setAutoPlay(false);
    }

    String path = message == null ? null : message.getFilePath();

    hideAudioPreview();

    if (!Utils.isBlank(path)) {
      Utils.post(() -> deleteAudioFile(path));
    }
  }

  /**
   * Delegates to the presenter, so it needs attach to have run.
   */
  @Override
  public boolean isBlocked() {
    return presenter.isBlocked();
  }


  /**
   * The emoji replaces the current selection; min and max handle a selection made backwards, so
   * start 5 and end 2 replace characters 2 to 5. With no cursor (start < 0) it is appended.
   */
  @Override
  public void onEmojiInserted(String emoji) {
    int start = composeEditText.getSelectionStart();
    int end = composeEditText.getSelectionEnd();
    if (start < 0) {
      composeEditText.append(emoji);
    } else {
      if (composeEditText != null && composeEditText.getText() != null) {
        composeEditText.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
      }
    }
  }

  /**
   * super is not called, so the layout's own enabled state is unchanged; only the field, emoji,
   * mic and camera buttons follow the flag, and the send button is not touched.
   */
  @Override
  public void setEnabled(boolean enabled) {
    composeEditText.setEnabled(enabled);
    emojiButton.setEnabled(enabled);
    voiceButton.micButton.setEnabled(enabled);
    cameraButton.setEnabled(enabled);
  }

  /**
   * The screen stays on for the whole recording. The reply and chat are handed to the
   * player before the timer starts.
   */
  @Override
  public void onVoiceRecordStart() {
    getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    inputHost.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    AudioPlayer.getInstance().setReplyMessage(replyMessage);
    AudioPlayer.getInstance().setActiveChat(chatId, null);
    recordTimer.startTimer();
    slideCancel.showSlide();

    dividerView.setVisibility(View.VISIBLE);
    if (emojiOpen) {
      ViewAnimations.fadeOutWithVisibility(emojiButton, 150, View.INVISIBLE);
    }
    // INVISIBLE keeps the views' space, so the row keeps its height while the overlay shows in
    // their place.
    ViewAnimations.fadeOutWithVisibility(composeEditText, 150, View.INVISIBLE);
    ViewAnimations.fadeOutWithVisibility(cameraButton, 150, View.INVISIBLE);
    ViewAnimations.fadeOutWithVisibility(voiceButton.micButton, 150, View.INVISIBLE);
    if (recordingContainer.getVisibility() == View.VISIBLE) {
      ViewAnimations.fadeOut(attachmentBar, 150);
      ViewAnimations.fadeIn(waveContainer, 150);
    }
  }

  /**
   * Ends the recording UI, then runs the shared cleanup with the trimming flag passed through.
   */
  @Override
  public void onVoiceRecordStop(boolean stopTrimming) {
    finishVoiceRecord();
    resetRecordingState(stopTrimming);
  }

  /**
   * A recording longer than 700 ms releases the screen lock and, if the recorder is still running,
   * stops it with stopVoiceRecord(false, true). A shorter one, say a 500 ms tap, shows the
   * tap-and-hold hint and goes through resetRecordingState(false).
   */
  @Override
  public void onVoiceRecordEnd() {
    long duration = finishVoiceRecord();
    Log.d(TAG, "Elapsed time: " + duration);
    if (duration > 700) {
      getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      inputHost.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      if (AudioPlayer.getInstance().isRecording()) {
        AudioPlayer.getInstance().stopVoiceRecord(false, true);
        ChatManager.getInstance().setActivity(1, chatId);
        return;
      }
      return;
    }
    Toast.makeText(getContext(), R.string.InputPanel_tap_and_hold_to_record_a_voice_message_release_to_send, Toast.LENGTH_LONG).show();
    resetRecordingState(false);
  }

  /**
   * Vibrates, slides the hint away and brings in the cancel and send buttons; the send button pops
   * from scale 0 to 1 with an overshoot after a 400 ms delay over 300 ms.
   */
  @Override
  public void onVoiceRecordReset() {
    VibrationUtils.vibrate2(30L);
    slideCancel.slideOut();
    cancelButton.setVisibility(View.VISIBLE);
    sendVoiceButton.setVisibility(View.VISIBLE);
    sendVoiceButton.setScaleX(0.0f);
    sendVoiceButton.setScaleY(0.0f);
    sendVoiceButton.animate().scaleX(1.0f).scaleY(1.0f).setInterpolator(new OvershootInterpolator(5.0f)).setStartDelay(400).setDuration(300).start();
    updateSendButton();
  }

  /**
   * Asks for RECORD_AUDIO through the host fragment, with the microphone rationale text.
   */
  @Override
  public void onRecordPermissionNeeded() {
    RuntimePermissions.withFragment(fragmentHost).permissions("android.permission.RECORD_AUDIO").rationale(getResources().getString(
            R.string.requires_the_microphone_permission_in_order_to_send_audio_messages)).request();
  }

  /**
   * anchorX is the finger position as a fraction of the overlay width. In LTR it triggers at
   * 0.5 or less, in RTL at 0.6 or more; width 400 with xDelta 180 gives 0.45, which triggers
   * in LTR.
   */
  @Override
  public void onSlide(float slideDx, float xDelta) {
    // The hint follows the finger by slideDx pixels through slideTo.
    slideCancel.slideTo(slideDx);
    int layoutDirection = ViewCompat.getLayoutDirection(this);
    float anchorX = xDelta / slideToCancelView.getWidth();
    if ((layoutDirection == ViewCompat.LAYOUT_DIRECTION_LTR && anchorX <= 0.5) || (layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL && anchorX >= 0.6)) {
      voiceButton.setRecordingLocked(false);
    }
  }

  /**
   * The first call inflates a QuotedView with a 100 ms transition; later calls rebind it. The last
   * bind flag is true when the message's dialog differs from the current recipient, so presenter
   * must be attached.
   */
  public void setReplyMessage(MessageItem message, User user, boolean allowsClose) {
    replyMessage = message;
    boolean adding = !hasReplyView();
    if (adding) {
      QuotedView quotedView = (QuotedView) LayoutInflater.from(getContext()).inflate(R.layout.reply_input_view, replyContainer, false);
      quotedView.setDelegate(this);
      androidx.transition.TransitionManager.beginDelayedTransition(this, new androidx.transition.AutoTransition().setDuration(100L));
      replyContainer.addView(quotedView);
      quotedView.bind(message, user, allowsClose, presenter.getRecipientId() != message.getDialogId());
      return;
    }
    ((QuotedView) replyContainer.getChildAt(0)).bind(message, user, allowsClose, presenter.getRecipientId() != message.getDialogId());
  }

  @Override
  public void onKeyEvent(KeyEvent event) {
    composeEditText.dispatchKeyEvent(event);
  }

  /**
   * GIFs go through sendGif; any other item is sent as a single attachment carrying only its URI,
   * with the picker item passed along.
   */
  @Override
  public void onMediaSelected(MediaPickerItem item) {
    if (item.getFileInfo().hasMimeType("image/gif")) {
      MessageSender.sendGif(null, null, item.getUri(), "image/gif", chatId, item, true, replyMessage);
      return;
    }

    MessageSender.Attachment attachment = new MessageSender.Attachment();
    attachment.uri = item.getUri();
    ArrayList<MessageSender.Attachment> attachments = new ArrayList<>();
    attachments.add(attachment);

    MessageSender.sendFiles(attachments, chatId, true, replyMessage, item);
  }

  /**
   * A tap on the reply row reports the reply to the presenter.
   */
  @Override
  public void onRowClick() {
    if (presenter != null) {
      presenter.onReplyCleared(replyMessage);
    }
  }

  /**
   * The isResolved check runs before get(), which builds the drawer, so the emoji button, listener
   * and sticker consumer are wired only once.
   */
  private void ensureEmojiDrawer() {
    if (!emojiDrawerHolder.isResolved()) {
      setEmojiDrawer(emojiDrawerHolder.get());
      emojiDrawerHolder.get().setEmojiEventListener(this);
      emojiDrawerHolder.get().setStickerConsumer(sticker -> sendSticker(sticker));
    }
  }

  /**
   * Stickers go out with the current reply; the presenter is then told the draft is gone.
   */
  private void sendSticker(MessageMedia sticker) {
    MessageSender.getInstance().sendSticker(sticker, replyMessage, chatId);
    if (presenter != null) {
      presenter.onDraftChanged(null);
    }
  }

  /**
   * Pauses when this message is playing and not paused, otherwise starts or resumes it.
   */
  @Override
  public void onPlay(MessageItem messageItem) {
    if (AudioPlayer.getInstance().isPlayingMessage(messageItem) && !AudioPlayer.getInstance().isPaused()) {
      AudioPlayer.getInstance().pauseMessage(messageItem);
    } else {
      AudioPlayer.getInstance().playMessage(messageItem);
    }
  }

  /**
   * Only seeks made by the user move playback; the offset is also kept on the message.
   */
  @Override
  public void onSeek(float scroll, boolean byUser, MessageItem messageItem) {
    if (!byUser) {
      return;
    }
    messageItem.scrollOffset = scroll;
    AudioPlayer.getInstance().setProgress(messageItem, scroll);
  }

  /**
   * When the keyboard host reports the keyboard open, the emoji button switches to its emoji icon.
   */
  @Override
  public void onOpen() {
    emojiButton.showEmojiIcon();
  }

  @Override
  public void onEvent(int event, Object... args) {
    if (event == EventBus.EVENT_RECORD_START) {
      if (!this.voiceRecordingStarted) {
        this.voiceRecordingStarted = true;
      }
    } else if (event == EventBus.EVENT_RECORD_ERROR || event == EventBus.EVENT_RECORD_STOP) {
      // A record error shows a toast and disables and dims the mic button; a normal stop after a
      // seen start reports it through sendTypingAction and setActivity.
      if (event == EventBus.EVENT_RECORD_ERROR) {
        Toast.makeText(fragmentHost.getContext(), R.string.unable_to_record_audio, Toast.LENGTH_SHORT).show();
        setVoiceEnabled(false);
        voiceButton.micButton.setEnabled(false);
        voiceButton.micButton.setAlpha(0.5f);
      } else if (voiceRecordingStarted) {
        ChatManager.getInstance().sendTypingAction(chatId, 2, 0, null);
        ChatManager.getInstance().setActivity(1, chatId);
      }
      voiceRecordingStarted = false;
    } else if (event == EventBus.EVENT_AMPLITUDE) {
      // args[0] is the elapsed ms as a Long and args[1] the level as a Double. The typing
      // action goes out on every amplitude event within seconds divisible by 5, e.g. from 15000 to
      // 15999 ms.
      int tick = (int) (((Long) args[0]).longValue() / 1000);
      double level = ((Double) args[1]).doubleValue();
      this.topWaveView.setAmplitude((float) level);
      this.bottomWaveView.setAmplitude((float) level);
      if (tick % 5 == 0) {
        ChatManager.getInstance().sendTypingAction(chatId, 1, 0, null);
      }
    } else if (event == EventBus.EVENT_AUDIO_READY) {
      // args[1] false clears the draft. Otherwise the preview shows only when args[2] is true.
      if (!(Boolean) args[1]) {
        presenter.onDraftChanged(null);
      } else if ((Boolean) args[2]) {
        showAudioPreview((AudioAttachment) args[0]);
      }
    }
  }

  /**
   * Asks the voice button, which tracks the recording state.
   */
  public boolean isVoiceRecording() {
    return voiceButton.isRecording();
  }

  public void hideStatusText() {
    statusHolder.hide();
  }

  public boolean hasAudioPreview() {
    return audioPreviewHolder.isShown();
  }

  public boolean hasReplyView() {
    return replyContainer.getChildCount() > 0;
  }

  /**
   * Calling this builds the audio preview if it does not exist yet, since get() resolves the
   * holder.
   */
  public MessageItem getPreviewAudioMessage() {
    return audioPreviewHolder.get().getAudioMsgToSend();
  }

  /**
   * AudioPlayer's reply is cleared as well, and the presenter is told even when no reply view
   * existed.
   */
  public void clearReply() {
    replyMessage = null;
    AudioPlayer.getInstance().setReplyMessage(null);
    if (hasReplyView()) {
      replyContainer.removeViewAt(0);
    }
    if (presenter != null) {
      presenter.onReplyClosed();
    }
  }

  @Override
  public void onCloseClick() {
    clearReply();
  }

  public MessageItem getReplyMessage() {
    return replyMessage;
  }

  /**
   * Does nothing unless the preview is shown; the view's own reset hides it.
   */
  public void hideAudioPreview() {
    if (!hasAudioPreview()) {
      return;
    }
    audioPreviewHolder.get().reset();
  }

  /**
   * Only a drawer that has been built is dismissed; the soft keyboard is hidden in any case.
   */
  public void hideKeyboards() {
    if (emojiDrawerHolder.isResolved()) {
      emojiDrawerHolder.get().dismiss(true);
    }
    KeyboardUtils.hideKeyboard(composeEditText);
  }

  /**
   * Lets the emoji button listen to the given panel; ensureEmojiDrawer calls it once, when the
   * drawer is first built.
   */
  public void setEmojiDrawer(EmojiPanel emojiPanel) {
    emojiButton.registerListener(emojiPanel);
  }

  /**
   * Light theme uses blue-grey 400, a dark theme the theme's icon color.
   */
  public static void tintDefaultButtons(ImageButton... buttons) {
    tintButtons(DataManager.getInstance().isLightThemeEnabled() ? ColorUtils.getResolvedColor(R.color.blue_grey_400) : ThemeColors.resolveColor(ThemeColors.ICON), buttons);
  }

  /**
   * Call order matters: unregisterEvents runs first, so repeating attach does not register the
   * panel twice on EventBus and empties the composer; chatId then comes from the new presenter and
   * reaches the voice button before any recording.
   */
  public void attach(ToolbarFragment host, KeyboardInputView keyboardHost, ChatPresenter presenter) {
    unregisterEvents();
    this.fragmentHost = host;
    this.inputHost = keyboardHost;
    this.presenter = presenter;
    this.chatId = presenter.getRecipientId();
    voiceButton.setChatId(chatId);
    keyboardHost.addOpenListener(this);
    EventBus.getInstance().addListener(this, EventBus.EVENT_AMPLITUDE);
    EventBus.getInstance().addListener(this, EventBus.EVENT_RECORD_START);
    EventBus.getInstance().addListener(this, EventBus.EVENT_RECORD_ERROR);
    EventBus.getInstance().addListener(this, EventBus.EVENT_RECORD_STOP);
    EventBus.getInstance().addListener(this, EventBus.EVENT_RECORD_CANCEL);
    EventBus.getInstance().addListener(this, EventBus.EVENT_AUDIO_READY);
    // Slot 3 switches to the money icon, and onAttachmentClick routes it to sending money.
    if (presenter.canSendMoney()) {
      attachmentBar.buttons[3].setImageResource(R.drawable.baseline_attach_money_black_24);
    }
    if (composeEditText != null) {
      composeEditText.setWindowView(getHostActivity().getWindow().getDecorView());
    }
    // index is copied into an effectively final local so each lambda keeps its own slot number.
    for (int i = 0; i < attachmentBar.buttons.length; i++) {
      int index = i;
      attachmentBar.buttons[i].setOnClickListener(view -> onAttachmentClick(index, presenter, view));
    }
    // The tip is scheduled 100 ms later and only while its preference key is absent.
    if (presenter.canSendMoney() && !EmojiFormatter.getPreferences().contains("attach_money_guideline_ok")) {
      postDelayed(() -> showMoneyTip(), 100L);
    }
  }

  /**
   * Three cases: if the drawer is showing, the soft keyboard comes back; if the drawer exists or
   * no input is shown, the drawer is shown; otherwise the keyboard is up with no drawer built yet,
   * and the drawer waits for the keyboard to hide.
   */
  private void toggleEmojiKeyboard() {
    boolean showing;
    if (emojiDrawerHolder.isResolved() && inputHost.getCurrentInput() == emojiDrawerHolder.get()) {
      inputHost.focusAndShowKeyboard(composeEditText);
      showing = false;
    } else if (emojiDrawerHolder.isResolved() || !inputHost.isInputShown()) {
      ensureEmojiDrawer();
      inputHost.showInput(composeEditText, emojiDrawerHolder.get());
      showing = true;
    } else {
      // Hide the soft keyboard first, then show the emoji drawer
      inputHost.hideKeyboard(composeEditText, () -> showEmojiKeyboard());
      return;
    }
    emojiOpen = showing;
  }

  /**
   * What the conversation screen offers the panel. openAttachmentMenu attaches the panel to it.
   */
  public interface Delegate {
    long getChatId();

    String getChatTitle();

    boolean isBlocked();

    void sendMessage(CharSequence text, boolean silent, boolean scheduled);

    void onInputTextChanged(CharSequence text);

    void onComposerReset();

    void onMentionSelected(String username);

    int getListHeight();

    MessageItem getMessageAt(int index);

    void requestCameraPermission(Runnable runnable);

    void requestMediaPermission(Runnable runnable);

    void requestContactsPermission(Consumer<Boolean> consumer);

    void openSingleMediaEditor(String path, boolean isVideo, String title, int orientation, CharSequence caption, ListCallback callback);
  }

  /**
   * One button of the panel the conversation screen dims or resets.
   */
  public static final class ButtonHolder {
    public final ImageButton button;

    ButtonHolder(ImageButton button) {
      this.button = button;
    }

    /** Back to the plain icon: not selected, pressed or activated. */
    public void reset() {
      button.setSelected(false);
      button.setPressed(false);
      button.setActivated(false);
    }
  }

  /**
   * The panel's presenter calls served by a Delegate. Sending goes through the delegate, typing
   * is reported to the server, and media picked for sending opens the delegate's media editor.
   */
  private static final class DelegatePresenter implements ChatPresenter {
    private final Delegate delegate;

    DelegatePresenter(Delegate delegate) {
      this.delegate = delegate;
    }

    @Override
    public long getRecipientId() {
      return delegate.getChatId();
    }

    @Override
    public void onTextEdited(CharSequence charSequence, boolean bulkEdit, boolean mentionsEnabled) {
      // Only the text reaches the delegate; the bulk-edit and mention flags are dropped.
      delegate.onInputTextChanged(charSequence);
    }

    @Override
    public void onDraftChanged(CharSequence draft) {
      // The draft argument is ignored; any draft change resets the delegate's composer.
      delegate.onComposerReset();
    }

    /** Money can be sent to a user, in a one-to-one chat. */
    @Override
    public boolean canSendMoney() {
      return delegate.getChatId() > 0;
    }

    @Override
    public void pickContact(Consumer<Boolean> callback) {
      delegate.requestContactsPermission(callback);
    }

    @Override
    public void requestForwardPermission(Runnable runnable) {
      delegate.requestMediaPermission(runnable);
    }

    @Override
    public void onReplyCleared(MessageItem replyMessage) {
    }

    @Override
    public void sendText(CharSequence charSequence) {
      delegate.sendMessage(charSequence, false, false);
    }

    @Override
    public boolean isBlocked() {
      return delegate.isBlocked();
    }

    @Override
    public void onReplyClosed() {
    }

    @Override
    public void sendMedia(String path, boolean isVideo, long chatId, int durationSeconds, String extra, ListCallback callback) {
      // chatId and durationSeconds are not passed on; extra becomes the caption and orientation is
      // 0.
      delegate.openSingleMediaEditor(path, isVideo, delegate.getChatTitle(), 0, extra, callback);
    }

    @Override
    public void requestVideoPermission(Runnable runnable) {
      delegate.requestCameraPermission(runnable);
    }

    @Override
    public void onMentionQuery(String query) {
    }

    /** 0 is the "typing" action. */
    @Override
    public void onTypingStarted() {
      ChatManager.getInstance().sendTypingAction(delegate.getChatId(), 0, 0, null);
    }

    @Override
    public String getChatTitle() {
      return delegate.getChatTitle();
    }
  }

  /**
   * Attaches the panel to the conversation screen on the first call (or when the screen changed)
   * and shows the attachment strip.
   */
  public void openAttachmentMenu(ToolbarFragment fragment, KeyboardLayout keyboard, Delegate delegate) {
    // Screens are compared by identity, so a new delegate or fragment attaches again, while
    // repeated calls with the same pair only show the strip.
    if (this.delegate != delegate || fragmentHost != fragment) {
      this.delegate = delegate;
      attach(fragment, keyboard, new DelegatePresenter(delegate));
    }
    recordingContainer.setVisibility(View.VISIBLE);
  }

  public void showNotice(String text, Runnable action) {
    showStatusText(text, action);
  }

  public void hideNotice() {
    hideStatusText();
  }

  public void showReply(MessageItem message, User user, boolean allowsClose) {
    setReplyMessage(message, user, allowsClose);
  }

  public void hideReply() {
    clearReply();
  }

  public void setLinkPreview(boolean visible, WebPage webPage) {
    setQuotedPage(visible, webPage);
  }

  /** A voice note is being recorded or waits in the preview. */
  public boolean isRecording() {
    return isVoiceRecording() || hasAudioPreview();
  }

  /**
   * A running recording is stopped and kept (it comes back as the preview); a waiting preview is
   * sent.
   */
  public void sendAudio(MessageItem message) {
    if (isVoiceRecording()) {
      stopVoiceInput();
    } else if (hasAudioPreview() && message != null) {
      audioPreviewHolder.get().send();
    }
  }

  /**
   * For a screen going away or losing the right to write: a running recording is kept when
   * keepRecording, cancelled otherwise; the keyboards close.
   */
  public void suspend(boolean keepRecording) {
    if (isVoiceRecording()) {
      if (keepRecording) {
        stopVoiceInput();
      } else {
        voiceButton.setRecordingLocked(false);
      }
    }
    if (inputHost != null) {
      hideKeyboards();
    }
  }

  /** Detaches from the screen: no more events, no recording left running. */
  public void release() {
    if (isVoiceRecording()) {
      voiceButton.setRecordingLocked(false);
    }
    unregisterEvents();
    if (inputHost != null) {
      inputHost.removeOpenListener(this);
    }
    // fragmentHost and presenter stay set; only the delegate is cleared, so a later
    // openAttachmentMenu with the same screen attaches again.
    delegate = null;
    if (moneyTip != null) {
      moneyTip.dismiss();
    }
  }

  /** Closes the emoji drawer and the soft keyboard. */
  public void closePanels() {
    if (inputHost != null) {
      hideKeyboards();
    }
  }

  /** Closes the emoji drawer when it shows in place of the keyboard. */
  public void hidePopups() {
    if (inputHost != null && emojiDrawerHolder.isResolved() && inputHost.getCurrentInput() == emojiDrawerHolder.get()) {
      inputHost.dismissInput(false);
    }
  }

  /** Leaves editing: the text and the reply go. */
  public void cancelEdit() {
    clearReply();
    clearText();
  }

  /** Empties the panel: text, reply, link preview and voice draft. */
  public void reset() {
    clearText();
    clearReply();
    setQuotedPage(false, null);
    hideAudioPreview();
  }
}
