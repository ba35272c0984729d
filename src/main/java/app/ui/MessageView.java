/*
 * Draws one chat message as a single custom view with no child views. Its members are the bubble,
 * the header, the text or media, and the time and status. bind resets the per-message flags and
 * picks a branch by message type and state, and each branch computes layouts, bubbleWidth and
 * totalHeight. onMeasure reports totalHeight. onLayout turns the stored sizes into pixel positions
 * relative to the bubble, and onDraw paints every part from those positions in a fixed order.
 * updateFileState ties the progress button to upload and download state through DataManager file
 * observers, and the FileLoadProgressListener callbacks refresh the button or rebind the row.
 * onTouchEvent offers each gesture to the seek bar, reply, links, action button, name, avatar and
 * web card in turn, then falls back to button, photo and bubble presses that call the list
 * delegate.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import audio.AudioPlayer;
import app.chat.AvatarHost;
import app.chat.message.MessageItem;
import app.chat.message.User;
import app.download.FileDownloader;
import preview.ThumbnailInfo;
import app.session.ChatManager;
import app.session.MessageSender;
import app.wire.core.Variant;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LinkUtils;
import app.util.MapUtils;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;

import attributes.Attribute;
import attributes.ImageSizeAttribute;


import chat.MessageListAdapter;

import futures.Optional2;

import net.tl.ContactMedia;
import net.tl.DocumentMedia;
import net.tl.LocationMedia;
import net.tl.Media;
import net.tl.MessageMedia;
import net.tl.TlObject;
import net.tl.WebPage;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.ActionLinkSpan;
import com.cyvevo.ondjoss.components.BubbleDrawable;

import com.cyvevo.ondjoss.components.DeepLinkSpan;
import com.cyvevo.ondjoss.components.EllipsizedLayouts;
import com.cyvevo.ondjoss.components.MediaFormat;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.components.SelectionHighlight;
import com.cyvevo.ondjoss.components.emoji.EmojiFormatter;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.widget.AvatarDrawable;
import com.cyvevo.ondjoss.widget.CircleAvatarDrawable;
import com.cyvevo.ondjoss.widget.ReplyPreview;
import com.cyvevo.ondjoss.widget.RoundedImageDrawable;
import com.cyvevo.ondjoss.widget.SliderView;
import com.cyvevo.ondjoss.widget.StatusIconDrawable;
import com.cyvevo.ondjoss.widget.TextBadgeDrawable;
import com.cyvevo.ondjoss.widget.WaveformView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The ViewConstructor lint is suppressed because the only constructor takes an extra isGroupChat
 * flag, so the view can be created only from code and not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class MessageView extends LongPressView implements SliderView.ValueListener, AvatarHost, DataManager.FileLoadProgressListener {
   public static final TextBadgeDrawable sSharedCache = new TextBadgeDrawable();
   /**
    * Scratch bounds shared by every instance through the static field. Each reader fills it with
    * getTextBounds right before using it and relies on nothing left from an earlier call.
    */
   private static final Rect sTextBounds = new Rect();
   /**
    * -1 means the blink colour has not been computed yet. setBlinked fills it once with the accent
    * colour at alpha 100, and every later blink in any row reuses it.
    */
   private static int sBlinkColor = -1;
   /**
    * These icons are loaded once, by the first constructor that finds micIcon null, and are shared
    * by every row. updateFileState and onProgressButtonClick compare the progress button's image
    * with them by reference to decide what a tap does, so the same objects must be passed to
    * setImage.
    */
   private static Drawable playIcon;
   private static Drawable uploadIcon;
   private static Drawable downloadIcon;
   private static Drawable videoIcon;
   private static Drawable micIcon;
   private static Drawable headsetIcon;
   private static Drawable pauseIcon;
   private int avatarX;
   private int avatarY;
   private Drawable rippleDrawable;
   private boolean hasTitle;
   private Layout actionLabelLayout;
   private int titleX;
   private int titleY;
   private int actionButtonWidth;
   private boolean hasContactAvatar;
   private int contactAvatarX;
   private int contactAvatarY;
   private Layout subtitleLayout;
   private int actionLabelX;
   private int actionLabelY;
   private boolean hasSubtitle;
   private boolean hasReply;
   /**
    * Tint last applied to the mic icon by drawMicIcon. needsUpdate compares it with the default
    * icon colour to detect an unplayed voice note that was drawn with a played tint.
    */
   private int micTint;
   private int subtitleX;
   private int subtitleY;
   private int replyX;
   private int replyY;
   private boolean hasWebPage;
   private String subtitleText;
   private boolean hasWebImage;
   private Layout timeLayout;
   private boolean isForwarded;
   private Layout webTitleLayout;
   private boolean timeOnMedia;
   private int forwardedWidth;
   private Layout webDescriptionLayout;
   private int timeX;
   private int forwardedX;
   private int forwardedY;
   private Layout webSiteLayout;
   private int timeWidth;
   private int webTextX;
   private int webTextY;
   private int timeBlockWidth;
   private int timeY;
   private boolean isLargeWebImage;
   private boolean hasPhoto;
   /**
    * Corner radius of the pill behind the time over media. onLayout sets it to 5dp next to a tight
    * photo corner of 6dp or less, and to 16dp next to a rounded one.
    */
   private int timePillRadius;
   private int photoX;
   private int photoY;
   private int webCardX;
   private int webCardY;
   /**
    * Corner radius of the duration/size pill drawn by drawMediaInfo. onLayout chooses it from the
    * photo's bottom-left corner, with the same 5dp/16dp rule as the time pill.
    */
   private int sizePillRadius;
   /**
    * Span under the finger, recorded by handleLinkTouch on ACTION_DOWN. It is consumed on
    * ACTION_UP or by onLongPress, and clearPressedSpan empties it whenever the row is rebound or a
    * gesture is cancelled.
    */
   private CharacterStyle pressedSpan;
   private int webCardWidth;
   private int webCardHeight;
   private boolean hasStatus;
   /**
    * Number of clickable spans in the text. handleLinkTouch does no hit testing at all while this
    * is zero, so any code that adds a span must also increase it.
    */
   private int linkCount;
   private int statusX;
   private int statusY;
   private boolean isNamePressed;
   private boolean isWebVideo;
   private boolean isAvatarPressed;
   private boolean isButtonPressed;
   private boolean isPhotoPressed;
   private boolean isBubblePressed;
   private int statusWidth;
   /**
    * True only while onMeasure rebinds the message. The requestLayout override ignores calls
    * during that time, so a bind made inside a measure pass does not schedule another layout.
    */
   private boolean isRemeasuring;
   private boolean isSticker;
   private Layout textLayout;
   /**
    * Cleared by bind and set at the end of onLayout. While it is false, onDraw only requests a
    * layout and paints nothing, because the coordinates from the previous message would be stale.
    */
   private boolean isLaidOut;
   private boolean isGif;
   private CharSequence text;
   /**
    * bubbleLeft, bubbleTop, bubbleRight and bubbleBottom are view-local pixels computed in
    * onLayout. Every other x and y field is derived from them.
    */
   private int bubbleLeft;
   private boolean hasAttachedImage;
   private boolean hasText;
   private int bubbleTop;
   private int textX;
   private int bubbleRight;
   private boolean isBlinked;
   /** Set when the message's file changed, so the next bind rebuilds the layout. */
   private boolean layoutInvalidated;
   private int textWidth;
   private int bubbleBottom;
   private ValueAnimator blinkAnimator;
   private int textY;
   private boolean drawsBubble;
   /**
    * True when this message joins the one above it in a group. It removes the 4dp top padding and
    * suppresses the avatar, and a name is then shown only on a reply.
    */
   private boolean continuesPrevious;
   private Layout nameLayout;
   /**
    * True when the next message continues the group. It changes the bubble shape through
    * setGrouped and the bottom corner radii of photos.
    */
   private boolean continuesNext;
   private int nameWidth;
   /**
    * Height in pixels accumulated piece by piece in bind and setupActionButton. onMeasure uses it
    * directly as the measured height, and isInsideBubble uses it as the bubble's height.
    */
   private int totalHeight;
   protected MessageListAdapter.MessageListDelegate delegate;
   private boolean showsName;
   private boolean isAttached;
   private int nameX;
   /**
    * Screen height at the last bind. Bubble widths are derived from the display size, so a change
    * here (rotation, for example) forces a full rebind even for the same item.
    */
   private int lastScreenHeight;
   private int nameY;
   private int bubbleWidth;
   private String fileSizeText;
   private boolean hasProgressButton;
   private String durationText;
   private boolean hasMicIcon;
   private int progressX;
   /**
    * 4dp when the message starts a group and 0 when it continues one. It becomes bubbleTop in
    * onLayout and is also the starting value of totalHeight.
    */
   private int topPadding;
   private int micX;
   private int progressY;
   /**
    * Horizontal shift kept by this view instead of by View. onDraw translates the canvas by it, so
    * only the painting slides while the view's bounds and touch coordinates stay where they are.
    */
   private float translationX;
   private int micY;
   private int progressSize;
   private int photoWidth;
   private MessageItem message;
   private int progressIconSize;
   private int photoHeight;
   /**
    * Item passed to setMessage while the view is detached. onAttachedToWindow binds it and clears
    * it, and until then getMessage returns it instead of message.
    */
   private MessageItem pendingMessage;
   private boolean isEdited;
   private int editedX;
   /**
    * True for voice notes that carry waveform data. Those draw and hit-test the WaveformView, and
    * all other audio uses the plain SliderView.
    */
   private boolean usesWaveform;
   /**
    * 0 means no button. 1 is the invite label, chosen for a contact whose media userId is 0, 2 is
    * see profile for a known contact user, and 3 is view details for type 22.
    */
   private int actionButtonType;
   private int editedY;
   private boolean hasSeekBar;
   private boolean hasActionButton;
   private int seekBarX;
   private int actionButtonX;
   private boolean hasAvatarSpace;
   private int seekBarY;
   private int actionButtonY;
   private boolean drawsAvatar;
   private Layout titleLayout;
   private boolean isActionButtonPressed;
   /**
    * Pool of SelectionHighlight objects. recycleHighlights moves used entries here and
    * obtainHighlight takes them back, so repeated searches do not allocate a new path each time.
    */
   private final ArrayList<SelectionHighlight> freeHighlights = new ArrayList<>();
   private final ArrayList<SelectionHighlight> selectionHighlights = new ArrayList<>();
   private final ArrayList<SelectionHighlight> searchHighlights = new ArrayList<>();
   private final RectF timePillRect = new RectF();
   /**
    * Radius of the round progress/play button centred over photos, stickers and gifs. onLayout
    * sets progressSize to twice this value for hit testing.
    */
   private final int playRadiusPx = Utils.dpToPxRounded(24.0F);
   private final RectF actionButtonRect = new RectF();
   /**
    * State set given to the ripple on ACTION_DOWN. StateSet.NOTHING clears it again on release,
    * cancel or long press.
    */
   private final int[] pressedState = {android.R.attr.state_enabled, android.R.attr.state_pressed};
   private final RectF webCardRect = new RectF();
   private boolean isWebCardPressed = false;
   private final boolean isGroupChat;
   /**
    * Generated once per view by DataManager in the constructor and returned unchanged by
    * getObserverTag.
    */
   private final int observerTag;
   private final TextPaint textPaint;
   private final TextPaint docIconPaint;
   private final TextPaint forwardedPaint;
   /**
    * Height of one line of the forwarded label, from ascent to descent plus 4dp. bind adds it to
    * totalHeight and onLayout adds it to headerHeight, so both must use the same value.
    */
   private final int forwardedHeight;
   /**
    * Width of the forwarded label, measured once. When the message is forwarded, measureHeader
    * copies it into forwardedWidth so the bubble is at least as wide as the label.
    */
   private final int forwardedTextWidth;
   private final StatusIconDrawable statusDrawable;
   private final CircleAvatarDrawable progressButton;
   private final TextPaint titlePaint;
   private final TextPaint subtitlePaint;
   private final WaveformView waveform;
   private final SliderView seekBar;
   private final RoundedImageDrawable photoDrawable;
   private final ReplyPreview replyPreview;
   private final TextPaint webTitlePaint;
   private final TextPaint webDescriptionPaint;
   private final TextPaint webSitePaint;
   private final Paint webCardPaint;
   private final AvatarDrawable avatar;
   private final AvatarDrawable contactAvatar;

   /**
    * Creates the paints, drawables and sub-widgets once per row. Everything that depends on the
    * message is set later by bind. isGroupChat decides whether incoming messages reserve avatar
    * space and show sender names.
    */
   public MessageView(Context context, boolean isGroupChat) {
      super(context);
      this.isGroupChat = isGroupChat;
      this.observerTag = DataManager.getInstance().generateObserverTag();
      // The static icons load only on the first construction. Later rows reuse the same objects,
      // so state set on them, such as the mic colour filter, is shared and is set again before
      // each draw.
      if (micIcon == null) {
         micIcon = ContextCompat.getDrawable(context, com.cyvevo.ondjoss.R.drawable.ic_mic_black_18dp);
         headsetIcon = ContextCompat.getDrawable(context, com.cyvevo.ondjoss.R.drawable.ic_headset_orange_18dp);
         pauseIcon = ContextCompat.getDrawable(context, com.cyvevo.ondjoss.R.drawable.round_pause_white_24);
         playIcon = ContextCompat.getDrawable(context, com.cyvevo.ondjoss.R.drawable.round_play_arrow_white_24);
         uploadIcon = ContextCompat.getDrawable(context, com.cyvevo.ondjoss.R.drawable.ic_file_upload_white_24dp);
         downloadIcon = ContextCompat.getDrawable(context, com.cyvevo.ondjoss.R.drawable.ic_file_download_white_24dp);
         videoIcon = ContextCompat.getDrawable(context, com.cyvevo.ondjoss.R.drawable.ic_videocam_white_18dp);
      }
      TextPaint basePaint = ThemeColors.textPaint;
      // A copy of the theme paint, so the caption text size set from the delegate in bind does not
      // change the shared paint.
      this.textPaint = new TextPaint(basePaint);
      this.docIconPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.forwardedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.forwardedPaint.setTextSize(Utils.dpToPxRounded(12.0F));
      this.forwardedPaint.setTypeface(Fonts.regular());
      int secondaryTextKey = ThemeColors.KEY_SECONDARY_TEXT;
      this.forwardedPaint.setColor(ThemeColors.getColor(secondaryTextKey));
      this.forwardedPaint.setTextSkewX(-0.25F);
      // Line height is the ceiling of descent minus ascent, plus 4dp. For example, ascent -14.2
      // and descent 3.8 give ceil(18.0) = 18 px before the 4dp is added.
      this.forwardedHeight = (int) Math.ceil(this.forwardedPaint.getFontMetrics().descent - this.forwardedPaint.getFontMetrics().ascent) + Utils.dpToPxRounded(4.0F);
      String forwarded = context.getString(com.cyvevo.ondjoss.R.string.forwarded);
      this.forwardedTextWidth = (int) Math.ceil(this.forwardedPaint.measureText(forwarded, 0, forwarded.length()));
      this.statusDrawable = new StatusIconDrawable(Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(10.0F));
      // The callback lets the status drawable invalidate this view. verifyDrawable accepts it for
      // the same reason.
      this.statusDrawable.setCallback(this);
      this.progressButton = new CircleAvatarDrawable(this, true);
      this.titlePaint = new TextPaint(basePaint);
      this.titlePaint.setTypeface(Fonts.medium());
      this.subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.subtitlePaint.setTypeface(Fonts.regular());
      this.subtitlePaint.setColor(ColorUtils.getColor(com.cyvevo.ondjoss.R.color.blue_grey_700));
      int accent = ThemeColors.getColor(ThemeColors.KEY_ACCENT);
      this.waveform = new WaveformView();
      this.waveform.setColors(ColorUtils.withAlpha(accent, 60), accent, -16711936);
      this.waveform.setListener(this);
      this.waveform.setParentView(this);
      this.seekBar = new SliderView();
      this.seekBar.setColors(ColorUtils.withAlpha(accent, 60), accent, accent, -16711936);
      this.seekBar.setTrackThickness(Utils.dpToPxRounded(3.0F));
      this.seekBar.setListener(this);
      this.photoDrawable = new RoundedImageDrawable();
      this.photoDrawable.setCallback(this);
      // A tap on the reply block is routed to onReplyClick, which scrolls the list to the quoted
      // message.
      this.replyPreview = new ReplyPreview(this, target -> onReplyClick(target));
      // Starts transparent. setBlinked animates the background colour and afterwards restores the
      // drawable saved here.
      setBackgroundColor(0);
      this.webTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      int primaryTextKey = ThemeColors.KEY_PRIMARY_TEXT;
      this.webTitlePaint.setColor(ThemeColors.getColor(primaryTextKey));
      this.webTitlePaint.setTextSize(Utils.dpToPxRounded(14.0F));
      this.webTitlePaint.setTypeface(Fonts.bold());
      this.webTitlePaint.setAlpha(240);
      this.webDescriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.webDescriptionPaint.setColor(ThemeColors.getColor(primaryTextKey));
      this.webDescriptionPaint.setTextSize(Utils.dpToPxRounded(13.0F));
      this.webDescriptionPaint.setAlpha(200);
      this.webSitePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.webSitePaint.setColor(ThemeColors.getColor(secondaryTextKey));
      this.webSitePaint.setTextSize(Utils.dpToPxRounded(11.0F));
      this.webSitePaint.setAlpha(220);
      this.webCardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.webCardPaint.setColor(ThemeColors.getColor(secondaryTextKey));
      this.webCardPaint.setAlpha(25);
      // The 40dp and 44dp sizes must match the bounds that drawAvatar and drawContactAvatar pass
      // to setDrawableBounds.
      this.avatar = new AvatarDrawable(Utils.dpToPxRounded(40.0F), Utils.dpToPxRounded(40.0F));
      this.avatar.setCallback(this);
      this.contactAvatar = new AvatarDrawable(Utils.dpToPxRounded(44.0F), Utils.dpToPxRounded(44.0F));
      this.contactAvatar.setCallback(this);
   }

   private void drawActionButton(Canvas canvas) {
      if (!this.hasActionButton) {
         return;
      }
      // The button is 36dp tall and sits 5dp below actionButtonY. Ripple and rounded rect use the
      // same top so that they overlap.
      int top = this.actionButtonY + Utils.dpToPxRounded(5.0F);
      // rippleDrawable is created only on API 21 and above, by setupActionButton, so every use of
      // it is guarded by this version check.
      if (Build.VERSION.SDK_INT >= 21) {
         Drawable drawable = this.rippleDrawable;
         int left = this.actionButtonX;
         drawable.setBounds(left, top, this.actionButtonWidth + left, Utils.dpToPxRounded(36.0F) + top);
         this.rippleDrawable.draw(canvas);
      }
      Paint paint = ThemeColors.actionButtonPaint;
      // Both paints are shared ThemeColors statics, so they are recoloured on every draw from the
      // current theme rather than once.
      paint.setColor(ColorUtils.getColor(DataManager.getInstance().isLightThemeEnabled() ? com.cyvevo.ondjoss.R.color.cyan_700
            : com.cyvevo.ondjoss.R.color.cyan_100));
      ThemeColors.actionTextPaint.setColor(ColorUtils.getColor(!DataManager.getInstance().isLightThemeEnabled() ? com.cyvevo.ondjoss.R.color.cyan_100
            : com.cyvevo.ondjoss.R.color.cyan_700));
      int left = this.actionButtonX;
      // actionButtonRect is also what handleActionButtonTouch hit-tests. Presses therefore match
      // the position drawn last, and no press can land before the first draw.
      this.actionButtonRect.set(left, top, left + this.actionButtonWidth, top + Utils.dpToPxRounded(36.0F));
      canvas.drawRoundRect(this.actionButtonRect, Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(8.0F), paint);
      if (this.actionLabelLayout != null) {
         canvas.save();
         canvas.translate(this.actionLabelX, this.actionLabelY);
         this.actionLabelLayout.draw(canvas);
         canvas.restore();
      }
   }

   private void drawAttachedImage(Canvas canvas) {
      if (!this.hasAttachedImage) {
         return;
      }
      setDrawableBounds(this.photoDrawable, this.photoX, this.photoY, this.photoWidth, this.photoHeight);
      this.photoDrawable.draw(canvas);
   }

   private void drawMicIcon(Canvas canvas) {
      if (!this.hasMicIcon) {
         return;
      }
      Drawable icon;
      // Voice notes get a tinted mic: the default icon colour while unplayed, and once played the
      // time colour for your own message or the accent colour for a received one. Other audio
      // shows the headset icon without a tint.
      if (this.message.isVoiceNote()) {
         int tint = ThemeColors.defaultIconColor;
         if (this.message.isPlayed()) {
            if (this.message.isSentByMe()) {
               tint = ThemeColors.timePaint.getColor();
            } else {
               tint = ThemeColors.getColor(ThemeColors.KEY_ACCENT);
            }
         }
         // The filter stays on the shared mic icon, which is why it is set again on every draw.
         // The tint is remembered in micTint for needsUpdate.
         Drawable drawable = micIcon.mutate();
         this.micTint = tint;
         drawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
         icon = micIcon;
      } else {
         icon = headsetIcon;
      }
      setDrawablePosition(icon, this.micX, this.micY);
      icon.draw(canvas);
   }

   private void drawName(Canvas canvas) {
      if (this.showsName && this.nameLayout != null) {
         canvas.save();
         Paint paint = ThemeColors.namePaint;
         // namePaint is a shared static paint that other rows also change, so the sender's
         // typeface and colour are applied again right before drawing.
         paint.setTypeface(ChatManager.getInstance().getUser(this.message.message.fromId).getTypeface());
         paint.setColor(ChatManager.getInstance().getUser(this.message.message.fromId).getDisplayColor());
         canvas.translate(this.nameX, this.nameY);
         this.nameLayout.draw(canvas);
         canvas.restore();
      }
   }

   private void drawAvatar(Canvas canvas) {
      if (this.drawsAvatar && this.avatar.isVisible()) {
         setDrawableBounds(this.avatar, this.avatarX, this.avatarY, Utils.dpToPxRounded(40.0F), Utils.dpToPxRounded(40.0F));
         this.avatar.draw(canvas);
      }
   }

   private void drawBubble(Canvas canvas) {
      if (!this.drawsBubble) {
         return;
      }
      BubbleDrawable bubble;
      // Highlighted takes precedence over activated, and activated over the plain bubble. Each
      // case then picks the outgoing or incoming variant.
      if (isHighlighted()) {
         if (this.message.isSentByMe()) {
            bubble = ThemeColors.highlightedOutBubble;
         } else {
            bubble = ThemeColors.highlightedInBubble;
         }
      } else if (isActivated()) {
         if (this.message.isSentByMe()) {
            bubble = ThemeColors.activatedOutBubble;
         } else {
            bubble = ThemeColors.activatedInBubble;
         }
      } else if (this.message.isSentByMe()) {
         bubble = ThemeColors.outBubble;
      } else {
         bubble = ThemeColors.inBubble;
      }
      // The bubble drawables are shared ThemeColors instances, so the grouped flag and bounds must
      // be set on every draw for this row's shape.
      bubble.setGrouped(this.continuesNext);
      Drawable overlay = bubble.getOverlay(getContext());
      setDrawableBounds(bubble, this.bubbleLeft, this.bubbleTop, this.bubbleRight - this.bubbleLeft, this.bubbleBottom - this.bubbleTop);
      setDrawableBounds(overlay, this.bubbleLeft, this.bubbleTop, this.bubbleRight - this.bubbleLeft, this.bubbleBottom - this.bubbleTop);
      bubble.draw(canvas);
      overlay.draw(canvas);
   }

   private void drawProgressButton(Canvas canvas) {
      if (this.progressButton.isShowIcon() || this.progressButton.getImage() != null) {
         this.progressButton.setImage(this.progressButton.getImage(), true);
         this.progressButton.draw(canvas);
      }
   }

   private void drawText(Canvas canvas) {
      if (this.hasText && this.textLayout != null) {
         canvas.save();
         canvas.translate(this.textX, this.textY);
         // Search highlights are drawn in text coordinates before the layout, so the text paints
         // over them.
         for (int i = 0; i < this.searchHighlights.size(); i++) {
            canvas.drawPath(this.searchHighlights.get(i), ThemeColors.highlightPaint);
         }
         // Unsupported messages keep whatever colour their layout already has. Others take the
         // highlighted colour or the theme text colour on every draw.
         if (!this.message.unsupported) {
            this.textLayout.getPaint().setColor(isHighlighted() ? -554569230 : ThemeColors.textPaint.getColor());
         }
         // The links' spans draw in the paint's link colour, which no paint is given otherwise.
         this.textLayout.getPaint().linkColor = ThemeColors.resolveColor(ThemeColors.linkColor);
         this.textLayout.draw(canvas);
         canvas.restore();
      }
   }

   private void drawEditedIcon(Canvas canvas) {
      if (!this.isEdited) {
         return;
      }
      Drawable icon = ThemeColors.editedIcon;
      setDrawablePosition(icon, this.editedX, this.editedY);
      // The edited mark uses one colour over media and another on the bubble, set on the shared
      // drawable before each draw.
      icon.setColorFilter(this.timeOnMedia ? -1 : -10395295, PorterDuff.Mode.SRC_IN);
      icon.draw(canvas);
   }

   private void drawForwarded(Canvas canvas) {
      if (!this.isForwarded) {
         return;
      }
      // drawText uses y as the baseline. onLayout puts forwardedY one full forwardedHeight below
      // the bubble top (plus 2dp), so the label's descent stays inside its line.
      canvas.drawText(getContext().getString(com.cyvevo.ondjoss.R.string.forwarded), this.forwardedX, this.forwardedY, this.forwardedPaint);
   }

   private void drawGif(Canvas canvas) {
      if (!this.isGif) {
         return;
      }
      setDrawableBounds(this.photoDrawable, this.photoX, this.photoY, this.photoWidth, this.photoHeight);
      this.photoDrawable.draw(canvas);
      drawMediaInfo(canvas);
      // The GIF image is drawn first, then the info pill and the centred button on top of it.
      drawProgressButton(canvas);
   }

   // Pill over the media with duration, file size and download progress.
   private void drawMediaInfo(Canvas canvas) {
      // Photos and videos that are already on disk show no info pill at all.
      if (this.message.isVisualMedia()) {
         MessageItem item = this.message;
         if (item.hasLocalFile || item.downloaded) {
            return;
         }
      }
      int left = this.photoX + Utils.dpToPxRounded(6.0F);
      int top;
      // With a caption the pill is placed 18dp above the photo's bottom edge less the time height.
      // Without one it starts 6dp above timeY, so it lines up with the time pill.
      if (this.hasText) {
         top = this.photoY + this.photoHeight - this.timeLayout.getHeight() - Utils.dpToPxRounded(18.0F);
      } else {
         top = this.timeY - Utils.dpToPxRounded(6.0F);
      }
      // Pill height is the time layout height plus 12dp (6dp above and below). Width starts at
      // 14dp of horizontal padding and then grows with the icon and text.
      int bottom = this.timeLayout.getHeight() + top + Utils.dpToPxRounded(12.0F);
      int width = Utils.dpToPxRounded(14.0F);
      boolean showsVideoIcon;
      String info;
      if (this.message.isVideo()) {
         showsVideoIcon = true;
         width += videoIcon.getIntrinsicWidth() + Utils.dpToPxRounded(4.0F);
         int iconX = Utils.dpToPxRounded(7.0F) + left;
         // Centres the video icon vertically in the pill. For example, a pill from 200 to 240 with
         // an 18 px icon puts the icon top at 200 + 20 - 9 = 211.
         int iconY = (bottom - top) / 2 + top - videoIcon.getIntrinsicHeight() / 2;
         setDrawablePosition(videoIcon, iconX, iconY);
         info = this.durationText;
         MessageItem item = this.message;
         if (!item.hasLocalFile && !item.downloaded) {
            // The file size is appended only while the file is not yet available locally, and the
            // progress button's initials follow while it is loading.
            info = info + " \u2022 " + this.fileSizeText;
            if (this.progressButton.isShowIcon()) {
               info = info + " (" + this.progressButton.getInitials() + ")";
            }
         }
      } else {
         if (this.message.isGif()) {
            info = "GIF";
            MessageItem item = this.message;
            if (!item.hasLocalFile && !item.downloaded) {
               info = "GIF \u2022 " + this.fileSizeText;
               if (this.progressButton.isShowIcon()) {
                  info = info + " (" + this.progressButton.getInitials() + ")";
               }
            }
         } else {
            info = this.fileSizeText;
            if (this.progressButton.isShowIcon()) {
               info = info + " (" + this.progressButton.getInitials() + ")";
            }
         }
         showsVideoIcon = false;
      }
      Paint paint = ThemeColors.mediaTimePaint;
      // Right edge is left plus padding (and icon), plus the text width rounded up. For example,
      // left 100, padding 42 and text 61.3 give 100 + 42 + 62 = 204.
      int right = width + (int) Math.ceil(paint.measureText(info)) + left;
      float pillTop = top;
      this.timePillRect.set(left, pillTop, right, bottom);
      canvas.drawRoundRect(this.timePillRect, this.sizePillRadius, this.sizePillRadius, ThemeColors.pillPaint);
      if (showsVideoIcon) {
         videoIcon.draw(canvas);
      }
      if (!Utils.isEmpty(info)) {
         paint.getTextBounds(info, 0, info.length(), sTextBounds);
         // Text starts 7dp in, or after the video icon plus 11dp, matching the extra width added
         // for the icon above.
         int textLeft = left + (showsVideoIcon ? videoIcon.getIntrinsicWidth() + Utils.dpToPxRounded(11.0F) : Utils.dpToPxRounded(7.0F));
         // The baseline is the pill centre plus half the text's bounds height, minus
         // bounds.bottom, which centres the glyphs vertically. Pill 200–240 with bounds height 20
         // and bottom 4 gives 220 + 10 - 4 = 226.
         canvas.drawText(info, textLeft, pillTop + (bottom - top) / 2.0F + sTextBounds.height() / 2.0F - sTextBounds.bottom, paint);
      }
   }

   private void drawContactAvatar(Canvas canvas) {
      if (!this.hasContactAvatar) {
         return;
      }
      setDrawableBounds(this.contactAvatar, this.contactAvatarX, this.contactAvatarY, Utils.dpToPxRounded(44.0F), Utils.dpToPxRounded(44.0F));
      this.contactAvatar.draw(canvas);
   }

   private void drawWebPage(Canvas canvas) {
      if (!this.hasWebPage) {
         return;
      }
      // The translucent card background is drawn first. Title, description and site name are then
      // stacked with cumulative translations and a 2dp gap after each.
      this.webCardRect.set(this.webCardX, this.webCardY, this.webCardX + this.webCardWidth, this.webCardY + this.webCardHeight);
      canvas.drawRoundRect(this.webCardRect, Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(8.0F), this.webCardPaint);
      canvas.save();
      canvas.translate(this.webTextX, this.webTextY);
      this.webTitleLayout.draw(canvas);
      canvas.translate(0.0F, this.webTitleLayout.getHeight() + Utils.dpToPxRounded(2.0F));
      Layout description = this.webDescriptionLayout;
      if (description != null) {
         description.draw(canvas);
         canvas.translate(0.0F, this.webDescriptionLayout.getHeight() + Utils.dpToPxRounded(2.0F));
      }
      this.webSiteLayout.draw(canvas);
      canvas.restore();
      // The image is drawn after the card text. Preview URLs that MediaFormat reports as video get
      // a circle centred on the image with the play icon inside.
      if (this.hasWebImage) {
         setDrawableBounds(this.photoDrawable, this.photoX, this.photoY, this.photoWidth, this.photoHeight);
         this.photoDrawable.draw(canvas);
         if (this.isWebVideo) {
            float centerX = this.photoX + this.photoWidth / 2.0F;
            float centerY = this.photoY + this.photoHeight / 2.0F;
            canvas.drawCircle(centerX, centerY, Utils.dpToPxRounded(22.0F), ThemeColors.pillPaint);
            Drawable icon = playIcon;
            setDrawablePosition(icon, (int) (centerX - icon.getIntrinsicWidth() / 2.0F), (int) (centerY - playIcon.getIntrinsicHeight() / 2.0F));
            playIcon.draw(canvas);
         }
      }
   }

   private void drawPhoto(Canvas canvas) {
      if (!this.hasPhoto) {
         return;
      }
      setDrawableBounds(this.photoDrawable, this.photoX, this.photoY, this.photoWidth, this.photoHeight);
      this.photoDrawable.draw(canvas);
      // Only messages with a media file get the info pill and button. Location maps go through
      // hasPhoto too but show neither.
      if (this.message.hasMediaFile()) {
         drawMediaInfo(canvas);
         drawProgressButton(canvas);
      }
   }

   private void drawReply(Canvas canvas) {
      if (this.hasReply && this.replyPreview != null) {
         canvas.save();
         canvas.translate(this.replyX, this.replyY);
         this.replyPreview.draw(canvas);
         canvas.restore();
      }
   }

   private void drawFileInfo(Canvas canvas) {
      if (!this.hasProgressButton) {
         return;
      }
      // The button's pressed look follows isButtonPressed, which onTouchEvent sets while a finger
      // is down on it.
      this.progressButton.setPressed(this.isButtonPressed);
      int size = Utils.dpToPxRounded(44.0F);
      int left = this.progressX;
      int top = this.progressY;
      // The file button is laid out again on every draw at 44dp with the icon size chosen in
      // onLayout.
      this.progressButton.layout(left, top, left + size, top + size, this.progressIconSize);
      this.progressButton.draw(canvas);
      if (this.hasSubtitle && this.subtitleText != null) {
         if (this.message.isAudio()) {
            String info = this.subtitleText;
            // While playing, the elapsed position is appended. scrollOffset is a fraction of the
            // duration in seconds, so 0.25 of 120 gives formatElapsedTime(30), which is "00:30".
            if (DataManager.getInstance().isPlayingMessage(this.message)) {
               info = info + " | " + DateUtils.formatElapsedTime((long) (this.message.scrollOffset * this.message.getDuration()));
            } else {
               MessageItem item = this.message;
               if (!item.hasLocalFile && !item.downloaded) {
                  info = info + " \u2022 " + this.fileSizeText;
                  if (this.progressButton.isShowIcon()) {
                     info = info + " (" + this.progressButton.getInitials() + ")";
                  }
               }
            }
            canvas.save();
            canvas.translate(this.subtitleX, this.subtitleY);
            canvas.drawText(info, 0.0F, 0.0F, ThemeColors.audioTextPaint);
         } else {
            canvas.save();
            canvas.translate(this.subtitleX, this.subtitleY);
            // Documents put the button's initials before the size text while a transfer is showing
            // progress.
            String info = this.progressButton.isShowIcon() ? this.progressButton.getInitials() + " " + this.subtitleText : this.subtitleText;
            // The baseline offset comes from sTextBounds, filled again here from this subtitle
            // because any getTextBounds() call in any row overwrites it.
            this.subtitlePaint.getTextBounds(this.subtitleText, 0, this.subtitleText.length(), sTextBounds);
            canvas.drawText(info, 0.0F, sTextBounds.height() - sTextBounds.bottom, this.subtitlePaint);
         }
         canvas.restore();
      }
   }

   private void drawSeekBar(Canvas canvas) {
      if (!this.hasSeekBar) {
         return;
      }
      canvas.save();
      canvas.translate(this.seekBarX, this.seekBarY);
      // Only one of the two widgets is drawn, following the usesWaveform choice made in bind.
      if (this.usesWaveform) {
         this.waveform.draw(canvas);
      } else {
         this.seekBar.draw(canvas);
      }
      canvas.restore();
   }

   private void drawStatus(Canvas canvas) {
      if (!this.hasStatus) {
         return;
      }
      // The status icon is rebuilt from the message on every draw, so a delivery or read change
      // appears on the next invalidate without a rebind.
      updateStatus();
      setDrawablePosition(this.statusDrawable, this.statusX, this.statusY);
      this.statusDrawable.draw(canvas);
   }

   private void drawSticker(Canvas canvas) {
      if (!this.isSticker) {
         return;
      }
      setDrawableBounds(this.photoDrawable, this.photoX, this.photoY, this.photoWidth, this.photoHeight);
      this.photoDrawable.draw(canvas);
      // Stickers get only the centred button, with no info pill.
      drawProgressButton(canvas);
   }

   private void drawSubtitle(Canvas canvas) {
      if (this.hasSubtitle && this.subtitleLayout != null) {
         canvas.save();
         canvas.translate(this.subtitleX, this.subtitleY);
         this.subtitleLayout.draw(canvas);
         canvas.restore();
      }
   }

   private void drawTime(Canvas canvas) {
      // Over media the time sits on its own dark pill. For type 10, visual media and stickers its
      // vertical extent is recomputed here with the same offsets drawMediaInfo uses. Other cases
      // keep the rect's current top and bottom.
      if (this.timeOnMedia) {
         if (this.message.getType() == 10 || this.message.isVisualMedia() || this.message.isSticker()) {
            int base;
            int offset;
            if (this.hasText) {
               base = this.photoY + this.photoHeight - this.timeLayout.getHeight();
               offset = Utils.dpToPxRounded(18.0F);
            } else {
               base = this.timeY;
               offset = Utils.dpToPxRounded(6.0F);
            }
            int top = base - offset;
            int bottom = this.timeLayout.getHeight() + top + Utils.dpToPxRounded(12.0F);
            this.timePillRect.set(0.0F, top, 0.0F, bottom);
         }
         // The pill's right edge is 10dp inside bubbleRight, and its width is the time block plus
         // 14dp. For example, bubbleRight 900 with a 120 px block at density 3 gives right 870 and
         // left 708.
         float right = this.bubbleRight - Utils.dpToPxRounded(4.0F) - Utils.dpToPxRounded(6.0F);
         float left = right - this.timeBlockWidth - Utils.dpToPxRounded(14.0F);
         this.timePillRect.set(left, this.timePillRect.top, right, this.timePillRect.bottom);
         canvas.drawRoundRect(this.timePillRect, this.timePillRadius, this.timePillRadius, ThemeColors.pillPaint);
      }
      canvas.save();
      canvas.translate(this.timeX, this.timeY);
      this.timeLayout.draw(canvas);
      canvas.restore();
   }

   private void drawTitle(Canvas canvas) {
      if (this.hasTitle && this.titleLayout != null) {
         canvas.save();
         canvas.translate(this.titleX, this.titleY);
         this.titleLayout.draw(canvas);
         canvas.restore();
      }
   }

   private boolean isInsideProgressButton(float x, float y) {
      boolean hasMediaFile = this.message.hasMediaFile();
      // Rows with no file, sticker, gif or file button never report a button hit.
      if (!hasMediaFile && !this.message.isSticker() && !this.message.isGif() && !this.hasProgressButton) {
         return false;
      }
      // Stickers and gifs count as hit only while the button has an image or is showing progress.
      // The test is a square of progressSize from the button's last layout.
      if (!this.message.isSticker() && !this.message.isGif() || this.progressButton.getImage() != null || this.progressButton.isShowIcon()) {
         float left = this.progressButton.getLeft();
         float top = this.progressButton.getTop();
         int size = this.progressSize;
         return x >= left && x <= size + left && y >= top && y <= size + top;
      }
      return false;
   }

   private boolean isInsidePhoto(float x, float y) {
      if (!this.hasPhoto) {
         return false;
      }
      float left = this.photoX;
      float top = this.photoY;
      float right = this.photoWidth + left;
      float bottom = this.photoHeight + top;
      return x >= left && x <= right && y >= top && y <= bottom;
   }

   private boolean needsUpdate() {
      MessageItem current = this.message;
      // A web page preview that arrived after the text was bound needs a rebuild to add the card.
      if (current != null && !this.hasWebPage && current.message.media instanceof WebPage) {
         return true;
      }
      if (current == null) {
         return false;
      }
      StatusIconDrawable status = this.statusDrawable;
      // A changed send state forces a rebuild so the status and time widths are measured again.
      if (status.state != current.message.sendState) {
         return true;
      }
      if (status.isUnseen() != this.message.isSeen() && this.statusDrawable.isUnsent() != this.message.isSent()) {
         if (this.message.isVoiceNote() && !this.message.isPlayed() && this.micTint != ThemeColors.defaultIconColor) {
            return true;
         }
         // A reply target that appeared after the row was bound adds the reply block and its
         // height.
         if (!this.hasReply && this.message.replyTo != null) {
            return true;
         }
         return this.isEdited != isEdited(this.message);
      }
      return true;
   }

   private boolean isHighlighted() {
      MessageListAdapter.MessageListDelegate listDelegate = this.delegate;
      return listDelegate != null && this.message != null && listDelegate.isMessageHighlighted(this.message.getId());
   }

   private void startDownload() {
      FileDownloader.getInstance().download(this.message.message);
      // Shows the progress ring at 0 right away, before the first progress callback arrives.
      this.progressButton.setShowIcon(true);
      this.progressButton.setProgress(0.0F, false);
      invalidate();
   }

   private void onReplyClick(ReplyPreview.Target target) {
      MessageListAdapter.MessageListDelegate listDelegate = this.delegate;
      if (listDelegate != null) {
         // Jumps to the replied message when the list holds it.
         MessageItem reply = this.message.replyTo;
         // Linear scan by id. If the replied message is not in the loaded list, or there is no
         // reply, nothing happens.
         ArrayList<MessageItem> messages = reply == null ? null : listDelegate.getMessages();
         for (int i = 0; messages != null && i < messages.size(); i++) {
            if (messages.get(i).getId() == reply.getId()) {
               listDelegate.scrollToPosition(i);
               break;
            }
         }
      }
   }

   private void onBlinkUpdate(ValueAnimator animator) {
      // With ArgbEvaluator the animated value is a packed ARGB colour, applied directly as the
      // background.
      setBackgroundColor((Integer) animator.getAnimatedValue());
   }

   // Avatar, sender name, reply block and forwarded label above the content.
   private void measureHeader(MessageItem item) {
      User user = ChatManager.getInstance().getUser(item.message.fromId);
      // Only rows that draw the avatar load the sender's picture. Other rows pass a null photo.
      if (this.hasAvatarSpace && this.drawsAvatar) {
         this.avatar.setPlaceholder(user.getDisplayName(), user.getAvatarColor());
         this.avatar.setPhoto(getContext(), user.getPictureUrl());
      } else {
         this.avatar.setPhoto(getContext(), null);
      }
      if (this.showsName) {
         // Uses the provisional bubbleWidth set by the caller, minus 24dp of padding. If that
         // comes out negative, 100dp is used instead.
         if ((this.nameWidth = this.bubbleWidth - Utils.dpToPxRounded(24.0F)) < 0) {
            this.nameWidth = Utils.dpToPxRounded(100.0F);
         }
         try {
            TextPaint paint = ThemeColors.namePaint;
            paint.setTypeface(user.getTypeface());
            String name = user.getDisplayName();
            int width = this.nameWidth;
            Layout layout = EllipsizedLayouts.create(name, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                  TextUtils.TruncateAt.END, width, 1);
            this.nameLayout = layout;
            if (layout != null && layout.getLineCount() > 0) {
               // nameWidth then shrinks to the ellipsized line's real width, so a short name does
               // not widen the bubble.
               this.nameWidth = (int) Math.ceil(this.nameLayout.getLineWidth(0));
            } else {
               this.nameWidth = 0;
            }
         } catch (Exception e) {
            // On failure nameLayout stays null, as bind left it, and no name height is added.
            AppLog.error(e);
         }
         Layout layout = this.nameLayout;
         if (layout != null) {
            this.totalHeight += layout.getHeight();
         }
      } else {
         this.nameWidth = 0;
         this.nameLayout = null;
      }
      // setReply runs even when there is no reply, with a null item. The width cap applies only
      // when a reply is shown.
      this.replyPreview.setReply(item.replyTo, this.message.getChat(), item.message.fromId);
      if (this.hasReply) {
         this.replyPreview.setMaxWidth(this.bubbleWidth - Utils.dpToPxRounded(24.0F));
      }
      if (this.isForwarded) {
         this.forwardedWidth = this.forwardedTextWidth;
         // The forwarded line adds its height here. onLayout adds the same forwardedHeight to
         // headerHeight.
         this.totalHeight += this.forwardedHeight;
      } else {
         this.forwardedWidth = 0;
      }
   }

   private SelectionHighlight obtainHighlight(boolean search) {
      SelectionHighlight highlight;
      // Takes the oldest pooled entry, or allocates when the pool is empty. The entry is reset and
      // then appended to the search or selection list.
      if (!this.freeHighlights.isEmpty()) {
         highlight = this.freeHighlights.get(0);
         this.freeHighlights.remove(0);
      } else {
         highlight = new SelectionHighlight();
      }
      highlight.reset();
      (search ? this.searchHighlights : this.selectionHighlights).add(highlight);
      return highlight;
   }

   private void clearPressedSpan() {
      this.pressedSpan = null;
      invalidate();
   }

   private void recycleHighlights(boolean search) {
      ArrayList<SelectionHighlight> highlights;
      if (search) {
         if (this.searchHighlights.isEmpty()) {
            return;
         }
         // Everything in the chosen list goes back to the pool, and the list is emptied so nothing
         // is drawn from it.
         this.freeHighlights.addAll(this.searchHighlights);
         highlights = this.searchHighlights;
      } else {
         if (this.selectionHighlights.isEmpty()) {
            return;
         }
         this.freeHighlights.addAll(this.selectionHighlights);
         highlights = this.selectionHighlights;
      }
      highlights.clear();
   }

   // Recomputes the layout only when the message, its grouping or the screen size changed.
   public void bind(MessageItem item, boolean continuesPrevious, boolean continuesNext) {
      // When the item reports a new layout, or the screen height changed, message is nulled so the
      // check below cannot skip the rebuild.
      if (item.prepareLayout(this.isGroupChat, null) || this.lastScreenHeight != Utils.displaySize.y) {
         this.message = null;
      }
      this.lastScreenHeight = Utils.displaySize.y;
      // The row is rebuilt when the item, its grouping or its state differs. Otherwise only the
      // file state at the end is refreshed.
      if (this.message != item || this.layoutInvalidated || this.continuesPrevious != continuesPrevious || this.continuesNext != continuesNext || needsUpdate()) {
         this.layoutInvalidated = false;
         this.continuesNext = continuesNext;
         this.continuesPrevious = continuesPrevious;
         this.message = item;
         this.isNamePressed = false;
         this.isAvatarPressed = false;
         clearPressedSpan();
         this.isLaidOut = false;
         // Only incoming messages in a group chat reserve the avatar column.
         this.hasAvatarSpace = this.isGroupChat && !item.isSentByMe();
         this.hasReply = item.replyTo != null;
         boolean fromUser = !item.isSentByMe() && item.message.fromId != 0;
         boolean groupChat = this.isGroupChat;
         // The avatar appears only on the first message of a group from another user with a
         // non-zero sender id.
         boolean drawsAvatar = groupChat && !continuesPrevious && fromUser;
         this.drawsAvatar = drawsAvatar;
         // The name goes wherever the avatar is drawn, and also on a continuing group message that
         // is a reply. Such a reply shows the name without the avatar.
         this.showsName = drawsAvatar || groupChat && (!continuesPrevious || this.hasReply) && fromUser;
         this.hasMicIcon = false;
         this.hasText = false;
         this.hasContactAvatar = false;
         this.timeOnMedia = false;
         this.hasPhoto = false;
         this.hasProgressButton = false;
         this.hasSeekBar = false;
         this.usesWaveform = false;
         // Only your own messages have a status icon, and measureTime reserves its width, so this
         // must be set before any measureTime call.
         this.hasStatus = item.isSentByMe();
         this.hasSubtitle = false;
         this.hasTitle = false;
         this.isForwarded = item.isForwarded();
         this.isEdited = isEdited(item);
         this.titleLayout = null;
         this.subtitleLayout = null;
         this.timeLayout = null;
         this.textLayout = null;
         this.nameLayout = null;
         this.progressButton.setShowIcon(false);
         this.progressButton.setImage(null, false);
         this.hasActionButton = false;
         this.actionLabelLayout = null;
         this.actionButtonType = 0;
         this.drawsBubble = true;
         this.hasWebPage = false;
         this.hasWebImage = false;
         this.isWebVideo = false;
         this.isSticker = false;
         this.isGif = false;
         this.hasAttachedImage = false;
         // Height starts at the top padding, and every branch below adds to it.
         this.totalHeight = this.topPadding = Utils.dpToPxRounded(continuesPrevious ? 0 : 4);
         int screenMin;
         int margin;
         // With avatar space the side margin is 124dp, otherwise 80dp. On a 1080 px screen at
         // density 3 the margin is 372 px, so maxWidth is 708 and maxContentWidth is 708 - 72 =
         // 636.
         if (this.hasAvatarSpace) {
            Point displaySize = Utils.displaySize;
            screenMin = Math.min(displaySize.x, displaySize.y);
            margin = Utils.dpToPxRounded(124.0F);
         } else {
            Point displaySize = Utils.displaySize;
            screenMin = Math.min(displaySize.x, displaySize.y);
            margin = Utils.dpToPxRounded(80.0F);
         }
         int maxWidth = screenMin - margin;
         int padding = Utils.dpToPxRounded(24.0F);
         int maxContentWidth = maxWidth - padding;
         int type = item.getType();
         measured: {
            if (type == 0) {
               // A type-0 item in state 3 shows a 180dp square image from its animated emoji
               // instead of text. It has no bubble unless it is a reply, and the time goes on the
               // image when there is no bubble.
               if (item.state == 3) {
                  boolean hasReplyBlock = item.replyTo != null;
                  this.drawsBubble = hasReplyBlock;
                  this.hasAttachedImage = true;
                  this.timeOnMedia = !hasReplyBlock;
                  measureTime(item);
                  int imageSize = Math.min(maxWidth - Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(180.0F));
                  this.photoHeight = imageSize;
                  this.photoWidth = imageSize;
                  this.message.padding = imageSize;
                  this.bubbleWidth = imageSize + Utils.dpToPxRounded(16.0F);
                  measureHeader(item);
                  this.photoDrawable.setImage(this, item.animatedEmoji.title, this.photoWidth, this.photoHeight, null, item.getId(), false, true, false);
                  this.replyPreview.setWidth(this.bubbleWidth - padding);
                  // 8dp of spacing without a header line, 15dp when a name, reply or forwarded
                  // label sits above the image.
                  this.totalHeight = (this.totalHeight += this.photoHeight) + (!this.showsName && !this.hasReply && !this.isForwarded ? Utils.dpToPxRounded(8.0F) : Utils.dpToPxRounded(15.0F));
                  // 11dp of bottom space, plus 5dp when there is no bubble.
                  this.totalHeight += Utils.dpToPxRounded((this.drawsBubble ? 0 : 5) + 11);
               } else {
                  this.hasWebPage = item.message.media instanceof WebPage;
                  // 22dp covers the vertical padding around the text.
                  this.totalHeight += Utils.dpToPxRounded(22.0F);
                  this.hasText = true;
                  // The text layout and its metrics come already prepared on the item. This view
                  // reads them and does not lay out plain text itself.
                  this.textLayout = item.layout;
                  this.text = item.text;
                  this.textWidth = item.maxLineWidth;
                  this.linkCount = item.spanCount;
                  measureTime(item);
                  // Room the time block needs after the last line: the block's width plus a 6dp
                  // gap.
                  int timeSpace = this.timeBlockWidth + Utils.dpToPxRounded(6.0F);
                  // Starts at maxWidth so measureHeader sizes the name and reply against the
                  // widest possible bubble. The real width is set further down.
                  this.bubbleWidth = maxWidth;
                  measureHeader(item);
                  int textBottom = this.totalHeight + item.textHeight;
                  this.totalHeight = textBottom;
                  int contentWidth;
                  int cardWidth;
                  if (this.hasWebPage) {
                     // With a web card the time always gets its own line below the text.
                     this.totalHeight = textBottom + this.timeLayout.getHeight();
                     // The card starts from the widest of the text, name, reply and forwarded
                     // label.
                     contentWidth = Math.max(Math.max(Math.max((this.bubbleWidth = item.maxLineWidth + padding) - padding, this.nameWidth), this.replyPreview.getWidth()), this.forwardedWidth);
                     WebPage page = (WebPage) item.message.media;
                     boolean hasImage = page.preview != null;
                     this.hasWebImage = hasImage;
                     int gap = Utils.dpToPxRounded(4.0F);
                     if (hasImage) {
                        // Preview images at least 325 px wide are shown large above the card text.
                        // Narrower ones become an 80dp thumbnail beside it.
                        boolean large = page.imageWidth >= 325;
                        this.isLargeWebImage = large;
                        int cardBottom;
                        if (!large) {
                           int thumbSize = Utils.dpToPxRounded(80.0F);
                           this.photoHeight = thumbSize;
                           this.photoWidth = thumbSize;
                           // The text column next to the thumbnail takes what is left after the
                           // thumbnail and a 4dp gap.
                           int textSpace = contentWidth - thumbSize - gap;
                           int titleTextWidth = (int) Math.ceil(this.webTitlePaint.measureText(page.pageTitle));
                           String description = page.description;
                           int descriptionWidth;
                           if (description == null) {
                              descriptionWidth = 0;
                           } else {
                              descriptionWidth = (int) Math.ceil(this.webDescriptionPaint.measureText(description));
                           }
                           int widest = Math.max(titleTextWidth, Math.max(descriptionWidth, (int) Math.ceil(this.webSitePaint.measureText(page.siteName))));
                           int thumbWidth = this.photoWidth;
                           // When the widest line does not fit beside the thumbnail, the column
                           // widens up to the widest line, but no further than maxContentWidth
                           // minus the thumbnail and gap. For example, widest 500 with 636 - 12 -
                           // 240 = 384 gives 384.
                           if (widest + gap + thumbWidth > contentWidth) {
                              textSpace = Math.min(maxContentWidth - gap - thumbWidth, widest);
                           }
                           int layoutWidth = textSpace - Utils.dpToPxRounded(4.0F);
                           // Title up to two lines. The description gets the rest of a three-line
                           // budget, so a two-line title leaves it one line.
                           Layout pageTitleLayout = this.webTitleLayout = EllipsizedLayouts.create(page.pageTitle, this.webTitlePaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F,
                                 0.0F, false, TextUtils.TruncateAt.END, layoutWidth, 2);
                           this.webDescriptionLayout = descriptionWidth != 0
                                 ? EllipsizedLayouts.create(page.description, this.webDescriptionPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                                 TextUtils.TruncateAt.END, layoutWidth, 3 - pageTitleLayout.getLineCount()) : null;
                           this.webSiteLayout = EllipsizedLayouts.create(page.siteName, this.webSitePaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                                 TextUtils.TruncateAt.END, layoutWidth, 1);
                           cardWidth = this.photoWidth + gap + textSpace;
                           // With a thumbnail the card's height is the thumbnail plus a gap above
                           // and below. The text column is not added.
                           cardBottom = this.totalHeight + (this.photoHeight + gap * 2);
                        } else {
                           this.isWebVideo = MediaFormat.isVideoUrl(page.url);
                           int imageWidth = page.imageWidth;
                           float ratio = (float) imageWidth / page.imageHeight;
                           // Width is at least the content width and the image's own width, capped
                           // at maxContentWidth. An image 400×300 with content 300 and cap 636
                           // becomes 400 wide and 400 / 1.333 = 300 tall.
                           int width = Math.min(maxContentWidth, Math.max(imageWidth, contentWidth));
                           this.photoWidth = width;
                           this.photoHeight = (int) (width / ratio);
                           cardWidth = width;
                           int layoutWidth = width - Utils.dpToPxRounded(8.0F);
                           // Title up to three lines, and the description fills the rest of a
                           // seven-line budget.
                           this.webTitleLayout = EllipsizedLayouts.create(page.pageTitle, this.webTitlePaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                                 TextUtils.TruncateAt.END, layoutWidth, 3);
                           this.webDescriptionLayout = !Utils.isEmpty(page.description)
                                 ? EllipsizedLayouts.create(page.description, this.webDescriptionPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                                 TextUtils.TruncateAt.END, layoutWidth, 7 - this.webTitleLayout.getLineCount()) : null;
                           this.webSiteLayout = EllipsizedLayouts.create(page.siteName, this.webSitePaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                                 TextUtils.TruncateAt.END, layoutWidth, 1);
                           // Height grows by the image and two gaps, then the title, and then,
                           // with 2dp half gaps between them, the description and site name.
                           int titleBottom = this.totalHeight = (this.totalHeight += this.photoHeight + gap * 2) + this.webTitleLayout.getHeight();
                           Layout description = this.webDescriptionLayout;
                           if (description != null) {
                              this.totalHeight = (this.totalHeight = titleBottom + gap / 2) + description.getHeight();
                           }
                           cardBottom = (this.totalHeight += gap / 2) + this.webSiteLayout.getHeight();
                        }
                        this.totalHeight = cardBottom;
                        // Loads the page image, with the preview as placeholder, at the size just
                        // computed.
                        this.photoDrawable.setImage(this, page.imageSource, this.photoWidth, this.photoHeight, page.preview, page.imageId, false, false, false);
                     } else {
                        int titleTextWidth = (int) Math.ceil(this.webTitlePaint.measureText(page.pageTitle));
                        String description = page.description;
                        int descriptionWidth;
                        if (description == null) {
                           descriptionWidth = 0;
                        } else {
                           descriptionWidth = (int) Math.ceil(this.webDescriptionPaint.measureText(description));
                        }
                        int widest = Math.max(titleTextWidth, Math.max(descriptionWidth, (int) Math.ceil(this.webSitePaint.measureText(page.siteName))));
                        int width;
                        // Without an image the card keeps the content width if its widest line
                        // fits, otherwise it widens to that line, capped at maxContentWidth.
                        if (widest <= contentWidth) {
                           width = contentWidth;
                        } else {
                           width = Math.min(maxContentWidth, widest);
                        }
                        int layoutWidth = width - Utils.dpToPxRounded(8.0F);
                        Layout pageTitleLayout = this.webTitleLayout = EllipsizedLayouts.create(page.pageTitle, this.webTitlePaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                              false, TextUtils.TruncateAt.END, layoutWidth, 3);
                        this.webDescriptionLayout = descriptionWidth != 0
                              ? EllipsizedLayouts.create(page.description, this.webDescriptionPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                              TextUtils.TruncateAt.END, layoutWidth, 7 - pageTitleLayout.getLineCount()) : null;
                        this.webSiteLayout = EllipsizedLayouts.create(page.siteName, this.webSitePaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                              TextUtils.TruncateAt.END, layoutWidth, 1);
                        cardWidth = width;
                        int titleBottom = this.totalHeight += this.webTitleLayout.getHeight();
                        Layout descriptionLayout = this.webDescriptionLayout;
                        if (descriptionLayout != null) {
                           this.totalHeight = (this.totalHeight = titleBottom + gap / 2) + descriptionLayout.getHeight();
                        }
                        this.totalHeight = (this.totalHeight += gap / 2) + this.webSiteLayout.getHeight();
                     }
                     // The card's width comes from whichever branch ran. Its height starts from
                     // the image height, which is 0 without an image.
                     this.webCardWidth = cardWidth;
                     boolean withImage = this.hasWebImage;
                     int imageHeight;
                     if (withImage) {
                        imageHeight = this.photoHeight;
                     } else {
                        imageHeight = 0;
                     }
                     this.webCardHeight = imageHeight;
                     if (withImage) {
                        // A large image card stacks the image, 4dp, the title, 2dp, the
                        // description and 2dp, then the site name and 5dp. totalHeight gains
                        // another 8dp.
                        if (this.isLargeWebImage) {
                           int titleEnd = this.webCardHeight = (this.webCardHeight = imageHeight + (Utils.dpToPxRounded(4.0F) + this.webTitleLayout.getHeight())) + Utils.dpToPxRounded(2.0F);
                           Layout descriptionLayout = this.webDescriptionLayout;
                           if (descriptionLayout != null) {
                              this.webCardHeight = (this.webCardHeight = titleEnd + descriptionLayout.getHeight()) + Utils.dpToPxRounded(2.0F);
                           }
                           this.webCardHeight = (this.webCardHeight += this.webSiteLayout.getHeight()) + Utils.dpToPxRounded(5.0F);
                           this.totalHeight += Utils.dpToPxRounded(8.0F);
                        }
                     } else {
                        // A card without an image stacks the title, 2dp, the description and 2dp,
                        // then the site name and 6dp. totalHeight gains 10dp.
                        int titleEnd = this.webCardHeight = (this.webCardHeight = imageHeight + this.webTitleLayout.getHeight()) + Utils.dpToPxRounded(2.0F);
                        Layout descriptionLayout = this.webDescriptionLayout;
                        if (descriptionLayout != null) {
                           this.webCardHeight = (this.webCardHeight = titleEnd + descriptionLayout.getHeight()) + Utils.dpToPxRounded(2.0F);
                        }
                        this.webCardHeight = (this.webCardHeight += this.webSiteLayout.getHeight()) + Utils.dpToPxRounded(6.0F);
                        this.totalHeight += Utils.dpToPxRounded(10.0F);
                     }
                  } else {
                     int lastLineWidth = item.lastLineWidth;
                     int width;
                     // For example, with maxContentWidth 636, a last line of 500 and a timeSpace
                     // of 150, only 136 is left, so the time moves down one line and the width is
                     // maxLineWidth.
                     if (maxContentWidth - lastLineWidth < timeSpace) {
                        // The time does not fit after the last line, so it goes below the text.
                        this.totalHeight = textBottom + this.timeLayout.getHeight();
                        width = item.maxLineWidth;
                     } else {
                        // Otherwise the time shares the last line, and the bubble is wide enough
                        // for that line plus the time, or for the widest line if that is larger.
                        width = Math.max(lastLineWidth + timeSpace, item.maxLineWidth);
                     }
                     this.bubbleWidth = width + padding;
                     contentWidth = Math.max(Math.max(this.bubbleWidth - padding, this.nameWidth), this.replyPreview.getWidth());
                     // cardWidth carries the forwarded label's width here, so the final max also
                     // covers the label.
                     cardWidth = this.forwardedWidth;
                  }
                  int finalWidth = Math.max(contentWidth, cardWidth);
                  this.replyPreview.setWidth(finalWidth);
                  this.bubbleWidth = finalWidth + padding;
               }
            } else {
               // The non-text branches end with baseHeight and extraHeight set, and their sum
               // becomes totalHeight after the labelled block. Branches that break out of measured
               // have set totalHeight themselves.
               int baseHeight;
               int extraHeight;
               fileLayout: {
                  int contentWidth;
                  int minWidth;
                  if (item.getType() == 12) {
                     this.hasActionButton = true;
                     // A contact with no user id gets the invite action, one with a user id gets
                     // see profile.
                     this.actionButtonType = item.message.media.userId == 0 ? 1 : 2;
                     this.titlePaint.setTypeface(Fonts.medium());
                     // The delegate is used without a null check, so it must be set before a
                     // contact or amount message is bound.
                     this.titlePaint.setColor(ColorUtils.getColor(this.delegate.isDarkTheme() ? com.cyvevo.ondjoss.R.color.cyan_700
                           : com.cyvevo.ondjoss.R.color.cyan_100));
                     this.subtitlePaint.setTypeface(Fonts.regular());
                     this.subtitlePaint.setColor(ColorUtils.getColor(this.delegate.isDarkTheme() ? com.cyvevo.ondjoss.R.color.teal_500
                           : com.cyvevo.ondjoss.R.color.teal_200));
                     this.titlePaint.setTextSize(Utils.dpToPxRounded(16.0F));
                     this.subtitlePaint.setTextSize(Utils.dpToPxRounded(13.0F));
                     this.hasTitle = true;
                     this.hasContactAvatar = true;
                     this.hasSubtitle = true;
                     measureTime(item);
                     Media contact = (ContactMedia) item.message.media;
                     String contactName = contact.contactName;
                     int count = contact.phoneNumbers.size();
                     // One number is shown as it is. None or more than one shows a count.
                     this.subtitleText = count != 1
                           ? getResources()
                           .getQuantityString(com.cyvevo.ondjoss.R.plurals.phone_numbers, count,
                           Integer.valueOf(count)) : contact.phoneNumbers.get(0);
                     this.bubbleWidth = maxWidth;
                     measureHeader(item);
                     // The placeholder always uses the contact name. The photo is replaced only
                     // when the contact is a known user with a picture URL.
                     this.contactAvatar.setPlaceholder(contactName, ColorUtils.colorForName(contactName));
                     if (contact.userId != 0) {
                        User user = ChatManager.getInstance().getUser(contact.userId);
                        if (user != null && user.getPictureUrl() != null) {
                           this.contactAvatar.setPhoto(getContext(), user.getPictureUrl());
                        }
                     }
                     int nameTextWidth = (int) Math.ceil(this.titlePaint.measureText(contactName));
                     int numberTextWidth = (int) Math.ceil(this.subtitlePaint.measureText(this.subtitleText));
                     // bubbleWidth is reused as an accumulator: it starts at the padding and the
                     // content width is added below.
                     this.bubbleWidth = padding;
                     int timeSpace = this.timeBlockWidth + Utils.dpToPxRounded(6.0F);
                     // 58dp is kept free for the contact avatar column.
                     int available = maxContentWidth - Utils.dpToPxRounded(58.0F);
                     int titleWidth = Math.min(available, nameTextWidth);
                     // The number shares its line with the time block, so its width leaves
                     // timeSpace free.
                     int subtitleWidth = Math.min(available - timeSpace, numberTextWidth);
                     this.titleLayout = EllipsizedLayouts.createClipped(contactName, this.titlePaint, titleWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                           TextUtils.TruncateAt.END, titleWidth, 1, false);
                     this.subtitleLayout = EllipsizedLayouts.createClipped(this.subtitleText, this.subtitlePaint, subtitleWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                           TextUtils.TruncateAt.END, subtitleWidth, 1, false);
                     // Width is the padding plus the wider of title and number-with-time, plus
                     // 56dp for the avatar. contentWidth removes the padding again and takes the
                     // reply's width if that is larger.
                     contentWidth = Math.max((this.bubbleWidth += Math.max(titleWidth, subtitleWidth + timeSpace) + Utils.dpToPxRounded(56.0F)) - padding, this.replyPreview.getWidth());
                     this.bubbleWidth = contentWidth;
                     // The name width is the extra minimum merged with contentWidth and the
                     // forwarded width after the block.
                     minWidth = this.nameWidth;
                  } else {
                     if (item.getType() == 22) {
                        this.hasActionButton = true;
                        this.actionButtonType = 3;
                        this.titlePaint.setTypeface(Fonts.medium());
                        this.titlePaint.setColor(ColorUtils.getColor(this.delegate.isDarkTheme() ? com.cyvevo.ondjoss.R.color.teal_500
                              : com.cyvevo.ondjoss.R.color.teal_200));
                        this.subtitlePaint.setTypeface(Typeface.MONOSPACE);
                        this.subtitlePaint.setColor(ColorUtils.getColor(this.delegate.isDarkTheme() ? com.cyvevo.ondjoss.R.color.cyan_700
                              : com.cyvevo.ondjoss.R.color.cyan_100));
                        this.titlePaint.setTextSize(Utils.dpToPxRounded(13.0F));
                        // The amount is drawn at 34dp in monospace, under a 13dp label.
                        this.subtitlePaint.setTextSize(Utils.dpToPxRounded(34.0F));
                        this.hasTitle = true;
                        this.hasSubtitle = true;
                        measureTime(item);
                        String label = getResources()
                              .getString(item.isSentByMe() ? com.cyvevo.ondjoss.R.string.you_sent
                              : com.cyvevo.ondjoss.R.string.you_received);
                        this.bubbleWidth = maxWidth;
                        measureHeader(item);
                        // subtitleText keeps the formatted amount with its three-character suffix.
                        // The span offsets below count on those three characters.
                        SpannableStringBuilder amount = SpannableStringBuilder.valueOf(this.subtitleText = Utils.formatAmount(item.getAmount())
                              + "XAF");
                        // Smaller currency suffix.
                        amount.setSpan(new RelativeSizeSpan(0.5F), this.subtitleText.length() - 3, this.subtitleText.length(), 33);
                        // The colour span is given the subtitle paint's current colour on the
                        // suffix characters.
                        amount.setSpan(new ForegroundColorSpan(this.subtitlePaint.getColor()), this.subtitleText.length() - 3, this.subtitleText.length(), 0);
                        int labelTextWidth = (int) Math.ceil(this.titlePaint.measureText(label));
                        int amountTextWidth = (int) Math.ceil(this.subtitlePaint.measureText(amount, 0, amount.length()));
                        int titleWidth = Math.min(maxContentWidth, labelTextWidth);
                        int subtitleWidth = Math.min(maxContentWidth, amountTextWidth);
                        this.titleLayout = EllipsizedLayouts.createClipped(label, this.titlePaint, titleWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                              TextUtils.TruncateAt.END, titleWidth, 1, false);
                        this.subtitleLayout = EllipsizedLayouts.createClipped(amount, this.subtitlePaint, subtitleWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                              TextUtils.TruncateAt.END, subtitleWidth, 1, false);
                        this.bubbleWidth = padding;
                        // Content width is the largest of the label or amount, the reply, the name
                        // and the forwarded label. The padding is added back two lines below.
                        int width = this.bubbleWidth = Math.max(this.bubbleWidth = Math.max(this.bubbleWidth = Math.max((this.bubbleWidth = padding
                              + Math.max(titleWidth, subtitleWidth)) - padding, this.replyPreview.getWidth()), this.nameWidth), this.forwardedWidth);
                        this.replyPreview.setWidth(width);
                        this.bubbleWidth += padding;
                        baseHeight = this.totalHeight;
                        // Extra height is the two text layouts plus 22dp of padding.
                        extraHeight = Utils.dpToPxRounded(22.0F) + this.subtitleLayout.getHeight() + this.titleLayout.getHeight();
                        break fileLayout;
                     }
                     boolean isDocument = item.isDocument();
                     String empty = "";
                     if (!isDocument) {
                        if (item.isAudio()) {
                           this.hasProgressButton = true;
                           this.hasSubtitle = true;
                           this.hasMicIcon = true;
                           this.hasSeekBar = true;
                           this.progressButton.setBackgroundColor(ThemeColors.getColor(ThemeColors.KEY_ACCENT));
                           this.fileSizeText = MediaFiles.formatSize(item.getFileSize());
                           // The subtitle starts as the duration. drawFileInfo adds the size or
                           // the playing position at draw time.
                           this.subtitleText = this.durationText = DateUtils.formatElapsedTime(item.getDuration());
                           // Audio rows have a fixed 66dp body, already added here, which is why
                           // this branch leaves through measured and skips the shared totals.
                           this.totalHeight += Utils.dpToPxRounded(66.0F);
                           measureTime(item);
                           // Audio bubbles are capped at 280dp wide.
                           this.bubbleWidth = Math.min(maxWidth, Utils.dpToPxRounded(280.0F));
                           measureHeader(item);
                           this.replyPreview.setWidth(this.bubbleWidth - padding);
                           this.usesWaveform = this.message.isVoiceNote() && this.message.getWaveform() != null;
                           this.waveform.setWaveform(item.getWaveform());
                           // The bar's width is the bubble minus its padding, the 56dp button
                           // column and the mic icon. For example, 840 - 72 - 168 - 54 = 546.
                           int seekWidth = this.bubbleWidth - padding - Utils.dpToPxRounded(56.0F) - micIcon.getIntrinsicWidth();
                           this.waveform.setSize(seekWidth, Utils.dpToPxRounded(30.0F));
                           this.seekBar.setSize(seekWidth, Utils.dpToPxRounded(16.0F));
                           // Type 14 shows a one-line title from the caption, or from the media
                           // title when the caption is empty.
                           if (item.getType() == 14) {
                              this.titlePaint.setColor(ThemeColors.getColor(ThemeColors.KEY_PRIMARY_TEXT));
                              this.titlePaint.setTextSize(Utils.dpToPxRounded(11.0F));
                              this.titlePaint.setTypeface(Fonts.medium());
                              TlObject audio = item.message.media;
                              String caption = audio.caption;
                              if (Utils.isEmpty(caption)) {
                                 caption = audio.title;
                              }
                              if (caption != null) {
                                 this.hasTitle = true;
                                 this.titleLayout = EllipsizedLayouts.create(caption, this.titlePaint, seekWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                                       TextUtils.TruncateAt.END, seekWidth, 1);
                              }
                           }
                           break measured;
                        }
                        this.hasPhoto = true;
                        this.hasText = false;
                        if (item.getType() == 10) {
                           Media location = (LocationMedia) item.message.media;
                           // The location caption counts only when it is longer than one
                           // character, because the first character is dropped when the text is
                           // built.
                           this.hasText = !Utils.isEmpty(location.caption) && location.caption.length() > 1;
                           this.bubbleWidth = Math.min(maxWidth, Utils.dpToPxRounded(280.0F));
                           this.timeOnMedia = !this.hasText;
                           measureTime(item);
                           measureHeader(item);
                           // The map is 8dp narrower than the bubble and two thirds as tall: a
                           // 280dp bubble gives 272 × 181dp.
                           this.photoHeight = (this.photoWidth = this.bubbleWidth - Utils.dpToPxRounded(8.0F)) * 2 / 3;
                           RoundedImageDrawable drawable = this.photoDrawable;
                           Context context = getContext();
                           int mapWidth = this.photoWidth;
                           int mapHeight = this.photoHeight;
                           // A static map at zoom 16 of exactly the photo size, with a vector map
                           // as placeholder while it loads.
                           drawable.setRemoteImage(context, com.cyvevo.ondjoss.R.drawable.map_vector, mapWidth, mapHeight,
                                 MapUtils.getStaticMapUrl(location.latitude, location.longitude, 16, mapWidth, mapHeight));
                           this.message.padding = this.photoHeight;
                        } else {
                           this.progressButton.setBackgroundColor(ColorUtils.withAlpha(-16777216, 180));
                           this.fileSizeText = MediaFiles.formatSize(item.getFileSize());
                           // The time goes onto the photo only when there is no caption.
                           this.timeOnMedia = !(this.hasText = !Utils.isEmpty(item.message.media.caption));
                           if (item.isVideo()) {
                              this.durationText = DateUtils.formatElapsedTime(item.getDuration());
                           } else {
                              this.durationText = "";
                           }
                           measureTime(item);
                           MessageListAdapter.MessageListDelegate listDelegate = this.delegate;
                           // The aspect-based sizing runs only when a delegate is set and the list
                           // is not grouped. Otherwise the else branch uses a square of up to
                           // 280dp.
                           if (listDelegate != null && !listDelegate.isGrouped()) {
                              double ratio = aspectRatioOf(item);
                              Point displaySize = Utils.displaySize;
                              int screenSide = Math.min(displaySize.x, displaySize.y);
                              boolean landscape;
                              // Landscape and square images use the screen's shorter side minus
                              // 80dp, and 52dp less again with avatar space. Portrait images use
                              // 70% of that side, capped at 1200 px.
                              if (ratio >= 1.0) {
                                 int fullWidth = this.photoWidth = screenSide - Utils.dpToPxRounded(80.0F);
                                 if (this.hasAvatarSpace) {
                                    this.photoWidth = fullWidth - Utils.dpToPxRounded(52.0F);
                                 }
                                 landscape = true;
                              } else {
                                 if ((this.photoWidth = (int) (screenSide * 0.7F)) > 1200) {
                                    this.photoWidth = 1200;
                                 }
                                 landscape = false;
                              }
                              double widthValue = this.photoWidth;
                              double aspectRatio = aspectRatioOf(item);
                              int scaledHeight = this.photoHeight = (int) Math.ceil(widthValue / aspectRatio);
                              // Only portrait images get their height limited: first to 1200 px,
                              // then to half the screen height. The width is then recomputed from
                              // the ratio.
                              if (!landscape) {
                                 boolean resized;
                                 if (scaledHeight > 1200) {
                                    this.photoHeight = 1200;
                                    resized = true;
                                 } else {
                                    resized = false;
                                 }
                                 double heightValue = this.photoHeight;
                                 int screenHeight = Utils.displaySize.y;
                                 double screenHeightValue = screenHeight;
                                 if (heightValue > screenHeightValue * 0.5) {
                                    this.photoHeight = (int) Math.ceil(screenHeightValue * 0.5);
                                    resized = true;
                                 }
                                 // For example, on a 1080×2340 screen a 0.5 ratio gives 756 ×
                                 // 1512. The height is cut to 1200 and then to 1170, and the width
                                 // becomes ceil(1170 × 0.5) = 585.
                                 if (resized) {
                                    double newHeight = this.photoHeight;
                                    this.photoWidth = (int) Math.ceil(newHeight * aspectRatioOf(item));
                                 }
                                 int infoWidth;
                                 StringBuilder builder;
                                 if (this.message.isVideo()) {
                                    infoWidth = videoIcon.getIntrinsicWidth() + Utils.dpToPxRounded(10.0F);
                                    builder = new StringBuilder();
                                    builder.append(this.durationText);
                                    builder.append(" \u2022 ");
                                 } else {
                                    infoWidth = Utils.dpToPxRounded(6.0F);
                                    builder = new StringBuilder();
                                 }
                                 // Sample pill text using the largest progress suffix, so the
                                 // minimum width is measured for the widest pill text
                                 // drawMediaInfo can produce.
                                 String sample = builder.append(this.fileSizeText).append(" (100%)").toString();
                                 int pillWidth = infoWidth + ((int) Math.ceil(ThemeColors.mediaTimePaint.measureText(sample)) + Utils.dpToPxRounded(6.0F));
                                 // The minimum photo width is the sample pill, 6dp, and the time
                                 // block plus 24dp, so the pill on the left and the time on the
                                 // right both fit.
                                 int minPhotoWidth = (!this.isEdited ? pillWidth + (ThemeColors.editedIcon.getIntrinsicWidth() + Utils.dpToPxRounded(4.0F)) : pillWidth)
                                       + Utils.dpToPxRounded(6.0F) + (this.timeBlockWidth + Utils.dpToPxRounded(24.0F));
                                 if (this.photoWidth < minPhotoWidth) {
                                    this.photoWidth = minPhotoWidth;
                                    double minWidthValue = minPhotoWidth;
                                    double currentRatio = aspectRatioOf(this.message);
                                    // If widening the photo makes it as tall as the screen or
                                    // taller, the height falls back to 1.5 times the width.
                                    if ((this.photoHeight = (int) Math.ceil(minWidthValue / currentRatio)) >= Utils.displaySize.y) {
                                       this.photoHeight = this.photoWidth * 3 / 2;
                                    }
                                 }
                              }
                           } else {
                              this.photoWidth = this.photoHeight = Math.min(maxWidth - Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(280.0F));
                              // In the fallback the square shrinks in height for wide images, and
                              // stays square otherwise.
                              if (aspectRatioOf(item) > 1.0) {
                                 double widthValue = this.photoWidth;
                                 double aspectRatio = aspectRatioOf(item);
                                 this.photoHeight = (int) Math.ceil(widthValue / aspectRatio);
                              }
                           }
                           this.message.padding = this.photoHeight;
                           // The bubble is 8dp wider than the photo, matching the 4dp inset
                           // onLayout gives photoX.
                           this.bubbleWidth = this.photoWidth + Utils.dpToPxRounded(8.0F);
                           measureHeader(item);
                           // A link preview thumbnail, when present, is loaded instead of the
                           // message's own file or URL.
                           ThumbnailInfo thumbnail = item.linkPreview;
                           if (thumbnail != null) {
                              this.photoDrawable.setImage(this, thumbnail.source, this.photoWidth, this.photoHeight, item.getPreview(), item.getId(), false, false, false);
                           } else {
                              this.photoDrawable.setImage(this, imageSourceOf(item), this.photoWidth, this.photoHeight, item.getPreview(), item.getId(), false, false, false);
                           }
                        }
                        this.replyPreview.setWidth(this.bubbleWidth - padding);
                        this.totalHeight = (this.totalHeight += this.photoHeight) + (!this.showsName && !this.hasReply && !this.isForwarded ? Utils.dpToPxRounded(8.0F) : Utils.dpToPxRounded(15.0F));
                        // The caption layout is built only when the item has no cached one. The
                        // result is stored back on the item so later binds reuse it.
                        if (this.textLayout == null && this.hasText && !TextUtils.isEmpty(item.message.media.caption)) {
                           try {
                              int layoutWidth = this.bubbleWidth - padding;
                              if ((this.textLayout = this.message.getLayout()) == null) {
                                 String plainText = item.message.media.caption;
                                 // Location captions drop their first character and turn each "~~"
                                 // into a space. Other media use the caption as it is.
                                 String source = item.getType() == 10 ? item.message.media.caption.substring(1).replaceAll("~~", " ") : plainText;
                                 // Caption size follows the delegate's text size, so the delegate
                                 // must be set before a captioned media message is bound.
                                 this.textPaint.setTextSize(this.delegate.getTextSize());
                                 this.text = EmojiFormatter.replaceEmoji(source, this.textPaint.getFontMetricsInt(), (int) this.delegate.getTextSize(), false);
                                 this.text = SpannableStringBuilder.valueOf(this.text);
                                 // Link detection and entities each return how many spans they
                                 // added. Their sum is what enables link hit testing.
                                 this.linkCount = LinkUtils.addLinks((Spannable) this.text, false);
                                 ArrayList<Variant> entities = item.message.entities;
                                 if (entities != null && entities.size() > 0) {
                                    CharSequence[] holder = {this.text};
                                    this.linkCount += LinkUtils.applyEntities(holder, item.message.entities, null);
                                    this.text = holder[0];
                                 }
                                 int sdk = Build.VERSION.SDK_INT;
                                 // API 23 and above use the builder with high-quality line
                                 // breaking and no hyphenation. Older APIs use the plain
                                 // constructor.
                                 if (sdk >= 23) {
                                    CharSequence content = this.text;
                                    this.textLayout = StaticLayout.Builder.obtain(content, 0, content.length(), this.textPaint, layoutWidth)
                                          .setBreakStrategy(1).setHyphenationFrequency(0)
                                          .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                                 } else {
                                    this.textLayout = new StaticLayout(this.text, this.textPaint, layoutWidth,
                                          Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                                 }
                                 // Very long captions are cut and end with a "see all" link.
                                 if (Utils.maxTextHeight > 0.0F && this.textLayout.getHeight() >= Utils.displaySize.y) {
                                    int lineHeight = this.textLayout.getHeight() / this.textLayout.getLineCount();
                                    // Line height is averaged over the layout. For example, 3000
                                    // px over 100 lines gives 30, and a 900 px limit keeps 30
                                    // lines, so the cut is made on line index 29.
                                    int lines = (int) Math.ceil(Utils.maxTextHeight / lineHeight);
                                    int lastLine = lines - 1;
                                    float lineLeft = this.textLayout.getLineLeft(lastLine);
                                    int offset;
                                    if (lineLeft != 0.0F) {
                                       offset = this.textLayout.getOffsetForHorizontal(lastLine, lineLeft);
                                    } else {
                                       offset = this.textLayout.getOffsetForHorizontal(lastLine, this.textLayout.getLineWidth(lastLine));
                                    }
                                    String seeAll = " " + AppShell.getResString(com.cyvevo.ondjoss.R.string.see_all);
                                    // Steps back three characters from the end of the kept line to
                                    // leave room for the ellipsis and the label.
                                    offset -= 3;
                                    SpannableStringBuilder truncated = new SpannableStringBuilder(this.text.subSequence(0,
                                          Math.max(0, offset)));
                                    truncated.append("\u2026");
                                    int start = truncated.length();
                                    truncated.append(seeAll);
                                    // The colour span starts one past the space. handleLinkTouch
                                    // treats any ForegroundColorSpan tap as a request to show the
                                    // full text.
                                    truncated.setSpan(new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.KEY_LINK)), start + 1,
                                          truncated.length(), 33);
                                    this.text = truncated;
                                    if (sdk >= 23) {
                                       this.textLayout = StaticLayout.Builder.obtain(truncated, 0, truncated.length(),
                                             this.textPaint, layoutWidth).setBreakStrategy(1).setHyphenationFrequency(0)
                                             .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                                    } else {
                                       this.textLayout = new StaticLayout(this.text, this.textPaint, layoutWidth,
                                             Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                                    }
                                    // Counts the added label so link hit testing runs even when
                                    // the caption has no other links.
                                    this.linkCount++;
                                 }
                                 // The built layout, text, span count, width and height are cached
                                 // on the item, and onLayoutCached notifies it.
                                 int width = this.textWidth = this.textLayout.getWidth();
                                 Layout layout = item.layout = this.textLayout;
                                 item.text = this.text;
                                 item.spanCount = this.linkCount;
                                 item.maxLineWidth = width;
                                 item.textHeight = layout.getHeight();
                                 item.onLayoutCached();
                              } else {
                                 this.text = item.text;
                                 this.linkCount = item.spanCount;
                                 this.textWidth = item.maxLineWidth;
                              }
                              int textEnd = this.totalHeight += this.textLayout.getHeight();
                              // 22dp of padding goes around the caption below the photo.
                              if (this.hasPhoto) {
                                 this.totalHeight = textEnd + Utils.dpToPxRounded(22.0F);
                              }
                              Layout layout = this.textLayout;
                              float lastLineEnd = layout.getLineWidth(layout.getLineCount() - 1) + layout.getLineLeft(layout.getLineCount() - 1);
                              // If the time block does not fit after the last line's right end
                              // (6dp gap included), the time gets a line of its own.
                              if (layoutWidth - Utils.dpToPxRounded(6.0F) - lastLineEnd < this.timeBlockWidth) {
                                 this.totalHeight += this.timeLayout.getHeight();
                              }
                           } catch (Exception e) {
                              AppLog.error(e);
                           }
                        }
                        break measured;
                     }
                     if (item.isSticker()) {
                        // Stickers are drawn without a bubble unless they reply to something, and
                        // then the time sits on the image.
                        this.drawsBubble = item.replyTo != null;
                        this.isSticker = true;
                        this.progressButton.setBackgroundColor(ColorUtils.withAlpha(-16777216, 180));
                        this.timeOnMedia = !this.drawsBubble;
                        measureTime(item);
                        // The size attribute comes from decoding the preview's bounds. With no
                        // preview the list is empty, so both dimensions stay 0.
                        Iterator<Attribute> iterator = imageAttributes(item).iterator();
                        int imageHeight;
                        int imageWidth;
                        while (true) {
                           if (!iterator.hasNext()) {
                              imageWidth = 0;
                              imageHeight = 0;
                              break;
                           }
                           Attribute attribute = iterator.next();
                           if (attribute instanceof ImageSizeAttribute) {
                              imageWidth = attribute.width;
                              imageHeight = attribute.height;
                              break;
                           }
                        }
                        if (imageHeight != 0 && imageWidth != 0) {
                           // Width is the smallest of the bubble limit, the image width and 180dp,
                           // and height keeps the image ratio. A 90×120 preview stays 90 × 120.
                           this.photoHeight = (int) ((this.photoWidth = Math.min(maxWidth - Utils.dpToPxRounded(8.0F),
                                 Math.min(imageWidth, Utils.dpToPxRounded(180.0F)))) * ((float) imageHeight / imageWidth));
                        } else {
                           this.photoWidth = this.photoHeight = Math.min(maxWidth - Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(180.0F));
                        }
                        this.message.padding = this.photoHeight;
                        // The bubble is 16dp wider than the sticker.
                        this.bubbleWidth = this.photoWidth + Utils.dpToPxRounded(16.0F);
                        measureHeader(item);
                        this.photoDrawable.setImage(this, imageSourceOf(item), this.photoWidth, this.photoHeight, item.getPreview(), item.getId(), false, false, true);
                        this.replyPreview.setWidth(this.bubbleWidth - padding);
                        this.totalHeight = (this.totalHeight += this.photoHeight) + (!this.showsName && !this.hasReply && !this.isForwarded ? Utils.dpToPxRounded(8.0F) : Utils.dpToPxRounded(15.0F));
                        baseHeight = this.totalHeight;
                        // 11dp of bottom space, plus 5dp when there is no bubble.
                        extraHeight = Utils.dpToPxRounded((this.drawsBubble ? 0 : 5) + 11);
                        break fileLayout;
                     }
                     if (item.isGif()) {
                        this.isGif = true;
                        this.progressButton.setBackgroundColor(ColorUtils.withAlpha(-16777216, 180));
                        // A GIF always shows its time on the image.
                        this.timeOnMedia = true;
                        this.fileSizeText = MediaFiles.formatSize(item.getFileSize());
                        measureTime(item);
                        Iterator<Attribute> iterator = imageAttributes(item).iterator();
                        int imageWidth;
                        int imageHeight;
                        while (true) {
                           if (!iterator.hasNext()) {
                              imageHeight = 0;
                              imageWidth = 0;
                              break;
                           }
                           Attribute attribute = iterator.next();
                           if (attribute instanceof ImageSizeAttribute) {
                              imageWidth = attribute.width;
                              imageHeight = attribute.height;
                              break;
                           }
                        }
                        if (imageWidth != 0 && imageHeight != 0) {
                           // A GIF's width ignores its own pixel size: it uses the bubble limit or
                           // 260dp and scales the height. Without a size the fallback is a 280dp
                           // square.
                           this.photoHeight = (int) ((this.photoWidth = Math.min(maxWidth - Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(260.0F)))
                                 * ((float) imageHeight / imageWidth));
                        } else {
                           this.photoWidth = this.photoHeight = Math.min(maxWidth - Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(280.0F));
                        }
                        this.message.padding = this.photoHeight;
                        this.bubbleWidth = this.photoWidth + Utils.dpToPxRounded(8.0F);
                        measureHeader(item);
                        this.photoDrawable.setImage(this, imageSourceOf(item), this.photoWidth, this.photoHeight, item.getPreview(), item.getId(), true, false, false);
                        this.replyPreview.setWidth(this.bubbleWidth - padding);
                        baseHeight = this.totalHeight + this.photoHeight;
                        this.totalHeight = baseHeight;
                        extraHeight = !this.showsName && !this.hasReply && !this.isForwarded ? Utils.dpToPxRounded(8.0F) : Utils.dpToPxRounded(15.0F);
                        break fileLayout;
                     }
                     this.hasProgressButton = true;
                     this.hasTitle = true;
                     this.hasSubtitle = true;
                     // Icon and button colour come from the MIME type, and an empty string is used
                     // when the type is unknown.
                     NullSafePair<Integer, Integer> typeIcon = MediaFiles.getDocumentIcon((String) Optional2.fromNullable(item.getMimeType()).or2(""));
                     this.progressButton.setImage(ContextCompat.getDrawable(getContext(), typeIcon.first().intValue()), false);
                     this.progressButton.setBackgroundColor(typeIcon.second().intValue());
                     this.titlePaint.setTypeface(Fonts.medium());
                     this.titlePaint.setColor(ThemeColors.getColor(ThemeColors.KEY_LINK));
                     this.titlePaint.setTextSize(Utils.dpToPxRounded(16.0F));
                     this.subtitlePaint.setTypeface(Fonts.medium());
                     this.subtitlePaint.setColor(ThemeColors.getColor(ThemeColors.KEY_SECONDARY_TEXT));
                     this.subtitlePaint.setTextSize(Utils.dpToPxRounded(13.0F));
                     this.docIconPaint.setStyle(Paint.Style.FILL);
                     this.docIconPaint.setColor(ThemeColors.getColor(ThemeColors.KEY_ACCENT));
                     this.docIconPaint.setTextSize(Utils.dpToPxRounded(7.0F));
                     measureTime(item);
                     this.bubbleWidth = maxWidth;
                     measureHeader(item);
                     String fileName = ((DocumentMedia) item.message.media).title;
                     if (fileName == null) {
                        fileName = getContext().getString(com.cyvevo.ondjoss.R.string.document);
                     }
                     // The extension comes from item.message.text. A leading dot is removed and
                     // the rest is upper-cased, so ".pdf" becomes "PDF".
                     String extension = item.message.text;
                     if (extension != null && extension.startsWith(".")) {
                        extension = extension.substring(1);
                     }
                     String info = (this.fileSizeText = MediaFiles.formatSize(item.getFileSize()))
                           .concat(!Utils.isEmpty(extension) ? " \u2022 " + extension.toUpperCase() : empty);
                     this.subtitleText = info;
                     this.subtitlePaint.getTextBounds(info, 0, info.length(), sTextBounds);
                     int nameTextWidth = (int) Math.ceil(this.titlePaint.measureText(fileName));
                     // The width also reserves the sample text "100% " for the prefix drawFileInfo
                     // adds while loading.
                     int infoTextWidth = (int) Math.ceil(this.subtitlePaint.measureText(this.subtitleText) + this.subtitlePaint.measureText("100% "));
                     this.bubbleWidth = padding;
                     // 58dp stays free for the 44dp file button and its gap.
                     int titleWidth = Math.min(maxContentWidth - Utils.dpToPxRounded(58.0F), nameTextWidth);
                     this.titleLayout = EllipsizedLayouts.createClipped(fileName, this.titlePaint, titleWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false,
                           TextUtils.TruncateAt.END, titleWidth, 1, true);
                     // The size line also leaves room for the time block and 64dp.
                     int subtitleWidth = Math.min(maxContentWidth - Utils.dpToPxRounded(64.0F) - this.timeBlockWidth, infoTextWidth);
                     // Width is the padding plus the wider of title and size-with-time (plus 8dp),
                     // plus 56dp. contentWidth then covers the reply and name width as well.
                     contentWidth = Math.max(this.bubbleWidth = Math.max((this.bubbleWidth += Math.max(titleWidth, subtitleWidth + this.timeWidth + Utils.dpToPxRounded(8.0F))
                           + Utils.dpToPxRounded(56.0F)) - padding, this.replyPreview.getWidth()), this.nameWidth);
                     this.bubbleWidth = contentWidth;
                     minWidth = this.replyPreview.getWidth();
                  }
                  // Both file-like branches meet here. The width takes the larger minimum and the
                  // forwarded label, the reply is resized to it and the padding is added back.
                  int width = this.bubbleWidth = Math.max(this.bubbleWidth = Math.max(contentWidth, minWidth), this.forwardedWidth);
                  this.replyPreview.setWidth(width);
                  this.bubbleWidth += padding;
                  baseHeight = this.totalHeight;
                  // Contacts and documents get a fixed 66dp body below the header.
                  extraHeight = Utils.dpToPxRounded(66.0F);
               }
               this.totalHeight = baseHeight + extraHeight;
            }
         }
         // The status icon is coloured for the media pill when the time is on media, otherwise
         // like the time text.
         this.statusDrawable.setColor(this.timeOnMedia ? -1 : ThemeColors.timePaint.getColor());
         if (this.hasReply) {
            // The reply block adds its own height plus 12dp of spacing.
            this.totalHeight = (this.totalHeight += this.replyPreview.getHeight()) + Utils.dpToPxRounded(12.0F);
         }
         // Rows with no picture give the shared photo drawable a null source.
         if (!this.hasPhoto && !this.hasWebImage && !this.isSticker && !this.isGif && !this.hasAttachedImage) {
            this.photoDrawable.setImage(null, null, 0, 0, null, item.getId(), false, false, false);
         }
         // The round button shows a thumbnail only for audio or document messages that have a
         // preview. Stickers and gifs never do.
         if (!item.isAudio() && !item.isDocument() || item.getPreview() == null || item.isSticker() || item.isGif()) {
            this.progressButton.loadImage(null);
         } else {
            this.progressButton.loadImage(item.getPreview());
         }
         // The action button must be set up after the type's width is final, because its width and
         // label derive from bubbleWidth, and it adds its own 64dp to totalHeight.
         if (this.hasActionButton) {
            setupActionButton();
         }
         // Requests a layout so onMeasure reports the new totalHeight.
         requestLayout();
      }
      updateFileState(this.message != item || this.layoutInvalidated, true);
   }

   // Chooses the progress button icon from the upload/download state of the attached file.
   private void updateFileState(boolean animated, boolean initial) {
      MessageItem current = this.message;
      if (current == null) {
         return;
      }
      // The observer key is the local path for a file that exists on the device, otherwise the
      // message's file key. Pending uploads have no key.
      String fileKey = null;
      if (current.isDocument() || this.message.hasMediaFile() || this.message.isAudio()) {
         MessageItem item = this.message;
         boolean available;
         if (item.hasLocalFile) {
            fileKey = item.message.attachPath;
            available = true;
         } else if (!item.isUploadPending()) {
            fileKey = this.message.getFileKey();
            available = this.message.hasMediaFile();
         } else {
            available = false;
         }
         // A message being sent without a key falls back to the path of its local copy.
         if (this.message.isSending() && available && fileKey == null) {
            fileKey = MediaFiles.getFileForMessage(this.message.message).getAbsolutePath();
         }
         boolean sending = this.message.isSending();
         // While sending, the row observes upload progress. If no progress is recorded but the
         // sender reports the upload finished, the ring shows full and the initials are hidden.
         if (sending) {
            DataManager.getInstance().addLoadingFileObserver(fileKey, this);
            this.progressButton.setInitialsVisible(true);
            this.progressButton.setShowIcon(true);
            Float fileProgress = DataManager.getInstance().getFileProgress(fileKey);
            if (fileProgress == null && MessageSender.getInstance().isUploadFinished(this.message.getId())) {
               fileProgress = 1.0F;
               this.progressButton.setInitialsVisible(false);
            }
            this.progressButton.setProgress(fileProgress != null ? fileProgress.floatValue() : 0.0F, false);
         } else if (getMessage().isUploadPending()) {
            this.progressButton.setImage(uploadIcon, false);
            this.progressButton.setShowIcon(false);
         } else if (available) {
            DataManager.getInstance().removeLoadingFileObserver(this);
            this.progressButton.setShowIcon(false);
            if (this.message.isAudio()) {
               if (AudioPlayer.getInstance().isPlayingMessage(this.message) && !AudioPlayer.getInstance().isPaused()) {
                  this.progressButton.setImage(pauseIcon, false);
               } else {
                  this.progressButton.setImage(playIcon, false);
               }
            } else if (this.message.isVideo()) {
               this.progressButton.setImage(playIcon, false);
            }
         } else {
            // A missing file is observed for download progress. It shows the download icon when
            // idle, or the ring with the current progress while downloading.
            DataManager.getInstance().addLoadingFileObserver(fileKey, this.message, this);
            if (!FileDownloader.getInstance().isDownloading(fileKey)) {
               this.progressButton.setImage(downloadIcon, false);
               this.progressButton.setShowIcon(false);
               this.progressButton.setProgress(0.0F, animated);
            } else {
               this.progressButton.setShowIcon(true);
               Float fileProgress = DataManager.getInstance().getFileProgress(fileKey);
               this.progressButton.setProgress(fileProgress != null ? fileProgress.floatValue() : 0.0F, animated);
            }
         }
         // Audio rows also sync the seek bar or waveform with the playback position.
         if (this.message.isAudio()) {
            updatePlayback();
         }
      }
   }

   private boolean handleActionButtonTouch(MotionEvent event) {
      if (!this.hasActionButton) {
         return false;
      }
      int x = (int) event.getX();
      int y = (int) event.getY();
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         float pointX = x;
         float pointY = y;
         // actionButtonRect is the rect drawn last. A press therefore counts only after the button
         // has been drawn, and the ripple hotspot follows the touch.
         if (this.actionButtonRect.contains(pointX, pointY)) {
            this.isActionButtonPressed = true;
            if (Build.VERSION.SDK_INT >= 21) {
               this.rippleDrawable.setState(this.pressedState);
               this.rippleDrawable.setHotspot(pointX, pointY);
            }
            invalidate();
            return true;
         }
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
         // Release fires the action only if the press began on the button. Release itself returns
         // false, so onTouchEvent goes on to its own ACTION_UP handling.
         if (this.isActionButtonPressed) {
            MessageListAdapter.MessageListDelegate listDelegate = this.delegate;
            if (listDelegate != null) {
               listDelegate.onMessageAction(this.message);
            }
            playSoundEffect(0);
            if (Build.VERSION.SDK_INT >= 21) {
               this.rippleDrawable.setState(StateSet.NOTHING);
            }
            this.isActionButtonPressed = false;
            invalidate();
         }
      } else if (event.getAction() == MotionEvent.ACTION_MOVE && this.isActionButtonPressed && Build.VERSION.SDK_INT >= 21) {
         Drawable drawable = this.rippleDrawable;
         if (drawable != null) {
            drawable.setHotspot(x, y);
         }
      }
      return false;
   }

   private void updateStatus() {
      StatusIconDrawable drawable = this.statusDrawable;
      MessageItem item = this.message;
      // The drawable gets inverted flags: unseen is the opposite of isSeen and unsent the opposite
      // of isSent.
      drawable.setStatus(item.message.sendState, !item.isSeen(), !this.message.isSent());
   }

   private boolean handleAvatarTouch(MotionEvent event) {
      if (!this.delegate.isSelectionMode() && this.hasAvatarSpace && this.drawsAvatar) {
         int x = (int) event.getX();
         int y = (int) event.getY();
         // The avatar's hit area runs from avatarX to the bubble's left edge and over the avatar's
         // height. A touch outside it clears the pressed flag.
         if (x >= this.avatarX && x < this.bubbleLeft) {
            int top = this.avatarY;
            if (y >= top && y <= top + this.avatar.getHeight()) {
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  this.isAvatarPressed = true;
                  return true;
               }
               if (event.getAction() == MotionEvent.ACTION_UP) {
                  if (!this.isAvatarPressed) {
                     return false;
                  }
                  this.isAvatarPressed = false;
                  playSoundEffect(0);
                  this.delegate.onMessageAction(this.message);
                  return true;
               }
               return false;
            }
         }
         this.isAvatarPressed = false;
      }
      return false;
   }

   private boolean handleWebCardTouch(MotionEvent event) {
      if (this.delegate.isSelectionMode()) {
         return false;
      }
      int x = (int) event.getX();
      int y = (int) event.getY();
      int left = this.webCardX;
      // Left and top bounds are exclusive. A release opens the page's URL only if the press
      // started inside the card.
      if (x > left && x < left + this.webCardWidth) {
         int top = this.webCardY;
         if (y > top && y <= top + this.webCardHeight) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               this.isWebCardPressed = true;
               return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
               if (!this.isWebCardPressed) {
                  return false;
               }
               playSoundEffect(0);
               this.delegate.onLinkClick(((WebPage) this.message.message.media).url, getMessage(), true);
               this.isWebCardPressed = false;
               return true;
            }
            return false;
         }
      }
      this.isWebCardPressed = false;
      return false;
   }

   private boolean handleLinkTouch(MotionEvent event) {
      if (this.textLayout != null && this.linkCount > 0 && this.text != null && !this.delegate.isSelectionMode() && this.text instanceof Spannable) {
         int x = (int) event.getX();
         int y = (int) event.getY();
         int left = this.textX;
         // The vertical hit area is the text height plus 8dp of slack below the text.
         if (x >= left && x <= left + this.textWidth) {
            int top = this.textY;
            if (y >= top && y <= top + this.message.textHeight + Utils.dpToPxRounded(8.0F)) {
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  int localX = x - this.textX;
                  int localY = y - this.textY;
                  int line = this.textLayout.getLineForVertical(localY);
                  float pointX = localX;
                  int offset = this.textLayout.getOffsetForHorizontal(line, pointX);
                  float lineLeft = this.textLayout.getLineLeft(line);
                  // Taps count only within the line's drawn extent, so a tap in the blank space
                  // after a short line hits no span.
                  if (lineLeft <= pointX && lineLeft + this.textLayout.getLineWidth(line) >= pointX) {
                     // The first CharacterStyle at the tapped offset wins, with no check of its
                     // type on press. The type decides the action on release.
                     CharacterStyle[] spans = ((Spannable) this.text)
                           .getSpans(offset, offset, CharacterStyle.class);
                     if (spans.length > 0) {
                        this.pressedSpan = spans[0];
                        return true;
                     }
                  }
               } else if (event.getAction() == MotionEvent.ACTION_UP) {
                  CharacterStyle style = this.pressedSpan;
                  if (style == null) {
                     return false;
                  }
                  // Action links, with deep links as a subtype, and plain URL spans open through
                  // onLinkClick. A ForegroundColorSpan, such as the "see all" label, opens the
                  // full caption or text instead.
                  if (style instanceof ActionLinkSpan) {
                     playSoundEffect(0);
                     CharacterStyle span = this.pressedSpan;
                     if (span instanceof DeepLinkSpan) {
                        this.delegate.onLinkClick(((DeepLinkSpan) span).getURL(), getMessage(), false);
                     } else {
                        this.delegate.onLinkClick(((ActionLinkSpan) span).getURL(), getMessage(), false);
                     }
                  } else if (style instanceof ForegroundColorSpan) {
                     playSoundEffect(0);
                     this.delegate.showTextPrompt(this.hasPhoto ? this.message.message.media.caption : this.message.message.text);
                  } else if (style instanceof URLSpan) {
                     playSoundEffect(0);
                     this.delegate.onLinkClick(((URLSpan) this.pressedSpan).getURL(), getMessage(), false);
                  }
                  clearPressedSpan();
                  return true;
               }
            }
         }
      }
      return false;
   }

   private boolean handleNameTouch(MotionEvent event) {
      if (this.delegate.isSelectionMode()) {
         return false;
      }
      int x = (int) event.getX();
      int y = (int) event.getY();
      // The name's hit area spans the bubble's width from its top to 8dp below the name.
      // nameLayout must be non-null, which onTouchEvent ensures by calling this only when
      // showsName.
      if (x > this.bubbleLeft && x < this.bubbleRight && y > this.bubbleTop && y <= this.nameLayout.getHeight() + this.bubbleTop + Utils.dpToPxRounded(8.0F)) {
         if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.isNamePressed = true;
            return true;
         }
         if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!this.isNamePressed) {
               return false;
            }
            playSoundEffect(0);
            this.delegate.onMessageAction(this.message);
            return true;
         }
      } else {
         this.isNamePressed = false;
      }
      return false;
   }

   private void measureTime(MessageItem item) {
      // The date is stored in seconds and multiplied to milliseconds. Flag 1 is FORMAT_SHOW_TIME,
      // so only the time of day is formatted.
      String time = DateUtils.formatDateTime(AppShell.appContext, item.message.date * 1000L, 1);
      TextPaint paint = ThemeColors.timePaint;
      int width = (int) Math.ceil(paint.measureText(time));
      this.timeWidth = width;
      this.timeBlockWidth = width;
      // The time block adds the edited mark plus 4dp and the status icon plus 2dp. For example, a
      // 100 px time with a 48 px status gets 100 + 48 + 6 = 154.
      if (this.isEdited) {
         this.timeBlockWidth = width + (ThemeColors.editedIcon.getIntrinsicWidth() + Utils.dpToPxRounded(4.0F));
      }
      if (this.hasStatus) {
         int statusSpace = this.statusWidth = this.statusDrawable.getIntrinsicWidth() + Utils.dpToPxRounded(2.0F);
         this.timeBlockWidth += statusSpace;
      } else {
         this.statusWidth = 0;
      }
      // Callers must set timeOnMedia, isEdited and hasStatus before calling this, because all
      // three change the widths or the paint.
      TextPaint layoutPaint = this.timeOnMedia || isHighlighted() ? ThemeColors.mediaTimePaint : paint;
      int layoutWidth = this.timeWidth;
      this.timeLayout = EllipsizedLayouts.create(time, layoutPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false, null, layoutWidth, 1);
   }

   private void setupActionButton() {
      // The ripple is created once per view with a mask that draws an 8dp round rect, matching the
      // button's corners. Later binds only recolour it.
      if (Build.VERSION.SDK_INT >= 21) {
         Drawable drawable = this.rippleDrawable;
         int darkColor = com.cyvevo.ondjoss.R.color.cyan_700;
         if (drawable == null) {
            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(-1);
            Drawable mask = new Drawable() {
               final RectF rect = new RectF();

               @Override
               public void draw(Canvas canvas) {
                  Rect bounds = getBounds();
                  rect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
                  canvas.drawRoundRect(rect, Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(8.0F), maskPaint);
               }

               @Override
               public int getOpacity() {
                  return -2;
               }

               @Override
               public void setAlpha(int alpha) {}

               @Override
               public void setColorFilter(ColorFilter filter) {}
            };
            // ANDing with 0x5fffffff keeps the RGB and limits alpha to 0x5f. An opaque 0xFF112233
            // becomes 0x5F112233.
            ColorStateList list = new ColorStateList(new int[][]{StateSet.WILD_CARD},
                  new int[]{0x5fffffff & ColorUtils.getColor(!DataManager.getInstance().isLightThemeEnabled()
                  ? com.cyvevo.ondjoss.R.color.cyan_100 : darkColor)});
            (this.rippleDrawable = new RippleDrawable(list, null, mask)).setCallback(this);
         } else {
            ThemeColors.setRippleColor(drawable,
                  0x5fffffff & ColorUtils.getColor(!DataManager.getInstance().isLightThemeEnabled()
                  ? com.cyvevo.ondjoss.R.color.cyan_100 : darkColor), true);
         }
         this.rippleDrawable.setVisible(true, false);
      }
      // The label is built once per bind, since bind nulls actionLabelLayout. It is 48dp narrower
      // than the bubble.
      if (this.hasActionButton && this.actionLabelLayout == null) {
         int type = this.actionButtonType;
         String label = AppShell.getResString(type == 1 ? com.cyvevo.ondjoss.R.string.invite
               : type == 2 ? com.cyvevo.ondjoss.R.string.see_profile : com.cyvevo.ondjoss.R.string.view_details)
               .toUpperCase();
         int width = this.bubbleWidth - Utils.dpToPxRounded(48.0F);
         this.actionLabelLayout = EllipsizedLayouts.create(label, ThemeColors.actionTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true, TextUtils.TruncateAt.END, width, 1);
      }
      this.actionButtonWidth = this.bubbleWidth - Utils.dpToPxRounded(24.0F);
      // The button adds 64dp below the content. This runs after the type's height is computed and
      // before requestLayout.
      this.totalHeight += Utils.dpToPxRounded(64.0F);
   }

   private void onProgressButtonClick() {
      // When no progress is showing, the button's current icon decides the action: download,
      // resend, pause or play audio, or else open the media or gif through onMessageClick.
      if (!this.progressButton.isShowIcon()) {
         if (this.progressButton.getImage() == downloadIcon) {
            startDownload();
            return;
         }
         if (this.progressButton.getImage() == uploadIcon) {
            this.delegate.onMessageResend(this.message);
            updateFileState(false, false);
            return;
         }
         if (this.progressButton.getImage() != pauseIcon || !this.message.isAudio()) {
            if (this.progressButton.getImage() != playIcon || !this.message.isAudio()) {
               if (getMessage().hasMediaFile()) {
                  this.delegate.onMessageClick(this, positionInList());
                  return;
               }
               if (getMessage().isGif()) {
                  this.delegate.onMessageClick(this, positionInList());
               }
               return;
            }
            if (!AudioPlayer.getInstance().playMessage(this.message)) {
               return;
            }
            this.progressButton.setImage(pauseIcon, false);
            updatePlayback();
         } else {
            if (!AudioPlayer.getInstance().pauseMessage(this.message)) {
               return;
            }
            this.progressButton.setImage(playIcon, false);
         }
      } else {
         // With progress showing, your own message that is still sending is deleted. Any other
         // message has its download cancelled and returns to the download icon.
         if (this.message.isSentByMe() && this.message.isSending()) {
            this.delegate.onMessageDelete(this.message);
            return;
         }
         FileDownloader.getInstance().cancel(this.message.message.media);
         this.progressButton.setShowIcon(false);
         this.progressButton.setImage(downloadIcon, false);
      }
      invalidate();
   }

   public void getPhotoBounds(Rect rect) {
      int[] location = new int[2];
      getLocationOnScreen(location);
      // Adds the view's on-screen location to the photo rect, so the result is in screen
      // coordinates.
      int left = rect.left = location[0] + this.photoX;
      int top = rect.top = location[1] + this.photoY;
      rect.right = left + this.photoWidth;
      rect.bottom = top + this.photoHeight;
   }

   public boolean isInsideBubble(float x, float y) {
      float left = this.bubbleLeft;
      float top = this.bubbleTop;
      float right = this.bubbleWidth + left;
      // The height is totalHeight rather than bubbleBottom, so the area also includes the top
      // padding below the bubble's top.
      float bottom = this.totalHeight + top;
      return x >= left && x <= right && y >= top && y <= bottom;
   }

   @Override
   public void hideAvatar() {
      this.avatar.setVisible(false, false);
   }

   @Override
   public void showAvatar() {
      this.avatar.setVisible(true, false);
   }

   public boolean isBlinking() {
      return this.isBlinked;
   }

   @Override
   public void onValueChanged(float progress) {
      MessageItem item = this.message;
      item.scrollOffset = progress;
      AudioPlayer.getInstance().setProgress(item, progress);
   }

   @Override
   public void getAvatarBounds(Rect rect) {
      int[] location = new int[2];
      getLocationOnScreen(location);
      int left = rect.left = location[0] + this.avatarX;
      rect.top = location[1] + this.avatarY;
      rect.right = left + this.avatar.getWidth();
      rect.bottom = rect.top + this.avatar.getHeight();
   }

   public boolean isGroupedBottom() {
      return this.continuesNext;
   }

   public boolean isGroupedTop() {
      return this.continuesPrevious;
   }

   @Override
   public Bitmap getAvatarBitmap() {
      return this.avatar.getBitmap();
   }

   @Override
   public int getAvatarRadius() {
      return this.avatar.getRadius();
   }

   public int getFixedCenterY() {
      // Half the bubble's height, measured from bubbleTop rather than from the view's top.
      return (this.bubbleBottom - this.bubbleTop) / 2;
   }

   public MessageItem getMessage() {
      MessageItem pending = this.pendingMessage;
      return pending == null ? this.message : pending;
   }

   @Override
   public int getObserverTag() {
      return this.observerTag;
   }

   public Bitmap getPhotoBitmap() {
      return this.photoDrawable.getBitmap();
   }

   public int[] getPhotoRadii() {
      RoundedImageDrawable drawable = this.photoDrawable;
      return drawable == null ? null : drawable.getCornerRadii();
   }

   @Override
   public float getTranslationX() {
      // Returns the canvas-only shift kept by this view, not View's real translation.
      return this.translationX;
   }

   @Override
   protected void onLongPress() {
      CharacterStyle style = this.pressedSpan;
      // A long press on a URL span, but not a deep link, opens it with the third argument true.
      // Any other long press clears the pressed states and goes to onMessageLongClick.
      if (style != null && style instanceof URLSpan && !(style instanceof DeepLinkSpan)) {
         this.delegate.onLinkClick(((URLSpan) style).getURL(), this.message, true);
         clearPressedSpan();
         return;
      }
      clearPressedSpan();
      if (this.isButtonPressed) {
         this.isButtonPressed = false;
         invalidate();
      }
      if (this.isActionButtonPressed) {
         this.isActionButtonPressed = false;
         if (Build.VERSION.SDK_INT >= 21) {
            Drawable drawable = this.rippleDrawable;
            if (drawable != null) {
               drawable.setState(StateSet.NOTHING);
            }
         }
         invalidate();
      }
      this.delegate.onMessageLongClick(this.message, this);
   }

   public void setMessage(MessageItem item, boolean continuesPrevious, boolean continuesNext) {
      // A detached view only stores the item and grouping, and onAttachedToWindow binds them
      // later.
      if (this.isAttached) {
         bind(item, continuesPrevious, continuesNext);
      } else {
         this.pendingMessage = item;
         this.continuesPrevious = continuesPrevious;
         this.continuesNext = continuesNext;
      }
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      MessageItem pending = this.pendingMessage;
      if (pending != null) {
         // The pending item is bound before isAttached is set and before the drawables are
         // attached.
         bind(pending, this.continuesPrevious, this.continuesNext);
         this.pendingMessage = null;
      }
      this.isAttached = true;
      this.progressButton.start();
      this.avatar.onAttach();
      this.contactAvatar.onAttach();
      this.photoDrawable.onAttach();
      // Observers removed on detach are registered again here, and the row's translation is reset
      // to zero.
      updateFileState(false, false);
      setTranslationX(0.0F);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      this.isAttached = false;
      // Stops file callbacks for this row while it is detached.
      DataManager.getInstance().removeLoadingFileObserver(this);
      this.progressButton.stop();
      this.avatar.onDetach();
      this.contactAvatar.release();
      this.photoDrawable.onDetach();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (this.message == null) {
         return;
      }
      // Painting waits until onLayout has computed positions for the current bind.
      if (!this.isLaidOut) {
         requestLayout();
         return;
      }
      // The selection background is drawn across the full width before the translation, so it does
      // not slide with the row.
      if (isActivated()) {
         Drawable background = ThemeColors.selectedBackground;
         background.setBounds(0, this.bubbleTop - 1, getWidth(), this.bubbleBottom);
         background.draw(canvas);
      }
      // The order sets the layering: bubble first, content next, and time, edited mark and status
      // last, so they stay on top of media.
      canvas.translate(this.translationX, 0.0F);
      drawBubble(canvas);
      drawName(canvas);
      drawForwarded(canvas);
      drawReply(canvas);
      drawTitle(canvas);
      drawSubtitle(canvas);
      drawContactAvatar(canvas);
      drawSeekBar(canvas);
      drawMicIcon(canvas);
      drawPhoto(canvas);
      drawFileInfo(canvas);
      drawText(canvas);
      drawSticker(canvas);
      drawAttachedImage(canvas);
      drawGif(canvas);
      drawAvatar(canvas);
      drawActionButton(canvas);
      drawWebPage(canvas);
      drawTime(canvas);
      drawEditedIcon(canvas);
      drawStatus(canvas);
   }

   @Override
   public void onFailedDownload(String path, int reason) {
      // Reason 2 shows the file-not-found text and reason 0 the generic failure. Other reasons
      // only refresh the button.
      if (reason == 2) {
         Toast.makeText(getContext(), com.cyvevo.ondjoss.R.string.file_not_found_download_desc, Toast.LENGTH_SHORT).show();
      } else if (reason == 0) {
         Toast.makeText(getContext(), com.cyvevo.ondjoss.R.string.download_failed_txt, Toast.LENGTH_SHORT).show();
      }
      // Every failure refreshes the button so it leaves the progress state.
      updateFileState(true, false);
   }

   @Override
   @SuppressLint("DrawAllocation")
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      if (this.message == null) {
         return;
      }
      // Positions are recomputed only when the size changed or after a bind cleared isLaidOut.
      if (!changed && this.isLaidOut) {
         return;
      }
      int measuredWidth = getMeasuredWidth();
      int measuredHeight = getMeasuredHeight();
      this.bubbleTop = this.topPadding;
      this.bubbleBottom = measuredHeight;
      if (this.message.isSentByMe()) {
         // Your own messages are right-aligned 8dp from the edge. Others start 8dp in, or 52dp
         // with avatar space.
         this.bubbleLeft = measuredWidth - Utils.dpToPxRounded(8.0F) - this.bubbleWidth;
      } else {
         int startX = this.bubbleLeft = Utils.dpToPxRounded(8.0F);
         if (this.hasAvatarSpace) {
            this.bubbleLeft = startX + Utils.dpToPxRounded(44.0F);
         }
      }
      this.bubbleRight = this.bubbleLeft + this.bubbleWidth;
      if (this.hasAvatarSpace && this.drawsAvatar) {
         this.avatarX = Utils.dpToPxRounded(8.0F);
         this.avatarY = this.bubbleTop + Utils.dpToPxRounded(1.0F);
      }
      int headerHeight;
      // headerHeight adds up the name, the forwarded line, and the reply plus 11dp. Content below
      // the header is offset by it.
      if (this.showsName) {
         this.nameX = this.bubbleLeft + Utils.dpToPxRounded(12.0F);
         this.nameY = this.bubbleTop + Utils.dpToPxRounded(8.0F);
         headerHeight = this.nameLayout.getHeight();
      } else {
         headerHeight = 0;
      }
      if (this.isForwarded) {
         headerHeight += this.forwardedHeight;
         this.forwardedX = this.bubbleLeft + Utils.dpToPxRounded(12.0F);
         // forwardedY is a baseline, one forwardedHeight below the top (plus 2dp), and it moves
         // down by the name's height when a name is shown.
         int forwardedBaseline = this.forwardedY = this.bubbleTop + Utils.dpToPxRounded(2.0F) + this.forwardedHeight;
         if (this.showsName) {
            this.forwardedY = forwardedBaseline + this.nameLayout.getHeight();
         }
      }
      if (this.hasReply) {
         this.replyX = this.bubbleLeft + Utils.dpToPxRounded(13.0F);
         this.replyY = this.bubbleTop + Utils.dpToPxRounded(12.0F);
         headerHeight += this.replyPreview.getHeight() + Utils.dpToPxRounded(11.0F);
         if (this.showsName) {
            this.replyY += this.nameLayout.getHeight();
         }
         if (this.isForwarded) {
            this.replyY += this.forwardedHeight;
         }
      }
      // The edited mark and status are placed from the bubble's right and bottom, left of the time
      // block and just above the time line.
      if (this.isEdited) {
         this.editedX = this.bubbleRight - this.timeBlockWidth - Utils.dpToPxRounded(12.0F);
         this.editedY = this.bubbleBottom - this.timeLayout.getHeight() - Utils.dpToPxRounded(10.0F);
      }
      if (this.hasStatus) {
         this.statusX = this.bubbleRight - this.statusWidth - Utils.dpToPxRounded(12.0F);
         this.statusY = this.bubbleBottom - this.timeLayout.getHeight() - Utils.dpToPxRounded(5.0F);
      }
      int offsetX;
      int offsetY;
      // On media the time, status and edited mark move 6dp left and 9.5dp up, so they sit inside
      // the pill drawTime paints.
      if (this.timeOnMedia) {
         offsetX = 0 - Utils.dpToPxRounded(6.0F);
         offsetY = 0 - Utils.dpToPxRounded(9.5F);
         if (this.hasStatus) {
            this.statusY += offsetY;
            this.statusX += offsetX;
         }
         if (this.isEdited) {
            this.editedY += offsetY;
            this.editedX += offsetX;
         }
      } else {
         offsetX = 0;
         offsetY = 0;
      }
      // The time is right-aligned 12dp inside the bubble, left of the status. For example,
      // bubbleRight 900, time 100 and status 48 at density 3 give 900 - 100 - 36 - 48 = 716.
      this.timeX = this.bubbleRight - this.timeWidth - Utils.dpToPxRounded(12.0F) - (this.hasStatus ? this.statusWidth : 0) + offsetX;
      this.timeY = this.bubbleBottom - this.timeLayout.getHeight() - Utils.dpToPxRounded(8.0F) + offsetY;
      if (this.hasContactAvatar) {
         this.contactAvatarX = this.bubbleLeft + Utils.dpToPxRounded(12.0F);
         this.contactAvatarY = this.bubbleTop + Utils.dpToPxRounded(11.0F) + headerHeight;
      }
      if (this.hasProgressButton) {
         this.progressX = this.bubbleLeft + Utils.dpToPxRounded(12.0F);
         this.progressY = this.bubbleTop + Utils.dpToPxRounded(11.0F) + headerHeight;
         this.progressSize = Utils.dpToPxRounded(44.0F);
         this.progressIconSize = Utils.dpToPxRounded(24.0F);
         if (this.hasSeekBar) {
            this.seekBarX = this.progressX + Utils.dpToPxRounded(56.0F);
            // The waveform starts 2dp below the header. A plain slider starts 24dp lower.
            int seekTop = this.seekBarY = this.bubbleTop + headerHeight + Utils.dpToPxRounded(2.0F);
            if (!this.usesWaveform) {
               this.seekBarY = seekTop + Utils.dpToPxRounded(24.0F);
            }
            if (this.hasMicIcon) {
               this.micX = this.seekBarX + this.waveform.getWidth() + Utils.dpToPxRounded(2.0F);
               // The mic sits 2dp after the waveform's right edge. Its vertical offset is 3dp for
               // a waveform and -17dp for a slider.
               this.micY = this.seekBarY + (this.waveform.getHeight() - micIcon.getIntrinsicHeight()) + Utils.dpToPxRounded(this.usesWaveform ? 3.0F : -17.0F);
            }
         }
      }
      if (this.hasTitle) {
         int spacing;
         if (this.hasSeekBar) {
            spacing = -1;
         } else {
            spacing = 1;
         }
         // The title is 10dp below the header next to a seek bar, and 12dp otherwise.
         spacing += 11;
         this.titleY = this.bubbleTop + Utils.dpToPxRounded(spacing) + headerHeight;
         int titleStart = this.titleX = this.bubbleLeft + Utils.dpToPxRounded(24.0F);
         if (this.hasContactAvatar || this.hasProgressButton) {
            // Beside a contact avatar or file button the title moves 44dp further right.
            this.titleX = titleStart + Utils.dpToPxRounded(44.0F);
         }
      }
      if (this.hasSubtitle) {
         int base;
         int offset;
         if (this.hasSeekBar) {
            this.subtitleX = this.seekBarX;
            base = this.seekBarY + this.waveform.getHeight();
            offset = Utils.dpToPxRounded(this.usesWaveform ? 16.0F : -2.0F);
         } else {
            if (!this.hasTitle) {
               // A subtitle needs either a seek bar or a title to anchor to. Any other case stops
               // with an exception.
               throw new RuntimeException("Need layout rules for this case");
            }
            this.subtitleX = this.titleX;
            base = this.titleY + this.titleLayout.getHeight();
            offset = Utils.dpToPxRounded(6.0F);
         }
         this.subtitleY = base + offset;
      }
      if (this.hasPhoto) {
         this.photoX = this.bubbleLeft + Utils.dpToPxRounded(4.0F);
         // Photos sit 4dp below the bubble top when there is no header, and 11dp below the header
         // when there is one.
         this.photoY = this.bubbleTop + headerHeight + Utils.dpToPxRounded(headerHeight == 0 ? 4.0F : 11.0F);
         // The play/progress button is centred on the photo, with a side of twice playRadiusPx.
         if (this.message.hasMediaFile()) {
            int radius = this.playRadiusPx;
            this.progressSize = radius * 2;
            float centerX = this.photoX + this.photoWidth / 2.0F;
            float radiusValue = radius;
            int buttonLeft = (int) (centerX - radiusValue);
            this.progressX = buttonLeft;
            int buttonTop = (int) (this.photoY + this.photoHeight / 2.0F - radiusValue);
            this.progressY = buttonTop;
            int size = radius * 2;
            this.progressButton.layout(buttonLeft, buttonTop, buttonLeft + size, buttonTop + size, Utils.dpToPxRounded(24.0F));
         }
         int topLeft;
         int topRight;
         // Under a header the top corners are 3dp. Without one the corner on the tail side is
         // 4.5dp and the other 15.5dp.
         if (headerHeight != 0) {
            topLeft = Utils.dpToPxRounded(3.0F);
            topRight = Utils.dpToPxRounded(3.0F);
         } else {
            topLeft = Utils.dpToPxRounded(this.message.isSentByMe() ? 15.5F : 4.5F);
            topRight = Utils.dpToPxRounded(this.message.isSentByMe() ? 4.5F : 15.5F);
         }
         int bottomLeft;
         int bottomRight;
         // Above a caption the bottom corners are 3dp. Otherwise they follow the direction and
         // whether the next message continues the group.
         if (this.hasText) {
            bottomLeft = Utils.dpToPxRounded(3.0F);
            bottomRight = Utils.dpToPxRounded(3.0F);
         } else {
            bottomLeft = Utils.dpToPxRounded(this.message.isSentByMe() || !this.continuesNext ? 15.5F : 4.5F);
            bottomRight = Utils.dpToPxRounded(this.message.isSentByMe() && this.continuesNext ? 4.5F : 15.5F);
         }
         this.sizePillRadius = bottomLeft <= Utils.dpToPxRounded(6.0F) ? Utils.dpToPxRounded(5.0F) : Utils.dpToPxRounded(16.0F);
         if (this.timeOnMedia) {
            this.timePillRadius = bottomRight <= Utils.dpToPxRounded(6.0F) ? Utils.dpToPxRounded(5.0F) : Utils.dpToPxRounded(16.0F);
         }
         this.photoDrawable.setCornerRadii(topLeft, topRight, bottomRight, bottomLeft);
      }
      if (this.hasText) {
         this.textX = this.bubbleLeft + Utils.dpToPxRounded(12.0F);
         // Text goes 11dp below the photo, or 11dp below the header when there is no photo.
         this.textY = this.hasPhoto ? this.photoY + this.photoHeight + Utils.dpToPxRounded(11.0F) : this.bubbleTop + Utils.dpToPxRounded(11.0F) + headerHeight;
      }
      if (this.hasActionButton) {
         this.actionButtonX = this.bubbleLeft + Utils.dpToPxRounded(12.0F);
         // The button sits 46dp above the time, inside the 64dp that setupActionButton added.
         this.actionButtonY = this.timeY - Utils.dpToPxRounded(46.0F);
         Layout layout = this.actionLabelLayout;
         if (layout != null && layout.getLineCount() > 0) {
            this.actionLabelX = (int) (this.actionButtonX + this.actionButtonWidth / 2 - this.actionLabelLayout.getLineWidth(0) / 2.0F);
            // Centres the label horizontally in the button and vertically in its 36dp body, which
            // starts 5dp below actionButtonY.
            this.actionLabelY = this.actionButtonY + Utils.dpToPxRounded(5.0F) + Utils.dpToPxRounded(36.0F) / 2 - this.actionLabelLayout.getHeight() / 2;
         }
      }
      if (this.hasWebPage) {
         int gap = Utils.dpToPxRounded(4.0F);
         int cardLeft;
         // The card reuses photoX and photoY for its image: 12dp in, and one gap below the text.
         // The card text goes right of a thumbnail or below a large image.
         if (this.hasWebImage) {
            int imageLeft = this.bubbleLeft + Utils.dpToPxRounded(12.0F);
            this.photoX = imageLeft;
            int imageTop = this.textY + this.message.textHeight + gap;
            this.photoY = imageTop;
            boolean large = this.isLargeWebImage;
            this.webTextX = (!large ? imageLeft + this.photoWidth : imageLeft) + gap;
            this.webTextY = (large ? imageTop + this.photoHeight : imageTop) + gap;
            int radius = Utils.dpToPxRounded(8.0F);
            // Only the image's top corners are rounded, 8dp, to match the top of the card.
            this.photoDrawable.setCornerRadii(radius, radius, 0, 0);
            this.webCardY = this.photoY - (this.isLargeWebImage ? 0 : Utils.dpToPxRounded(1.0F));
            cardLeft = this.photoX - (!this.isLargeWebImage ? Utils.dpToPxRounded(1.0F) : 0);
         } else {
            this.webTextX = this.bubbleLeft + Utils.dpToPxRounded(16.0F);
            this.webCardY = (this.webTextY = this.textY + this.message.textHeight + gap) - Utils.dpToPxRounded(2.0F);
            cardLeft = this.webTextX - Utils.dpToPxRounded(4.0F);
         }
         this.webCardX = cardLeft;
      }
      if (this.isSticker) {
         this.photoX = this.bubbleLeft + Utils.dpToPxRounded(4.0F);
         int imageTop = this.photoY = this.bubbleTop + headerHeight + Utils.dpToPxRounded(headerHeight == 0 ? 4.0F : 11.0F);
         int radius = this.playRadiusPx;
         this.progressSize = radius * 2;
         float centerX = this.photoX + this.photoWidth / 2.0F;
         float radiusValue = radius;
         int buttonLeft = (int) (centerX - radiusValue);
         this.progressX = buttonLeft;
         int buttonTop = (int) (imageTop + this.photoHeight / 2.0F - radiusValue);
         this.progressY = buttonTop;
         int size = radius * 2;
         this.progressButton.layout(buttonLeft, buttonTop, buttonLeft + size, buttonTop + size, Utils.dpToPxRounded(24.0F));
         // With a bubble the time pill uses 5dp next to a tight bottom-right corner and 16dp
         // otherwise. Without a bubble it is 16dp.
         this.timePillRadius = this.drawsBubble && Utils.dpToPxRounded(this.message.isSentByMe() && this.continuesNext ? 4.5F : 15.5F) <= Utils.dpToPxRounded(6.0F) ? Utils.dpToPxRounded(5.0F)
               : Utils.dpToPxRounded(16.0F);
      }
      // GIFs use the same placement, centred button and corner rules as photos.
      if (this.isGif) {
         this.photoX = this.bubbleLeft + Utils.dpToPxRounded(4.0F);
         int imageTop = this.photoY = this.bubbleTop + headerHeight + Utils.dpToPxRounded(headerHeight == 0 ? 4.0F : 11.0F);
         int radius = this.playRadiusPx;
         this.progressSize = radius * 2;
         float centerX = this.photoX + this.photoWidth / 2.0F;
         float radiusValue = radius;
         int buttonLeft = (int) (centerX - radiusValue);
         this.progressX = buttonLeft;
         int buttonTop = (int) (imageTop + this.photoHeight / 2.0F - radiusValue);
         this.progressY = buttonTop;
         int size = radius * 2;
         this.progressButton.layout(buttonLeft, buttonTop, buttonLeft + size, buttonTop + size, Utils.dpToPxRounded(24.0F));
         int topLeft;
         int topRight;
         if (headerHeight != 0) {
            topLeft = Utils.dpToPxRounded(3.0F);
            topRight = Utils.dpToPxRounded(3.0F);
         } else {
            topLeft = Utils.dpToPxRounded(this.message.isSentByMe() ? 15.5F : 4.5F);
            topRight = Utils.dpToPxRounded(this.message.isSentByMe() ? 4.5F : 15.5F);
         }
         int bottomLeft;
         int bottomRight;
         if (this.hasText) {
            bottomLeft = Utils.dpToPxRounded(3.0F);
            bottomRight = Utils.dpToPxRounded(3.0F);
         } else {
            bottomLeft = Utils.dpToPxRounded(this.message.isSentByMe() || !this.continuesNext ? 15.5F : 4.5F);
            bottomRight = Utils.dpToPxRounded(this.message.isSentByMe() && this.continuesNext ? 4.5F : 15.5F);
         }
         this.sizePillRadius = bottomLeft <= Utils.dpToPxRounded(6.0F) ? Utils.dpToPxRounded(5.0F) : Utils.dpToPxRounded(16.0F);
         if (this.timeOnMedia) {
            this.timePillRadius = bottomRight <= Utils.dpToPxRounded(6.0F) ? Utils.dpToPxRounded(5.0F) : Utils.dpToPxRounded(16.0F);
         }
         this.photoDrawable.setCornerRadii(topLeft, topRight, bottomRight, bottomLeft);
      }
      if (this.hasAttachedImage) {
         this.photoX = this.bubbleLeft + Utils.dpToPxRounded(4.0F);
         this.photoY = this.bubbleTop + headerHeight + Utils.dpToPxRounded(headerHeight == 0 ? 4.0F : 11.0F);
         this.timePillRadius = this.drawsBubble ? Utils.dpToPxRounded(this.message.isSentByMe() && this.continuesNext ? 4.5F : 15.5F) <= Utils.dpToPxRounded(6.0F) ? Utils.dpToPxRounded(5.0F) : Utils.dpToPxRounded(16.0F)
               : Utils.dpToPxRounded(16.0F);
      }
      this.isLaidOut = true;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      MessageItem current = this.message;
      // If the item's layout changed, or the screen height changed, the message is rebound during
      // the measure pass. isRemeasuring makes requestLayout ignore the calls that rebinding makes.
      if (current != null && (current.prepareLayout(this.isGroupChat, null) || this.lastScreenHeight != Utils.displaySize.y)) {
         this.isRemeasuring = true;
         MessageItem item = this.message;
         this.message = null;
         setMessage(item, this.continuesPrevious, this.continuesNext);
         this.isRemeasuring = false;
      }
      // Width comes from the spec, and height is totalHeight from the last bind.
      setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), this.totalHeight);
   }

   @Override
   public void onProgressDownload(String path, float progress) {
      this.progressButton.setProgress(progress, true);
      // The first progress callback while the ring is hidden switches the button into its progress
      // state.
      if (!this.progressButton.isShowIcon()) {
         updateFileState(false, false);
      }
   }

   @Override
   public void onProgressUpload(String path, float progress) {
      this.progressButton.setProgress(progress, true);
      if (!this.progressButton.isShowIcon()) {
         updateFileState(false, false);
      }
      // A finished upload confirmed by the sender hides the ring.
      if (progress == 1.0F && MessageSender.getInstance().isUploadFinished(this.message.getId())) {
         this.progressButton.setShowIcon(false);
      }
   }

   @Override
   public void onSuccessDownload(String path, File file) {
      if (this.message.isAudio()) {
         updateFileState(true, false);
      } else {
         this.progressButton.setProgress(1.0F, true);
      }
      MessageItem item = this.message;
      if (item != null) {
         // Rebinding with the invalidated flag makes the row measure again. imageSourceOf then
         // picks the local file when it exists.
         this.layoutInvalidated = true;
      }
      setMessage(item, this.continuesPrevious, this.continuesNext);
   }

   @Override
   @SuppressLint("ClickableViewAccessibility")
   public boolean onTouchEvent(MotionEvent event) {
      MessageListAdapter.MessageListDelegate listDelegate = this.delegate;
      if (listDelegate != null && !listDelegate.isSelectionMode()) {
         MessageItem item = this.message;
         if (item != null && !item.unsupported) {
            float touchX = event.getX();
            float touchY = event.getY();
            boolean result = true;
            boolean handled;
            // The seek bar gets the first chance, in its own coordinates. A slider drag stops the
            // parent from intercepting, so the list does not scroll while seeking.
            if (this.hasSeekBar) {
               float localX = touchX - this.seekBarX;
               float localY = touchY - this.seekBarY;
               if (!this.delegate.isSelectionMode() && (this.usesWaveform ? this.waveform.onTouch(event.getActionMasked(), localX, localY) : this.seekBar.onTouch(event.getActionMasked(), localX, localY))) {
                  handled = true;
               } else {
                  handled = false;
               }
               if (handled) {
                  if (!this.usesWaveform) {
                     getParent().requestDisallowInterceptTouchEvent(true);
                  }
                  invalidate();
                  return true;
               }
            } else {
               handled = false;
            }
            if (this.hasReply) {
               float localX = touchX - this.replyX;
               float localY = touchY - this.replyY;
               // The reply preview is asked next, and its answer replaces the seek bar's result.
               handled = this.replyPreview.onTouch(event, localX, localY);
            }
            if (!handled) {
               handled = handleLinkTouch(event);
            }
            if (!handled) {
               handled = handleActionButtonTouch(event);
            }
            if (!handled && this.showsName) {
               handled = handleNameTouch(event);
               if (!handled) {
                  handled = handleAvatarTouch(event);
               }
            }
            if (!handled && this.hasWebPage) {
               handled = handleWebCardTouch(event);
            }
            // A cancel clears every pressed flag, the ripple and the pressed span, and reports the
            // event as not handled.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
               this.isButtonPressed = false;
               this.isPhotoPressed = false;
               this.isActionButtonPressed = false;
               if (Build.VERSION.SDK_INT >= 21) {
                  Drawable drawable = this.rippleDrawable;
                  if (drawable != null) {
                     drawable.setState(StateSet.NOTHING);
                  }
               }
               this.isBubblePressed = false;
               clearPressedSpan();
               handled = false;
            }
            // A handled press starts the long-press timer. Any event other than down or move
            // cancels it.
            if (handled && event.getAction() == MotionEvent.ACTION_DOWN) {
               startLongPressTimer();
            }
            if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
               cancelPendingLongPress();
            }
            if (!handled) {
               int action = event.getAction();
               // The fallback press targets are checked in order: the file button, the photo, then
               // the bubble. A press outside the bubble returns false so the list can take the
               // gesture.
               if (action == 0) {
                  if (isInsideProgressButton(touchX, touchY)) {
                     this.isButtonPressed = true;
                     invalidate();
                  } else if (isInsidePhoto(touchX, touchY)) {
                     this.isPhotoPressed = true;
                  } else if (!isInsideBubble(touchX, touchY)) {
                     result = handled;
                  } else {
                     this.isBubblePressed = true;
                     invalidate();
                  }
                  if (result) {
                     startLongPressTimer();
                  }
                  return result;
               }
               if (event.getAction() != MotionEvent.ACTION_MOVE) {
                  cancelPendingLongPress();
               }
               if (action != 1) {
                  // On move a press is dropped once the finger leaves its area. Action 3 is cancel
                  // and 4 is outside, and both clear the first pressed flag found.
                  if (action == 2) {
                     if (this.isButtonPressed) {
                        if (isInsideProgressButton(touchX, touchY)) {
                           return result;
                        }
                        this.isButtonPressed = false;
                        invalidate();
                        return result;
                     }
                     if (this.isPhotoPressed) {
                        if (isInsidePhoto(touchX, touchY)) {
                           return result;
                        }
                        this.isPhotoPressed = false;
                        return result;
                     }
                     if (this.isBubblePressed) {
                        if (isInsideBubble(touchX, touchY)) {
                           return result;
                        }
                        this.isBubblePressed = false;
                        invalidate();
                        return result;
                     }
                  } else if (action == 4 || action == 3) {
                     if (this.isButtonPressed) {
                        this.isButtonPressed = false;
                        invalidate();
                        return result;
                     }
                     if (this.isPhotoPressed) {
                        this.isPhotoPressed = false;
                        return result;
                     }
                     if (this.isActionButtonPressed) {
                        this.isActionButtonPressed = false;
                        invalidate();
                        return result;
                     }
                     if (this.isBubblePressed) {
                        this.isBubblePressed = false;
                        invalidate();
                        return result;
                     }
                  }
               } else {
                  // On release a pressed button runs onProgressButtonClick. A pressed photo or
                  // bubble opens the message through onMessageClick at its list position.
                  if (this.isButtonPressed) {
                     this.isButtonPressed = false;
                     invalidate();
                     playSoundEffect(0);
                     onProgressButtonClick();
                     return result;
                  }
                  if (this.isPhotoPressed) {
                     this.isPhotoPressed = false;
                     playSoundEffect(0);
                     this.delegate.onMessageClick(this, positionInList());
                     return result;
                  }
                  if (this.isBubblePressed) {
                     this.isBubblePressed = false;
                     invalidate();
                     playSoundEffect(0);
                     this.delegate.onMessageClick(this, positionInList());
                     return result;
                  }
               }
            }
            result = handled;
            return result;
         }
      }
      // In selection mode, or with no delegate, no message or an unsupported one, the base class
      // handles the touch.
      return super.onTouchEvent(event);
   }

   /** Rebuilds the row for its message after the message's state changed. */
   public void refresh() {
      MessageItem item = this.message;
      if (item != null) {
         this.layoutInvalidated = true;
         bind(item, this.continuesPrevious, this.continuesNext);
         invalidate();
      }
   }

   public void refreshFileState() {
      updateFileState(true, false);
   }

   public void updatePlayback() {
      if (this.usesWaveform) {
         // The stored position is not pushed while the user is dragging, so the finger's position
         // is not overwritten.
         if (!this.waveform.isDragging()) {
            this.waveform.setProgress(getMessage().scrollOffset);
         }
      } else if (!this.seekBar.isDragging()) {
         this.seekBar.setProgress(getMessage().scrollOffset);
      }
      invalidate();
   }

   @Override
   public void requestLayout() {
      if (this.isRemeasuring) {
         return;
      }
      super.requestLayout();
   }

   public void setBlinked(boolean blinked) {
      if (this.isBlinked == blinked) {
         return;
      }
      this.isBlinked = blinked;
      if (blinked) {
         if (sBlinkColor == -1) {
            sBlinkColor = ColorUtils.withAlpha(ColorUtils.getColor(com.cyvevo.ondjoss.R.color.colorAccent), 100);
         }
         // The current background is saved here and restored by the end listener.
         Drawable background = getBackground();
         (this.blinkAnimator = ValueAnimator.ofInt(0, sBlinkColor)).setEvaluator(new ArgbEvaluator());
         // One repeat in reverse mode fades the colour in and back out, 400ms each way.
         this.blinkAnimator.setRepeatCount(1);
         this.blinkAnimator.setDuration(400L);
         this.blinkAnimator.addUpdateListener(animation -> onBlinkUpdate(animation));
         this.blinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               super.onAnimationEnd(animation);
               // The listener removes itself and clears blinkAnimator, so each blink cleans up
               // after itself.
               blinkAnimator.removeListener(this);
               ViewCompat.setBackground(MessageView.this, background);
               blinkAnimator = null;
            }
         });
         this.blinkAnimator.setRepeatMode(2);
         this.blinkAnimator.start();
      } else {
         Animator animator = this.blinkAnimator;
         if (animator != null) {
            // Stopping a blink early runs the end listener by hand to restore the background, then
            // cancels through the local reference.
            if (animator.getListeners() != null && this.blinkAnimator.getListeners().size() > 0) {
               ((Animator.AnimatorListener) this.blinkAnimator.getListeners().get(0)).onAnimationEnd(this.blinkAnimator);
               animator.cancel();
            } else {
               this.blinkAnimator.cancel();
               this.blinkAnimator = null;
            }
         }
      }
   }

   public void setDelegate(MessageListAdapter.MessageListDelegate delegate) {
      this.delegate = delegate;
   }

   // Highlights the best word-start match of the search query in the message text.
   public void setHighlightedText(String query) {
      MessageItem item = getMessage();
      if (item != null && item.message.text != null && !TextUtils.isEmpty(query)) {
         String lowerQuery = query.toLowerCase();
         String source;
         // The searched text is the caption for media and photos, the caption or title for audio,
         // the title for documents, the contact name for type 12, and the message text otherwise.
         if (!item.hasMediaFile() && !item.isPhoto()) {
            if (item.isAudio()) {
               source = item.message.media.caption;
               if (Utils.isEmpty(source)) {
                  source = item.message.media.title;
               }
            } else if (!item.isDocument()) {
               if (item.getType() == 12) {
                  source = item.message.media instanceof Media ? ((Media) item.message.media).contactName : null;
               } else {
                  source = item.message.text;
               }
            } else {
               source = item.message.media.title;
            }
         } else {
            source = item.message.media.caption;
         }
         if (source != null) {
            String lowerSource = source.toLowerCase();
            int length = lowerSource.length();
            int bestStart = -1;
            int bestLength = -1;
            // Each start is tried against the query character by character. A match must begin at
            // the text's start or after a separator, and the longest run kept wins.
            for (int start = 0; start < length; start++) {
               int max = Math.min(lowerQuery.length(), length - start);
               int index = 0;
               int matched = 0;
               while (index < max) {
                  boolean equal;
                  if (lowerSource.charAt(start + index) == lowerQuery.charAt(index)) {
                     equal = true;
                  } else {
                     equal = false;
                  }
                  if (equal) {
                     // For example, the query "cat" in "concat cathedral" is rejected at index 3,
                     // which follows 'n', and accepted at index 7, which follows a space, with 3
                     // characters matched.
                     if (matched == 0 && start != 0
                           && " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\n".indexOf(lowerSource.charAt(start - 1)) < 0) {
                        equal = false;
                     } else {
                        matched++;
                     }
                  }
                  if (equal && index != max - 1) {
                     index++;
                     continue;
                  }
                  if (matched > 0 && matched > bestLength) {
                     bestStart = start;
                     bestLength = matched;
                  }
                  break;
               }
            }
            if (bestStart == -1) {
               if (!this.searchHighlights.isEmpty()) {
                  recycleHighlights(true);
                  invalidate();
               }
               return;
            }
            int sourceLength = lowerSource.length();
            // The match is extended to the end of its word, so "cat" in that example highlights
            // all 9 characters of "cathedral".
            for (int i = bestStart + bestLength; i < sourceLength
                  && " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\n".indexOf(lowerSource.charAt(i)) < 0; i++) {
               bestLength++;
            }
            int end = bestLength + bestStart;
            // Non-text rows with their own text layout highlight in this view's layout. Others use
            // the layout cached on the item, and without one nothing is done.
            if (this.textLayout != null && item.getType() != 0 && !TextUtils.isEmpty(item.message.text)) {
               recycleHighlights(true);
               try {
                  SelectionHighlight highlight = obtainHighlight(true);
                  highlight.setLayout((StaticLayout) this.textLayout, bestStart, 0.0F);
                  this.textLayout.getSelectionPath(bestStart, end, highlight);
               } catch (Exception e) {
                  AppLog.error(e);
               }
            } else {
               if (item.layout == null) {
                  return;
               }
               recycleHighlights(true);
               try {
                  SelectionHighlight highlight = obtainHighlight(true);
                  highlight.setLayout((StaticLayout) item.layout, bestStart, 0.0F);
                  item.layout.getSelectionPath(bestStart, end, highlight);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            invalidate();
         }
         return;
      }
      if (!this.searchHighlights.isEmpty()) {
         recycleHighlights(true);
         invalidate();
      }
   }

   public void setPhotoVisible(boolean visible) {
      this.photoDrawable.setVisible(visible, false);
   }

   @Override
   public void setTranslationX(float translationX) {
      // Only the stored shift changes and the view is redrawn. The base setter is not called, so
      // the view itself does not move.
      if (translationX != getTranslationX()) {
         this.translationX = translationX;
         invalidate();
      }
   }

   @Override
   protected boolean verifyDrawable(Drawable drawable) {
      // Any Animatable is also accepted, so animated images drawn into this view can invalidate
      // it.
      return drawable == this.avatar || drawable == this.contactAvatar || drawable == this.photoDrawable || super.verifyDrawable(drawable) || drawable == this.statusDrawable
            || drawable == this.rippleDrawable || drawable instanceof Animatable;
   }

   /** The list position of this row's message, -1 when the list does not hold it. */
   private int positionInList() {
      ArrayList<MessageItem> messages = this.delegate == null ? null : this.delegate.getMessages();
      // indexOf uses equals, and -1 comes back when there is no delegate or list.
      return messages == null ? -1 : messages.indexOf(this.message);
   }

   /** Messages carry no edit mark in this schema, so none shows as edited. */
   private static boolean isEdited(MessageItem item) {
      return false;
   }

   /** Width over height of the message's preview picture, 1 when unknown. */
   private static double aspectRatioOf(MessageItem item) {
      int[] size = previewSize(item);
      return size[0] > 0 && size[1] > 0 ? (double) size[0] / size[1] : 1.0;
   }

   /** The pixel size of the message's preview picture as a size attribute, none when unknown. */
   private static ArrayList<Attribute> imageAttributes(MessageItem item) {
      ArrayList<Attribute> attributes = new ArrayList<>();
      int[] size = previewSize(item);
      if (size[0] > 0 && size[1] > 0) {
         attributes.add(new ImageSizeAttribute(size[0], size[1]));
      }
      return attributes;
   }

   private static int[] previewSize(MessageItem item) {
      byte[] preview = item == null ? null : item.getPreview();
      if (preview == null || preview.length == 0) {
         return new int[]{0, 0};
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      // inJustDecodeBounds reads only the image header. The sizes may come back non-positive,
      // which callers treat as unknown.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(preview, 0, preview.length, options);
      return new int[]{options.outWidth, options.outHeight};
   }

   /**
    * Where the picture loads from: the downloaded file, else the media's url, else the server's
    * copy of the media.
    */
   private static String imageSourceOf(MessageItem item) {
      String path = item.getFilePath();
      if (!Utils.isBlank(path) && new File(path).exists()) {
         return path;
      }
      TlObject media = item.message.media;
      if (media == null) {
         return null;
      }
      if (!Utils.isBlank(media.url)) {
         return media.url;
      }
      if (media instanceof MessageMedia) {
         // The server URL is built from the media id cast to int, with image/jpeg as the default
         // MIME type.
         return ChatManager.getInstance().buildMediaUrl((int) ((MessageMedia) media).id, media.mimeType == null ? "image/jpeg" : media.mimeType);
      }
      return null;
   }
}
