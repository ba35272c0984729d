/*
 * Holds the app's shared look: a table of theme colors keyed by small integers, fixed colors read
 * once from resources, and many static Paint, TextPaint and Drawable objects that views draw with.
 * When the class loads, field initializers build the paints and load icons through
 * AppShell.applicationContext, then the second static block sets text sizes and calls
 * initColorTable, which fills the table for the light or dark setting from AppPreferences and
 * colors the shared paints and icons from it. Callers read colors through colorOf and its aliases,
 * which accept either a table key or a fixed color, and call refresh after the light or dark
 * setting changes. The factory methods build circles, rounded rectangles, ripples, selectors,
 * underlines and the chat background; the chat background is cached until one of the reset methods
 * clears it. All of this state is static and shared, so a color set on one paint is seen by every
 * view that draws with that paint.
 */
package app.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.util.StateSet;

import androidx.core.content.ContextCompat;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.BubbleDrawable;
import com.cyvevo.ondjoss.components.BubbleIcon;

import java.lang.reflect.Method;

import static app.util.ColorUtils.getResolvedColor;
import static app.util.ColorUtils.withAlpha;
import static app.util.Utils.dpToPxRounded;
import static app.util.Utils.getRealScreenSize;
import static app.util.Utils.isBlank;

/**
 * Everything here is static, and the order of the static fields matters: Java runs field
 * initializers and static blocks from top to bottom, so the two static blocks see every paint and
 * drawable declared above them. Class loading touches AppShell.applicationContext and
 * AppPreferences through the initializers, so both must be ready before any code first refers to
 * this class.
 */
public final class ThemeColors {
    /**
     * These four fixed colors are resolved from app resources once, when the class loads.
     * initColorTable and the paint setup read them, and refresh does not reload them, so they do
     * not follow a light or dark switch.
     */
    public static final int accentColor
            = app.util.ColorUtils.getResolvedColor(com.cyvevo.ondjoss.R.color.colorAccent);
    public static final int confirmedColor
            = app.util.ColorUtils.getResolvedColor(com.cyvevo.ondjoss.R.color.confirmed_color);
    public static final int pendingColor
            = app.util.ColorUtils.getResolvedColor(com.cyvevo.ondjoss.R.color.pending_color);
    public static final int messageSeenColor
            = app.util.ColorUtils.getResolvedColor(com.cyvevo.ondjoss.R.color.message_seen_color);
    /**
     * The theme color table, mapping a key to an ARGB color. initColorTable clears and refills it.
     * SparseIntArray.get returns 0 for a key that was never put, so a key without a put in
     * initColorTable reads as 0, a fully transparent color, rather than failing.
     */
    private static final SparseIntArray themeColors = new SparseIntArray();
    // Keys into the theme color table, numbered from 1.
    private static int colorKeyCount = 1;
    /**
     * Each key takes the current count and then bumps it, so Header is 1, Online 2, Away 3, and so
     * on down to Focus at 39, which leaves colorKeyCount at 40. colorOf treats exactly the values
     * 1 to 39 as keys. A new key has to be declared in this run with colorKeyCount++ and given a
     * put in initColorTable; otherwise it reads as 0.
     */
    public static final int colorKeyHeader = colorKeyCount++;
    public static final int colorKeyOnline = colorKeyCount++;
    public static final int colorKeyAway = colorKeyCount++;
    public static final int colorKeyHeader2 = colorKeyCount++;
    public static final int colorKeySubtitle = colorKeyCount++;
    public static final int colorKeyTitle = colorKeyCount++;
    public static final int colorKeyHint = colorKeyCount++;
    public static final int colorKeyIcon = colorKeyCount++;
    public static final int colorKeyCaption = colorKeyCount++;
    public static final int colorKeyShadow = colorKeyCount++;
    public static final int colorKeyLink = colorKeyCount++;
    public static final int colorKeyOverlay = colorKeyCount++;
    public static final int colorKeyRipple = colorKeyCount++;
    public static final int colorKeyHighlight = colorKeyCount++;
    public static final int colorKeyDisabled = colorKeyCount++;
    public static final int colorKeyAccentText = colorKeyCount++;
    public static final int colorKeyBubbleIn = colorKeyCount++;
    public static final int colorKeyMuted = colorKeyCount++;
    public static final int colorKeyBubbleOut = colorKeyCount++;
    public static final int colorKeyMine = colorKeyCount++;
    public static final int colorKeyOverlayDark = colorKeyCount++;
    public static final int colorKeyChatBackground = colorKeyCount++;
    public static final int colorKeyBackgroundTint = colorKeyCount++;
    public static final int colorKeyStatusBar = colorKeyCount++;
    public static final int colorKeyFooter = colorKeyCount++;
    public static final int colorKeyNotice = colorKeyCount++;
    public static final int colorKeyTimestamp = colorKeyCount++;
    public static final int colorKeySeparator = colorKeyCount++;
    public static final int colorKeyPanel = colorKeyCount++;
    public static final int colorKeyInput = colorKeyCount++;
    public static final int colorKeyPlaceholder = colorKeyCount++;
    public static final int colorKeyAlert = colorKeyCount++;
    public static final int colorKeyBadge = colorKeyCount++;
    public static final int colorKeyShade = colorKeyCount++;
    public static final int colorKeyCard = colorKeyCount++;
    public static final int colorKeyListItem = colorKeyCount++;
    public static final int colorKeyDivider = colorKeyCount++;
    public static final int colorKeySelection = colorKeyCount++;
    public static final int colorKeyFocus = colorKeyCount++;
    /**
     * One paint shared by every mask drawable this class makes, both RoundedClipDrawable and the
     * anonymous masks in createRippleBackground. The ripple factories set it to opaque white
     * before they build a mask, and getMaskPaint hands it out to the masks at draw time.
     */
    private static final Paint rippleMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * mutate gives this instance its own state, so the tint applied to it later does not spread to
     * other drawables loaded from the same resource.
     */
    public static final Drawable starIcon = loadDrawable(com.cyvevo.ondjoss.R.drawable.ic_star_white_18dp).mutate();
    public static final Drawable dividerDrawable = loadDrawable(com.cyvevo.ondjoss.R.drawable.greydivider);
    public static final BubbleIcon defaultStyle = new BubbleIcon(false, false, false);
    public static final BubbleIcon italicStyle = new BubbleIcon(false, true, false);
    public static final BubbleIcon boldStyle = new BubbleIcon(true, false, false);
    public static final BubbleIcon boldItalicStyle = new BubbleIcon(true, true, false);
    public static final BubbleIcon outlinedStyle = new BubbleIcon(false, false, true);
    public static final BubbleIcon boldOutlinedStyle = new BubbleIcon(true, false, true);
    /**
     * A blank final, assigned in the second static block as the accent color at alpha 128.
     */
    public static final Drawable emptyBackground;
    public static final Drawable pinIcon = loadDrawable(com.cyvevo.ondjoss.R.drawable.list_pin);
    public static final Drawable muteIcon = loadDrawable(com.cyvevo.ondjoss.R.drawable.outline_notifications_off_black_18);
    public static final Drawable confirmIcon = loadDrawable(com.cyvevo.ondjoss.R.drawable.ic_confirm_16);
    public static final Drawable callIcon = loadDrawable(com.cyvevo.ondjoss.R.drawable.ic_call_blue_grey_700_18dp);
    public static final Drawable videoIcon = loadDrawable(com.cyvevo.ondjoss.R.drawable.ic_videocam_blue_grey_700_18dp);
    public static final Drawable callInTalkIcon = loadDrawable(com.cyvevo.ondjoss.R.drawable.baseline_phone_in_talk_white_18);
    /**
     * These three are assigned in the second static block from AvatarUtils, given their intrinsic
     * bounds there, and tinted with the hint color by applyPaintColors.
     */
    public static final Drawable leftBubbleDrawable;
    public static final Drawable rightBubbleDrawable;
    public static final Drawable tailDrawable;
    /**
     * Each paint below is built with an instance initializer that sets only its typeface or style.
     * initTextSizes gives it a size and applyPaintColors gives it a color; both are called from
     * the second static block, after all of these fields exist.
     */
    public static final TextPaint titleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint subtitleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getBoldTypeface());
    }};
    public static final TextPaint textFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final Paint secondaryFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final Paint whiteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final Paint blackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final TextPaint bodyTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint captionTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint outlineTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.STROKE);
        setStrokeWidth(1f);
    }};
    public static final Paint bubbleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final TextPaint boldTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getMediumTypeface());
    }};
    public static final TextPaint boldSmallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getMediumTypeface());
    }};
    public static final TextPaint smallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint microTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final Paint labelTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint accentTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getBoldTypeface());
    }};
    public static final TextPaint linkTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getBoldTypeface());
    }};
    public static final TextPaint cyanTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getBoldTypeface());
    }};
    public static final TextPaint timestampTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint noticeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint errorTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint pendingTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint confirmedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint brownTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getRegularTypeface());
    }};
    public static final TextPaint badgeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getRegularTypeface());
    }};
    public static final TextPaint orangeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getRegularTypeface());
    }};
    public static final TextPaint seenTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getRegularTypeface());
    }};
    public static final TextPaint purpleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getMediumTypeface());
    }};
    public static final TextPaint greenTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getRegularTypeface());
    }};
    public static final TextPaint inverseTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getMediumTypeface());
    }};
    public static final Paint redFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.FILL);
    }};
    public static final TextPaint whiteTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getMediumTypeface());
    }};
    public static final TextPaint mutedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getMediumTypeface());
    }};
    public static final TextPaint blackTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getMediumTypeface());
    }};
    /**
     * The size is set here and again in initTextSizes, to the same 12dp. It has to be set here
     * already because copiedTextPaint copies this paint on the next line, before initTextSizes
     * runs.
     */
    public static final TextPaint tinyTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {
        {
            setTypeface(Fonts.getMediumTypeface());
            setTextSize(Utils.dpToPxRounded(12));
        }
    };
    /**
     * This is a copy of tinyTextPaint as it stands at this point, so it starts with the medium
     * typeface and the 12dp size. It must stay below tinyTextPaint, or the copy would read a null
     * field. It is a separate object, and applyPaintColors gives it its own color.
     */
    public static final TextPaint copiedTextPaint = new TextPaint(tinyTextPaint);
    public static final TextPaint mediumSmallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {
        {
            setTypeface(app.util.Fonts.getBoldTypeface());
            setTextSize(app.util.Utils.dpToPxRounded(14));
        }
    };
    public static final TextPaint solidTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {
        {
            setStyle(Paint.Style.FILL);
        }
    };
    public static final TextPaint footerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(app.util.Fonts.getMediumTypeface());
    }};
    /**
     * This paint is created without anti-aliasing. Its color is set both in the static block and
     * again in applyPaintColors.
     */
    public static final Paint scrimPaint = new Paint();
    public static final TextPaint hintTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setTypeface(Fonts.getLightTypeface());
    }};
    public static final Paint thinStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setStyle(Paint.Style.STROKE);
        }
    };
    public static final Paint thickStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setStyle(Paint.Style.STROKE);
        }
    };
    /**
     * initTextSizes sizes these at 32, 28 and 24dp. They are also reached through emojiPaintLarge,
     * emojiPaintMedium and emojiPaintSmall, which hold the same objects.
     */
    public static final TextPaint largeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public static final TextPaint mediumTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public static final TextPaint headerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // Primary text.
    public static final int TEXT_PRIMARY = colorKeyTitle;
    /**
     * Every name in this group holds the same key, so a change to the colorKeyTitle put in
     * initColorTable changes all of them. The names differ only in spelling, and so do the aliases
     * in the groups below.
     */
    public static final int PRIMARY_TEXT = colorKeyTitle;
    public static final int TITLE_TEXT = colorKeyTitle;
    public static final int colorKeyText = colorKeyTitle;
    public static final int textColor = colorKeyTitle;
    public static final int textPrimary = colorKeyTitle;
    public static final int primaryText = colorKeyTitle;
    public static final int KEY_TEXT_PRIMARY = colorKeyTitle;
    public static final int KEY_PRIMARY_TEXT = colorKeyTitle;
    public static final int primaryTextKey = colorKeyTitle;
    public static final int titleColorKey = colorKeyTitle;
    public static final int KEY_SEARCH_TEXT = colorKeyTitle;
    public static final int TEXT_COLOR = colorKeyTitle;
    public static final int DARK_TITLE_COLOR = colorKeyTitle;
    public static final int TITLE_COLOR = colorKeyTitle;
    public static final int titleText = colorKeyTitle;
    public static final int ACTION_BAR_TEXT = colorKeyTitle;
    public static final int HEADER_TEXT = colorKeyTitle;
    public static final int KEY_HEADER_TEXT = colorKeyTitle;
    public static final int VALUE_TEXT = colorKeyTitle;
    public static final int TITLE = colorKeyTitle;
    public static final int listItemText = colorKeyTitle;
    public static final int KEY_TITLE = colorKeyTitle;
    public static final int TOOLBAR_TEXT = colorKeyTitle;
    public static final int keyPrimaryText = colorKeyTitle;
    public static final int textColorKey = colorKeyTitle;
    public static final int INPUT_TEXT = colorKeyTitle;
    public static final int TEXT = colorKeyTitle;
    public static final int actionBarForeground = colorKeyTitle;
    public static final int KEY_ITEM_TEXT = colorKeyTitle;
    public static final int KEY_TEXT = colorKeyTitle;
    public static final int MESSAGE_BAR_TEXT = colorKeyTitle;
    public static final int audioPanelText = colorKeyTitle;
    // Secondary text.
    public static final int TEXT_SECONDARY = colorKeyHint;
    public static final int SECONDARY_TEXT = colorKeyHint;
    public static final int SUBTITLE_TEXT = colorKeyHint;
    public static final int textSecondary = colorKeyHint;
    public static final int secondaryText = colorKeyHint;
    public static final int KEY_TEXT_SECONDARY = colorKeyHint;
    public static final int KEY_SECONDARY_TEXT = colorKeyHint;
    public static final int keySecondaryText = colorKeyHint;
    public static final int captionText = colorKeyHint;
    public static final int statusText = colorKeyHint;
    public static final int subtitleColorKey = colorKeyHint;
    public static final int KEY_EMPTY_TEXT = colorKeyHint;
    public static final int TOOLBAR_SUBTITLE = colorKeyHint;
    public static final int SUBTITLE_COLOR = colorKeyHint;
    public static final int subtitleText = colorKeyHint;
    public static final int LABEL_TEXT = colorKeyHint;
    public static final int textMuted = colorKeyHint;
    public static final int DETAIL = colorKeyHint;
    public static final int KEY_SUBTITLE = colorKeyHint;
    public static final int SUBTITLE = colorKeyHint;
    public static final int SUB_COLOR = colorKeyHint;
    public static final int KEY_FOOTER_TEXT = colorKeyHint;
    public static final int previewTextColorKey = colorKeyHint;
    public static final int avatarRingInactive = colorKeyHint;
    public static final int KEY_RING_HIDDEN = colorKeyHint;
    // Dimmer text and unselected tabs.
    public static final int TEXT_TERTIARY = colorKeyMuted;
    public static final int textTertiary = colorKeyMuted;
    public static final int TAB_NORMAL = colorKeyMuted;
    public static final int TAB_TEXT = colorKeyMuted;
    // Links.
    public static final int LINK = colorKeyPlaceholder;
    public static final int KEY_LINK = colorKeyPlaceholder;
    public static final int linkColor = colorKeyPlaceholder;
    // Accent: selected, active and highlighted items, accent buttons.
    public static final int accentText = colorKeyAccentText;
    public static final int ACCENT_TEXT = colorKeyAccentText;
    public static final int textAccent = colorKeyAccentText;
    public static final int DEFAULT_ACCENT = colorKeyAccentText;
    public static final int KEY_ACCENT = colorKeyAccentText;
    public static final int ACTIVE_COLOR = colorKeyAccentText;
    public static final int HEADER_SELECTED_TEXT = colorKeyAccentText;
    public static final int TAB_SELECTED = colorKeyAccentText;
    public static final int LIVE_COLOR = colorKeyAccentText;
    public static final int ONGOING_COLOR = colorKeyAccentText;
    public static final int keyHighlightText = colorKeyAccentText;
    public static final int avatarRingActive = colorKeyAccentText;
    public static final int KEY_RING_DEFAULT = colorKeyAccentText;
    public static final int SEND_ICON = colorKeyAccentText;
    public static final int KEY_SEARCH_HIGHLIGHT = colorKeyAccentText;
    public static final int searchHighlightKey = colorKeyAccentText;
    public static final int unreadPillColorKey = colorKeyAccentText;
    public static final int KEY_AUDIO_BANNER = colorKeyAccentText;
    public static final int colorPrimary = colorKeyAccentText;
    public static final int buttonText = colorKeyAccentText;
    public static final int buttonBackground = colorKeyAccentText;
    public static final int fabBackground = colorKeyAccentText;
    public static final int DARK_AUTHOR_COLOR = colorKeyAccentText;
    public static final int KEY_CANCEL_TEXT = colorKeyAccentText;
    public static final int KEY_SAVE_TEXT = colorKeyAccentText;
    // Icons on bars, rows and buttons.
    public static final int ICON = colorKeyIcon;
    public static final int icon = colorKeyIcon;
    public static final int ICON_COLOR = colorKeyIcon;
    public static final int ICON_TINT = colorKeyIcon;
    public static final int iconColor = colorKeyIcon;
    public static final int iconColorKey = colorKeyIcon;
    public static final int iconTint = colorKeyIcon;
    public static final int NAVIGATION_ICON = colorKeyIcon;
    public static final int ACTION_ICON = colorKeyIcon;
    public static final int KEY_ACTION_ICON = colorKeyIcon;
    public static final int ACTION_BAR_ICON = colorKeyIcon;
    public static final int actionBarIcon = colorKeyIcon;
    public static final int toolbarIcon = colorKeyIcon;
    public static final int TOOLBAR_ICON = colorKeyIcon;
    public static final int KEY_TOOLBAR_ICON = colorKeyIcon;
    public static final int KEY_ICON = colorKeyIcon;
    public static final int menuBarIcon = colorKeyIcon;
    public static final int DRAWER_ICON = colorKeyIcon;
    public static final int CLOSE_ICON = colorKeyIcon;
    public static final int closeIcon = colorKeyIcon;
    public static final int placeholderIcon = colorKeyIcon;
    public static final int MENU_ICON = colorKeyIcon;
    // App bar, status bar and bottom bar.
    public static final int APP_BAR = colorKeyHeader;
    public static final int appBarBackground = colorKeyHeader;
    public static final int actionBarBackground = colorKeyHeader;
    public static final int ACTION_BAR_BACKGROUND = colorKeyHeader;
    public static final int STATUS_BAR = colorKeyHeader;
    public static final int statusBar = colorKeyHeader;
    public static final int BOTTOM_BAR = colorKeyHeader;
    public static final int BOTTOM_BAR_BACKGROUND = colorKeyHeader;
    public static final int menuBarBackground = colorKeyHeader;
    public static final int barColorKey = colorKeyHeader;
    public static final int header = colorKeyHeader;
    public static final int headerDark = colorKeyHeader;
    // Cards, sheets, dialogs and panels.
    public static final int CARD = colorKeyHeader2;
    public static final int CARD_BACKGROUND = colorKeyHeader2;
    public static final int CARD_COLOR = colorKeyHeader2;
    public static final int cardBackground = colorKeyHeader2;
    public static final int SURFACE = colorKeyHeader2;
    public static final int PANEL = colorKeyHeader2;
    public static final int PANEL_BACKGROUND = colorKeyHeader2;
    public static final int sheetBackground = colorKeyHeader2;
    public static final int SHEET_BACKGROUND = colorKeyHeader2;
    public static final int dialogBackground = colorKeyHeader2;
    public static final int KEY_DIALOG_BACKGROUND = colorKeyHeader2;
    public static final int audioPanelBackground = colorKeyHeader2;
    // Screen and list backgrounds.
    public static final int WINDOW_BACKGROUND = colorKeySubtitle;
    public static final int LIST_BACKGROUND = colorKeySubtitle;
    public static final int listBackground = colorKeySubtitle;
    public static final int backgroundColor = colorKeySubtitle;
    public static final int backgroundColorKey = colorKeySubtitle;
    public static final int KEY_BACKGROUND = colorKeySubtitle;
    public static final int KEY_LOCK_BACKGROUND = colorKeySubtitle;
    // Thumbnails before their image loads.
    public static final int KEY_THUMBNAIL_BACKGROUND = colorKeyPanel;
    // Dividers and strokes.
    public static final int divider = colorKeyDivider;
    public static final int dividerColorKey = colorKeyDivider;
    public static final int STROKE = colorKeyDivider;
    public static final int COUNTER_STROKE = colorKeyDivider;
    public static final int avatarBorder = colorKeyDivider;
    // Ripples and list selectors.
    public static final int RIPPLE = colorKeyListItem;
    public static final int LIST_SELECTOR = colorKeyListItem;
    public static final int listSelector = colorKeyListItem;
    public static final int listSelectorKey = colorKeyListItem;
    // Shades over content.
    public static final int shadow = colorKeyShade;
    public static final int OVERLAY_BACKGROUND = colorKeyShade;
    // Warnings.
    public static final int warningText = colorKeyAlert;
    // Badges.
    public static final int BADGE_BACKGROUND = colorKeyBadge;
    // Fixed colors. getColor, resolve and the other readers below take these as well as keys.
    public static final int ACCENT_COLOR = accentColor;
    public static final int accent = accentColor;
    public static final int defaultColor = accentColor;
    public static final int defaultAvatarColor = accentColor;
    public static final int DEFAULT_AVATAR_COLOR = accentColor;
    public static final int AVATAR_PLACEHOLDER = accentColor;
    public static final int selfColor = accentColor;
    public static final int ownAvatarColor = accentColor;
    public static final int headerTextColor = accentColor;
    public static final int selectedCheckColor = accentColor;
    public static final int HIGHLIGHT = accentColor;
    public static final int HIGHLIGHT_COLOR = accentColor;
    public static final int COLOR_HIGHLIGHT = accentColor;
    public static final int REFRESH_INDICATOR = accentColor;
    public static final int BARS_COLOR = accentColor;
    /**
     * Like the other fixed colors, this is read from resources once when the class loads, so a
     * theme refresh leaves it unchanged.
     */
    public static final int primaryColor = getResolvedColor(R.color.colorPrimary);
    public static final int SUCCESS = confirmedColor;
    public static final int COLOR_SUCCESS = confirmedColor;
    public static final int successColor = confirmedColor;
    public static final int COLOR_POSITIVE = confirmedColor;
    public static final int incomingColor = confirmedColor;
    public static final int acceptColor = confirmedColor;
    public static final int badgeColor = confirmedColor;
    public static final int voiceActiveColor = confirmedColor;
    public static final int NORMAL = confirmedColor;
    /**
     * The negative and failure aliases below all take this one resolved color.
     */
    public static final int FAILURE = getResolvedColor(R.color.red_500);
    public static final int COLOR_FAILURE = FAILURE;
    public static final int COLOR_NEGATIVE = FAILURE;
    public static final int errorColor = FAILURE;
    public static final int redTextColor = FAILURE;
    public static final int outgoingColor = FAILURE;
    public static final int declineColor = FAILURE;
    public static final int declinePressedColor = getResolvedColor(R.color.red_700);
    public static final int mutedColor = getResolvedColor(R.color.red_400);
    public static final int highlightColor = getResolvedColor(R.color.deep_orange_400);
    public static final int HIGHLIGHTED = highlightColor;
    public static final int italicColor = getResolvedColor(R.color.blue_grey_500);
    public static final int defaultIconColor = getResolvedColor(R.color.blue_grey_400);
    public static final int DEFAULT_ICON_COLOR = defaultIconColor;
    public static final int barColor = getResolvedColor(R.color.grey_900);
    /**
     * These are plain ARGB literals. colorOf returns them unchanged because, as ints, they fall
     * outside 1 to 39: 0xffffffff is -1, and 0x33888888 is far above 39.
     */
    public static final int SURFACE_TINT = 0xffffffff;
    public static final int RIPPLE_COLOR = 0x33888888;
    /**
     * These hold drawable resource ids rather than colors.
     */
    public static final int hiddenStatusIcon = R.drawable.ic_lock_outline_black_24dp;
    public static final int selectableBackground = R.drawable.circle_touch_highlight_background;
    // Paints shared by the list rows, message views and sheets; initColorTable colors them.
    public static final TextPaint basePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These aliases hold the same object as bodyTextPaint, so setting a color or size through any
     * one of them changes them all.
     */
    public static final TextPaint textPaint = bodyTextPaint;
    public static final TextPaint defaultTextPaint = bodyTextPaint;
    public static final TextPaint messageTextPaint = bodyTextPaint;
    public static final TextPaint emojiPaintLarge = largeTextPaint;
    public static final TextPaint emojiPaintMedium = mediumTextPaint;
    public static final TextPaint emojiPaintSmall = headerTextPaint;
    public static final Paint DIVIDER_PAINT = dividerPaint;
    /**
     * newTextPaint builds each of these with a fixed dp size at class load. initTextSizes does not
     * touch them; applySharedPaintColors colors each of them, mostly from the title, hint and
     * accent-text keys.
     */
    public static final TextPaint measurePaint = newTextPaint(Fonts.getRegularTypeface(), 16);
    public static final TextPaint titlePaint = newTextPaint(Fonts.getMediumTypeface(), 16);
    public static final TextPaint dialogNamePaint = newTextPaint(Fonts.getMediumTypeface(), 16);
    public static final TextPaint namePaint = newTextPaint(Fonts.getMediumTypeface(), 14);
    public static final TextPaint actionTextPaint = newTextPaint(Fonts.getMediumTypeface(), 14);
    public static final TextPaint sectionTextPaint = newTextPaint(Fonts.getMediumTypeface(), 14);
    public static final TextPaint labelPaint = newTextPaint(Fonts.getMediumTypeface(), 13);
    public static final TextPaint subtitlePaint = newTextPaint(Fonts.getRegularTypeface(), 14);
    public static final TextPaint activeSubtitlePaint = newTextPaint(Fonts.getRegularTypeface(), 14);
    public static final TextPaint detailPaint = newTextPaint(Fonts.getRegularTypeface(), 14);
    public static final TextPaint highlightedDetailPaint = newTextPaint(Fonts.getRegularTypeface(), 14);
    public static final TextPaint timePaint = newTextPaint(Fonts.getRegularTypeface(), 12);
    public static final TextPaint mediaTimePaint = newTextPaint(Fonts.getRegularTypeface(), 12);
    public static final TextPaint audioTextPaint = newTextPaint(Fonts.getRegularTypeface(), 12);
    /**
     * These fill paints start with no color set, and applySharedPaintColors colors each one. The
     * five background paints from backgroundPaint to containerBackground all take the screen
     * color, colorKeySubtitle.
     */
    public static final Paint PRIMARY_COLOR = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint BACKGROUND = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint windowBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint containerBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint sectionBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint sectionBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint DIVIDER = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint actionButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint badgeBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint badgeCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A round-capped stroke paint. Its 2dp width is set in the first static block and its white
     * color in applySharedPaintColors.
     */
    public static final Paint badgeMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.STROKE);
        setStrokeCap(Paint.Cap.ROUND);
    }};
    public static final Paint ERROR_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A stroke paint whose 3dp width is set in the first static block. applySharedPaintColors
     * gives it voiceActiveColor.
     */
    public static final Paint speakingPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Paint.Style.STROKE);
    }};
    // Icons drawn straight onto a canvas; their bounds are their intrinsic size.
    public static final Drawable editedIcon = loadDrawable(R.drawable.ic_pencil).mutate();
    public static final Drawable highlightedIcon = loadDrawable(R.drawable.ic_lock_outline_black_24dp).mutate();
    public static final Drawable plainIcon = loadDrawable(R.drawable.ic_phone_android_18).mutate();
    public static final Drawable ICON_LIVE = loadDrawable(R.drawable.ic_mic_black_18dp).mutate();
    public static final Drawable ICON_VIEWERS = loadDrawable(R.drawable.ic_remove_red_eye_blue_grey_300_18dp).mutate();
    public static final Drawable ICON_EXTRA = loadDrawable(R.drawable.ic_headset_orange_18dp).mutate();
    public static final Drawable sectionShadowDrawable = loadDrawable(R.drawable.greydivider).mutate();
    /**
     * applySharedPaintColors gives this the placeholder key color at alpha 0x33.
     */
    public static final ColorDrawable selectedBackground = new ColorDrawable();
    // Message bubbles: plain, selected (activated) and search hit (highlighted).
    public static final BubbleDrawable inBubble = new BubbleDrawable(false);
    public static final BubbleDrawable outBubble = new BubbleDrawable(true);
    public static final BubbleDrawable activatedInBubble = new BubbleDrawable(false);
    public static final BubbleDrawable activatedOutBubble = new BubbleDrawable(true);
    public static final BubbleDrawable highlightedInBubble = new BubbleDrawable(false);
    public static final BubbleDrawable highlightedOutBubble = new BubbleDrawable(true);

    static {
        badgeMarkPaint.setStrokeWidth(Utils.dpToPxRounded(2));
        speakingPaint.setStrokeWidth(Utils.dpToPxRounded(3));
        for (Drawable icon : new Drawable[]{editedIcon, highlightedIcon, plainIcon, ICON_LIVE, ICON_VIEWERS, ICON_EXTRA}) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
    }
    /**
     * getChatBackground builds this lazily and keeps it. resetCachedBackground, reset, save and
     * resetBackgroundCache each set it back to null, so the next call rebuilds it.
     */
    private static Drawable cachedBackground;
    /**
     * This caches the reflected getStateDrawable method after the first successful lookup, so
     * getStateDrawableCompat does the lookup only once.
     */
    private static java.lang.reflect.Method stateDrawableMethod;

    static {
        // withAlpha keeps the accent's RGB and sets alpha to 128 of 255, about half opacity.
        int color = withAlpha(accentColor, 128);
        emptyBackground = new ColorDrawable(color);
        callIcon.setBounds(0, 0, callIcon.getIntrinsicWidth(), callIcon.getIntrinsicHeight());
        videoIcon.setBounds(0, 0, videoIcon.getIntrinsicWidth(), videoIcon.getIntrinsicHeight());
        // The bubble drawables come from AvatarUtils through the application context. Each one
        // gets its intrinsic bounds right away so it can be drawn straight onto a canvas.
        leftBubbleDrawable = AvatarUtils.getLeftBubbleDrawable(AppShell.applicationContext);
        leftBubbleDrawable.setBounds(0, 0, leftBubbleDrawable.getIntrinsicWidth(), leftBubbleDrawable.getIntrinsicHeight());
        rightBubbleDrawable = AvatarUtils.getRightBubbleDrawable(AppShell.applicationContext);
        rightBubbleDrawable.setBounds(0, 0, rightBubbleDrawable.getIntrinsicWidth(), rightBubbleDrawable.getIntrinsicHeight());
        tailDrawable = AvatarUtils.getTailDrawable(AppShell.applicationContext);
        tailDrawable.setBounds(0, 0, tailDrawable.getIntrinsicWidth(), tailDrawable.getIntrinsicHeight());
        scrimPaint.setColor(0x66ffff00);
        // Sizes are set first. initColorTable then colors the same paints and, in its last steps,
        // the shared row paints, icons and bubbles. All of these must already exist, which is why
        // this block sits below their declarations.
        initTextSizes();
        initColorTable();
    }

    // Calls the hidden setForceSoftware method through reflection.
    @SuppressLint("DiscouragedPrivateApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void enableSoftwareRendering(RippleDrawable rd) {
        if (rd == null) return;
        // Any failure, such as the method not existing on this platform, is swallowed, and the
        // drawable is left as it was.
        try {
            Method method = RippleDrawable.class.getDeclaredMethod("setForceSoftware", boolean.class);
            method.invoke(rd, true);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Recolors a selector or ripple in place. For a StateListDrawable, the numbers are indexes of
     * children in the order their states were added. For the lists that createRippleDrawable and
     * createRippleBackground build below API 21, 0 is pressed, 1 is selected and 2 is the
     * wildcard. So an active call tints pressed and selected, and an inactive call tints only the
     * resting state. A drawable of any other type is left untouched.
     */
    public static void tintStateDrawable(Drawable d, int color, boolean isActive) {
        if (d instanceof StateListDrawable) {
            try {
                Drawable dd;
                if (isActive) {
                    dd = getStateDrawableCompat(d, 0);
                    // A ShapeDrawable is recolored through its own paint. Any other child gets a
                    // MULTIPLY filter, which scales each of its channels by the color, so a white
                    // pixel comes out as the color and a black pixel stays black.
                    if (dd instanceof ShapeDrawable) {
                        ((ShapeDrawable) dd).getPaint().setColor(color);
                    } else {
                        dd.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                    }
                    dd = getStateDrawableCompat(d, 1);
                } else {
                    // Any exception in this branch, including one from a child that could not be
                    // fetched, is caught below. A child already tinted before the exception keeps
                    // its tint.
                    dd = getStateDrawableCompat(d, 2);
                }
                if (dd instanceof ShapeDrawable) {
                    ((ShapeDrawable) dd).getPaint().setColor(color);
                } else {
                    dd.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                }
            } catch (Throwable ignore) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && d instanceof RippleDrawable) {
            RippleDrawable rd = (RippleDrawable) d;
            if (isActive) {
                // In the active case the ripple's own color becomes color for every state. In the
                // inactive case, below, only the first layer is tinted, and only when the ripple
                // has a layer at all.
                rd.setColor(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{color}));
            } else if (rd.getNumberOfLayers() > 0) {
                Drawable dd = rd.getDrawable(0);
                if (dd instanceof ShapeDrawable) {
                    ((ShapeDrawable) dd).getPaint().setColor(color);
                } else {
                    dd.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                }
            }
        }
    }

    /**
     * Builds a fresh default background and stores it in the cache. Every fallback path of
     * getChatBackground ends here.
     */
    private static void loadDefaultBackground(Context context) {
        cachedBackground = createChatBackground(context);
    }

    /**
     * These package-private accessors give the mask drawables and the search-icon selector access
     * to private state without exposing it publicly.
     */
    static Paint getMaskPaint() {
        return rippleMaskPaint;
    }

    static Drawable getStateChildDrawable(Drawable d, int index) {
        return getStateDrawableCompat(d, index);
    }

    /**
     * Copies colors from the filled table, and from the light or dark flag, onto the shared paints
     * and icons. It reads themeColors, so it must run after the table is filled; initColorTable
     * calls it at that point.
     */
    private static void applyPaintColors() {
        boolean useLightTheme = AppPreferences.getInstance().isUseLightTheme();
        subtitleTextPaint.setColor(themeColors.get(colorKeyAccentText));
        textFillPaint.setColor(0x80000000);
        overlayPaint.setColor(withAlpha(getResolvedColor(useLightTheme ? R.color.blue_grey_700 : R.color.blue_grey_900), 0x99));
        // On the light theme the title paint is white; on the dark theme it takes the table's
        // title color.
        titleTextPaint.setColor(useLightTheme ? 0xffffffff : themeColors.get(colorKeyTitle));
        whiteFillPaint.setColor(0xffffffff);
        blackFillPaint.setColor(0xff000000);
        shadowPaint.setColor(withAlpha(0xff000000, 0xb4));
        dividerPaint.setColor(withAlpha(0xffcccccc, 180));
        bodyTextPaint.setColor(themeColors.get(colorKeyTitle));
        captionTextPaint.setColor(themeColors.get(colorKeyTitle));
        outlineTextPaint.setColor(themeColors.get(colorKeyCaption));
        bubbleFillPaint.setColor(themeColors.get(colorKeyCaption));
        boldTextPaint.setColor(themeColors.get(colorKeyTitle));
        boldSmallTextPaint.setColor(themeColors.get(colorKeyHint));
        smallTextPaint.setColor(themeColors.get(colorKeyAccentText));
        microTextPaint.setColor(themeColors.get(colorKeyBadge));
        labelTextPaint.setColor(themeColors.get(colorKeyCard));
        accentTextPaint.setColor(confirmedColor);
        linkTextPaint.setColor(themeColors.get(colorKeyAccentText));
        cyanTextPaint.setColor(getResolvedColor(R.color.cyan_400));
        timestampTextPaint.setColor(themeColors.get(colorKeyPlaceholder));
        noticeTextPaint.setColor(0xffc68642);
        pendingTextPaint.setColor(getResolvedColor(R.color.pending_color));
        confirmedTextPaint.setColor(getResolvedColor(R.color.confirmed_color));
        errorTextPaint.setColor(useLightTheme ? getResolvedColor(R.color.red_500) : getResolvedColor(R.color.red_300));
        brownTextPaint.setColor(useLightTheme ? getResolvedColor(R.color.brown_500) : getResolvedColor(R.color.brown_200));
        badgeTextPaint.setColor(confirmedColor);
        orangeTextPaint.setColor(getResolvedColor(R.color.deep_orange_200));
        seenTextPaint.setColor(messageSeenColor);
        purpleTextPaint.setColor(useLightTheme ? getResolvedColor(R.color.deep_purple_500) : getResolvedColor(R.color.deep_purple_300));
        greenTextPaint.setColor(getResolvedColor(R.color.light_green_500));
        inverseTextPaint.setColor(useLightTheme ? 0xff000000 : 0xdef1f1f2);
        redFillPaint.setColor(useLightTheme ? getResolvedColor(R.color.red_500) : getResolvedColor(R.color.red_300));
        whiteTextPaint.setColor(0xffffffff);
        mutedTextPaint.setColor(themeColors.get(colorKeyMuted));
        blackTextPaint.setColor(useLightTheme ? 0xff000000 : 0xffffffff);
        tinyTextPaint.setColor(themeColors.get(colorKeyMuted));
        copiedTextPaint.setColor(useLightTheme ? getResolvedColor(R.color.blue_grey_700) : themeColors.get(colorKeyMuted));
        mediumSmallTextPaint.setColor(useLightTheme ? 0x9a000000 : themeColors.get(colorKeyHint));
        solidTextPaint.setColor(useLightTheme ? 0xfff0f0f0 : 0xff080e12);
        footerTextPaint.setColor(useLightTheme ? 0xff757575 : themeColors.get(colorKeyHint));
        scrimPaint.setColor(0x66ffff00);
        thinStrokePaint.setColor(themeColors.get(colorKeyAccentText));
        thickStrokePaint.setColor(themeColors.get(colorKeyAccentText));
        hintTextPaint.setColor(themeColors.get(colorKeyAccentText));

        // SRC_IN keeps each drawable's alpha shape and replaces its color with the filter color.
        // mutate makes sure the tint stays on this instance only.
        dividerDrawable.mutate().setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
        // The pin icon takes whatever color tinyTextPaint was given above, so this line must stay
        // after tinyTextPaint.setColor.
        pinIcon.mutate().setColorFilter(tinyTextPaint.getColor(), PorterDuff.Mode.SRC_IN);
        muteIcon.mutate().setColorFilter(themeColors.get(colorKeyAccentText), PorterDuff.Mode.SRC_IN);
        confirmIcon.mutate().setColorFilter(confirmedColor, PorterDuff.Mode.SRC_IN);
        videoIcon.mutate().setColorFilter(themeColors.get(colorKeyIcon), PorterDuff.Mode.SRC_IN);
        callIcon.mutate().setColorFilter(themeColors.get(colorKeyIcon), PorterDuff.Mode.SRC_IN);
        leftBubbleDrawable.mutate().setColorFilter(themeColors.get(colorKeyHint), PorterDuff.Mode.SRC_IN);
        rightBubbleDrawable.mutate().setColorFilter(themeColors.get(colorKeyHint), PorterDuff.Mode.SRC_IN);
        tailDrawable.mutate().setColorFilter(themeColors.get(colorKeyHint), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Draws a filled oval in color. The paint belongs to this drawable alone, so a later change
     * made through getPaint affects only this instance.
     */
    public static Drawable createCircleDrawable(int size, int color) {
        Shape ovalShape = new OvalShape();
        ovalShape.resize(size, size);
        ShapeDrawable defaultDrawable = new ShapeDrawable(ovalShape);
        defaultDrawable.getPaint().setColor(color);
        return defaultDrawable;
    }

    /**
     * Builds a search icon that shows the activated art tinted with selectedColor while focused,
     * and the normal art tinted with color otherwise. With MULTIPLY, a white pixel in the art
     * becomes the tint color and a black pixel stays black.
     */
    public static Drawable createSearchIcon(Context context, int color, int selectedColor) {
        Resources resources = context.getResources();
        Drawable normalDrawable = resources.getDrawable(R.drawable.search_dark).mutate();
        normalDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        Drawable activatedDrawable = resources.getDrawable(R.drawable.search_dark_activated).mutate();
        activatedDrawable.setColorFilter(new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY));

        // Below API 21, this reads the child's color filter before the switch and sets it again
        // afterwards, so the tint given at creation is on the child once it is shown. On newer
        // platforms the plain selection is used.
        StateListDrawable stateListDrawable = new StateListDrawable() {
            @Override
            public boolean selectDrawable(int index) {
                if (Build.VERSION.SDK_INT < 21) {
                    Drawable d = getStateChildDrawable(this, index);
                    ColorFilter filter = null;
                    if (d instanceof BitmapDrawable) {
                        filter = ((BitmapDrawable) d).getPaint().getColorFilter();
                    } else if (d instanceof NinePatchDrawable) {
                        filter = ((NinePatchDrawable) d).getPaint().getColorFilter();
                    }
                    boolean r = super.selectDrawable(index);
                    if (filter != null) {
                        d.setColorFilter(filter);
                    }
                    return r;
                } else {
                    return super.selectDrawable(index);
                }
            }
        };

        // A StateListDrawable shows the first entry whose states all match. The two focused
        // entries therefore have to come before the wildcard, which matches every state and would
        // otherwise always win.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, activatedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, activatedDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable);
        return stateListDrawable;
    }

    /**
     * On API 21 and up, this returns a ripple with no content, clipped by a RoundedClipDrawable
     * whose top and bottom corner radii are in dp. Below API 21, it returns a state list that
     * shows color while pressed or selected and is transparent otherwise.
     */
    public static Drawable createRippleDrawable(int color, int topRadius, int bottomRadius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mask uses the shared mask paint, so the paint is set to opaque white before the
            // mask is made.
            rippleMaskPaint.setColor(0xffffffff);
            RoundedClipDrawable maskDrawable = new RoundedClipDrawable(topRadius, bottomRadius);
            return new RippleDrawable(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{color}), null, maskDrawable);
        } else {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
            stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(0x00000000));
            return stateListDrawable;
        }
    }

    /**
     * RoundRectShape takes eight radii, an x and a y for each corner, so repeating radius gives
     * four equal corners in pixels. The null inset arguments make the shape a filled rectangle
     * with no hole.
     */
    public static Drawable createRoundRectDrawable(int radius, int defaultColor) {
        ShapeDrawable defaultDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        defaultDrawable.getPaint().setColor(defaultColor);
        return defaultDrawable;
    }

    /**
     * Type 1 with circleRadius -1 gives a circle ripple of 20dp.
     */
    public static Drawable createCircleRipple(int rippleColor) {
        return createRippleBackground(rippleColor, 1, -1);
    }

    public static Drawable createTypedRipple(int rippleColor, int rippleType) {
        return createRippleBackground(rippleColor, rippleType, -1);
    }

    /**
     * rippleType picks the mask. On API 23 and up, types 1 and 5 get no mask, and their radius is
     * set below. Types 1, 3, 4, 5, 6 and 7 otherwise get a drawn mask. Type 2 gets a full
     * rectangle, so the ripple stays inside the view. Any other type gets no mask, so the ripple
     * is unbounded. circleRadius is used only for type 1 on API 23 and up, and only when it is
     * positive.
     */
    public static Drawable createRippleBackground(int rippleColor, int rippleType, int circleRadius) {
        if (Build.VERSION.SDK_INT >= 21) {
            Drawable maskDrawable = null;
            // The check runs in two steps: types 1 and 5 take the maskless path only on API 23 and
            // up, where setRadius is available, and fall through to a drawn mask on API 21 and 22.
            if (!((rippleType == 1 || rippleType == 5) && Build.VERSION.SDK_INT >= 23)) {
                if (rippleType == 1 || rippleType == 3 || rippleType == 4 || rippleType == 5 || rippleType == 6 || rippleType == 7) {
                    rippleMaskPaint.setColor(0xffffffff);
                    maskDrawable = new Drawable() {
                        RectF roundRect;

                        @Override
                        public void draw(Canvas canvas) {
                            Rect bounds = getBounds();
                            // Type 7 masks a rectangle with 6dp corners over the whole bounds. The
                            // RectF is created once, on the first draw, and then reused for each
                            // later draw.
                            if (rippleType == 7) {
                                if (roundRect == null) {
                                    roundRect = new RectF();
                                }
                                roundRect.set(bounds);
                                canvas.drawRoundRect(roundRect, Utils.dpToPxRounded(6), Utils.dpToPxRounded(6), getMaskPaint());
                            } else {
                                // The circle radius depends on the type. Types 1 and 6 use a fixed
                                // 20dp. Type 3 uses half the longer side, so bounds of 100 by 60
                                // give 50. Other types reach the corners: with bounds 0,0,100,60
                                // the center is 50,30, the squared distance is 2500 + 900 = 3400,
                                // and its square root, about 58.31, rounds up to 59.
                                int radius = (rippleType == 1 || rippleType == 6) ? Utils.dpToPxRounded(20) :
                                        (rippleType == 3 ? (Math.max(bounds.width(), bounds.height())) / 2 :
                                                (int) Math.ceil(Math.sqrt((bounds.left - bounds.centerX()) * (bounds.left - bounds.centerX()) + (bounds.top - bounds.centerY()) * (bounds.top - bounds.centerY())))
                                        );
                                canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, getMaskPaint());
                            }
                        }

                        @Override
                        public void setAlpha(int alpha) {

                        }

                        @Override
                        public void setColorFilter(ColorFilter colorFilter) {

                        }

                        @Override
                        public int getOpacity() {
                            // The mask's alpha and color filter calls do nothing. An opacity of 0
                            // is PixelFormat.UNKNOWN.
                            return 0;
                        }
                    };
                } else if (rippleType == 2) {
                    maskDrawable = new ColorDrawable(0xffffffff);
                }
            }
            // The ripple gets rippleColor for every state and has no content layer, so it shows
            // only while it is touched.
            RippleDrawable rippleDrawable = new RippleDrawable(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{rippleColor}), null, maskDrawable);
            if (Build.VERSION.SDK_INT >= 23) {
                if (rippleType == 1) {
                    // A positive circleRadius wins; otherwise the radius is 20dp. For type 5, -1
                    // is RippleDrawable.RADIUS_AUTO, which lets the platform size the ripple to
                    // the bounds.
                    rippleDrawable.setRadius(circleRadius > 0 ? circleRadius : Utils.dpToPxRounded(20));
                } else if (rippleType == 5) {
                    rippleDrawable.setRadius(-1);
                }
            }
            return rippleDrawable;
        } else {
            // This is the pre-ripple fallback used by all types alike: rippleColor while pressed
            // or selected, transparent otherwise.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(rippleColor));
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(rippleColor));
            stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(0x00000000));
            return stateListDrawable;
        }
    }

    /**
     * Both ShapeDrawables share one OvalShape. On API 21 and up, the fill is the ripple's content
     * and the white oval is its mask. Below API 21, pressed and selected show the mask oval
     * painted in rippleColor in place of the fill.
     */
    public static Drawable createDualCircleRipple(int size, int fillColor, int rippleColor) {
        Shape ovalShape = new OvalShape();
        ovalShape.resize(size, size);
        ShapeDrawable defaultDrawable = new ShapeDrawable(ovalShape);
        defaultDrawable.getPaint().setColor(fillColor);
        ShapeDrawable maskDrawable = new ShapeDrawable(ovalShape);
        if (Build.VERSION.SDK_INT >= 21) {
            maskDrawable.getPaint().setColor(0xffffffff);
            return new RippleDrawable(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{rippleColor}), defaultDrawable, maskDrawable);
        } else {
            maskDrawable.getPaint().setColor(rippleColor);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, maskDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, maskDrawable);
            stateListDrawable.addState(StateSet.WILD_CARD, defaultDrawable);
            return stateListDrawable;
        }
    }

    /**
     * This passes rippleColor as the mask color too, so below API 21 the pressed state shows a
     * rounded rectangle filled with rippleColor.
     */
    public static Drawable createUniformRoundRipple(int radius, int fillColor, int rippleColor) {
        return createRoundRectRipple(radius, fillColor, rippleColor, rippleColor);
    }

    /**
     * On API 21 and up the ripple is drawn in rippleColor, and the tintColor mask serves only as
     * the clip shape. Below API 21, tintColor is the color shown while pressed or selected, and
     * fillColor is shown otherwise.
     */
    public static Drawable createRoundRectRipple(int radius, int fillColor, int rippleColor, int tintColor) {
        ShapeDrawable defaultDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        defaultDrawable.getPaint().setColor(fillColor);
        ShapeDrawable maskDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        maskDrawable.getPaint().setColor(tintColor);
        if (Build.VERSION.SDK_INT >= 21) {
            return new RippleDrawable(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{rippleColor}), defaultDrawable, maskDrawable);
        } else {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, maskDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, maskDrawable);
            stateListDrawable.addState(StateSet.WILD_CARD, defaultDrawable);
            return stateListDrawable;
        }
    }

    /**
     * Returns an outline only: no fill color is set, and all four corners share radius.
     * strokeWidth is truncated to whole pixels, so 1.5f becomes 1.
     */
    public static GradientDrawable createStrokedRoundRect(int radius, int strokeColor, float strokeWidth) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadii(new float[]{
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius,
        });
        gradientDrawable.setStroke((int) strokeWidth, strokeColor);
        return gradientDrawable;
    }

    /**
     * Loads through the application context, so the result carries no tie to an activity and is
     * the same whichever screen asks for it.
     */
    public static Drawable loadDrawable(int drawableResId) {
        return ContextCompat.getDrawable(AppShell.applicationContext, drawableResId);
    }

    /**
     * Returns the cached background, or builds one from the stored type. Type 1 parses the stored
     * text with Color.parseColor, type 2 decodes the stored text as a file path, and any other
     * nonzero type resets the stored type to 0. Blank data also resets the type to 0 and then
     * falls to the default. A parse or decode failure falls back to the default without changing
     * the stored type, so the next rebuild tries again.
     */
    public static Drawable getChatBackground(Context context) {
        if (cachedBackground == null) {
            int chatBgType = AppPreferences.getInstance().getChatBgType();

            if (chatBgType != 0) {
                try {
                    String chatBgData = AppPreferences.getInstance().getChatBackground();
                    if (isBlank(chatBgData)) {
                        AppPreferences.getInstance().setChatBgType(0);
                        // The throw sends control to the catch below, which builds the default
                        // background. setChatBgType has already recorded type 0 by then.
                        throw new Exception("Switch to default");
                    }

                    Drawable result;
                    if (chatBgType == 1) {
                        int color = Color.parseColor(chatBgData);
                        result = new ColorDrawable(color);
                    } else if (chatBgType == 2) {
                        Bitmap bitmap = BitmapFactory.decodeFile(chatBgData);
                        if (bitmap == null) {
                            throw new Exception("Cannot decode background image");
                        }
                        result = new BitmapDrawable(context.getResources(), bitmap);
                    } else {
                        AppPreferences.getInstance().setChatBgType(0);
                        loadDefaultBackground(context);
                        return cachedBackground;
                    }
                    cachedBackground = result;
                } catch (Throwable t) {
                    t.printStackTrace();
                    loadDefaultBackground(context);
                }
            } else {
                loadDefaultBackground(context);
            }
        }
        return cachedBackground;
    }

    /**
     * A direct table lookup: a table key gives its color, and any other value gives 0. Unlike
     * colorOf, it does not pass fixed colors through.
     */
    public static int getThemeColor(int key) {
        return themeColors.get(key);
    }

    /**
     * Draws a solid chat color with a repeating pattern on top. The pattern is tinted with SRC_IN,
     * so only its shape is kept and it is painted in the background tint color. The result is
     * drawn once into a bitmap the size of the real screen. At 1080 by 2400, for example, an
     * ARGB_8888 bitmap takes 1080 × 2400 × 4 bytes, about 10.4 MB. The colors are fixed when it is
     * built, so after refresh the cached copy must be reset to pick up new ones.
     */
    public static Drawable createChatBackground(Context context) {
        Drawable colorDrawable = new ColorDrawable(themeColors.get(colorKeyChatBackground));
        BitmapDrawable patternDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_bg2));
        patternDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        patternDrawable.getPaint().setColorFilter(new PorterDuffColorFilter(themeColors.get(colorKeyBackgroundTint), PorterDuff.Mode.SRC_IN));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{colorDrawable, patternDrawable});
        layerDrawable.setBounds(0, 0, getRealScreenSize().x, getRealScreenSize().y);
        Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getBounds().width(), layerDrawable.getBounds().height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layerDrawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * backgroundKey must be a table key, because it is read with getThemeColor and its color is
     * fixed at creation. A nonzero key gives a ripple over that color with a rectangular mask, or
     * a pressed/selected selector below API 21. A key of 0 gives the bounded type 2 ripple with no
     * background.
     */
    public static Drawable createColorRipple(int color, int backgroundKey) {
        if (backgroundKey != 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                ColorDrawable maskDrawable = new ColorDrawable(0xffffffff);
                return new RippleDrawable(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{color}), new ColorDrawable(getThemeColor(backgroundKey)), maskDrawable);
            } else {
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
                stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(getThemeColor(backgroundKey)));
                return stateListDrawable;
            }
        } else {
            return createTypedRipple(color, 2);
        }
    }

    /**
     * When colored is true the ripple sits over the header color; otherwise it has no background
     * at all.
     */
    public static Drawable createListRipple(int color, boolean colored) {
        if (colored) {
            return createColorRipple(color, colorKeyHeader);
        } else {
            return createTypedRipple(color, 2);
        }
    }

    /**
     * Uses the list-item key's current color as the ripple color. A later refresh does not update
     * the drawable returned here.
     */
    public static Drawable createDefaultListRipple(boolean colored) {
        return createListRipple(getThemeColor(colorKeyListItem), colored);
    }

    // Before API 29 getStateDrawable is hidden and is reached through reflection.
    @SuppressLint("PrivateApi")
    private static Drawable getStateDrawableCompat(Drawable drawable, int state) {
        // From API 29 the public method is used. Before that, the hidden method is looked up once
        // and cached in stateDrawableMethod; if the lookup fails, the field stays null and the
        // lookup is tried again on the next call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && drawable instanceof StateListDrawable) {
            return ((StateListDrawable) drawable).getStateDrawable(state);
        }
        if (stateDrawableMethod == null) {
            try {
                stateDrawableMethod = StateListDrawable.class.getDeclaredMethod("getStateDrawable", int.class);
            } catch (Throwable ignore) {
            }
        }
        if (stateDrawableMethod == null) {
            return null;
        }
        try {
            // A drawable that is not a StateListDrawable, or an index out of range, ends in an
            // exception here and gives null, so callers must allow for a null result.
            return (Drawable) stateDrawableMethod.invoke(drawable, state);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the table for the current light or dark setting and then recolors every shared paint.
     * Some puts read keys that were put earlier in this method, so the order of the puts must be
     * kept: after clear, an earlier key that has not yet been put would read as 0.
     */
    public static void initColorTable() {
        themeColors.clear();
        boolean useLightTheme = AppPreferences.getInstance().isUseLightTheme();
        themeColors.put(colorKeyHeader, useLightTheme ? 0xffffffff : 0xff101d24);
        themeColors.put(colorKeyOnline, useLightTheme ? 0xfff74b65 : 0xff00ff00);
        themeColors.put(colorKeyAway, useLightTheme ? 0xffac3446 : 0xffffff00);
        themeColors.put(colorKeyHeader2, useLightTheme ? 0xffffffff : 0xff222d36);
        // On the light theme the screen color depends on the API level: API 23 and up uses one
        // gray, and older levels use a darker one.
        themeColors.put(colorKeySubtitle, useLightTheme ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 0xfff4f4f4 : 0xffbdbdbd) : 0xff1f2a33);
        themeColors.put(colorKeyTitle, useLightTheme ? 0xff263238 : 0xffd4d6d8);
        themeColors.put(colorKeyHint, useLightTheme ? 0xff90a4ae : 0xff979d9f);
        themeColors.put(colorKeyIcon, useLightTheme ? 0xff455a64 : 0xffbdc1c6);
        themeColors.put(colorKeyCaption, useLightTheme ? 0xdebdbdbd : 0xff2b363d);
        themeColors.put(colorKeyShadow, useLightTheme ? 0xff000000 : 0xff9fa3a7);
        // On the dark theme, Link copies Header2, and Highlight on the next lines copies Away or
        // Link. So Header2, Away and Link must be put before these reads.
        themeColors.put(colorKeyLink, useLightTheme ? accentColor : themeColors.get(colorKeyHeader2));
        themeColors.put(colorKeyOverlay, useLightTheme ? 0xffffffff : 0xffd4d6d8);
        // White with alpha 0x80, that is 128 of 255 or about half, on the light theme, and 0x3c,
        // 60 of 255 or about a quarter, on the dark theme.
        themeColors.put(colorKeyRipple, withAlpha(0xffffffff, useLightTheme ? 0x80 : 0x3c));
        themeColors.put(colorKeyHighlight, useLightTheme ? themeColors.get(colorKeyAway) : themeColors.get(colorKeyLink));
        // Disabled, Muted and OverlayDark all copy Hint on the dark theme, and Input copies Muted
        // on the light theme. Each of these has to stay after the key it reads.
        themeColors.put(colorKeyDisabled, !useLightTheme ? themeColors.get(colorKeyHint) : 0xff455a64);
        themeColors.put(colorKeyAccentText, useLightTheme ? accentColor : 0xffe57373);
        themeColors.put(colorKeyBubbleIn, useLightTheme ? accentColor : 0xffef9a9a);
        themeColors.put(colorKeyMuted, useLightTheme ? 0xff616161 : themeColors.get(colorKeyHint));
        themeColors.put(colorKeyBubbleOut, useLightTheme ? confirmedColor : messageSeenColor);
        themeColors.put(colorKeyMine, pendingColor);
        themeColors.put(colorKeyOverlayDark, useLightTheme ? 0x8a000000 : themeColors.get(colorKeyHint));
        themeColors.put(colorKeyChatBackground, useLightTheme ? 0xffefebe6 : 0xff0b1b24);
        themeColors.put(colorKeyBackgroundTint, useLightTheme ? 0xffdedbd6 : 0xff1d2c33);
        themeColors.put(colorKeyNotice, useLightTheme ? 0xffe7f4fd : 0xff234871);
        themeColors.put(colorKeyStatusBar, useLightTheme ? 0xfffde4fd : 0xff234871);
        themeColors.put(colorKeyTimestamp, useLightTheme ? 0xffffffff : 0xff222e35);
        themeColors.put(colorKeyFooter, useLightTheme ? 0xfffffafa : 0xff1d2c33);
        themeColors.put(colorKeySeparator, useLightTheme ? 0xff757575 : 0xff1d2c33);
        themeColors.put(colorKeyPanel, useLightTheme ? 0xffededed : 0xff1c262d);
        themeColors.put(colorKeyInput, useLightTheme ? themeColors.get(colorKeyMuted) : 0x99ffffff);
        themeColors.put(colorKeyPlaceholder, useLightTheme ? 0xff2196f3 : 0xff64b5f6);
        themeColors.put(colorKeyAlert, 0xffc68642);
        themeColors.put(colorKeyShade, useLightTheme ? 0xaaffffff : 0xaa000000);
        themeColors.put(colorKeyBadge, useLightTheme ? 0xff673ab7 : 0xffb39ddb);
        themeColors.put(colorKeyCard, useLightTheme ? 0x80d1c4e9 : 0x80212121);
        themeColors.put(colorKeyListItem, useLightTheme ? 0x0f000000 : 0x0dffffff);
        themeColors.put(colorKeyFocus, !useLightTheme ? 0x80212121 : 0xffffffff);
        themeColors.put(colorKeyDivider, useLightTheme ? 0xffc9cdd1 : 0x80212121);
        themeColors.put(colorKeySelection, useLightTheme ? 0xff52a3db : 0x80212121);
        // The paint steps run last because they read the finished table. applySharedPaintColors
        // runs after applyPaintColors.
        applyPaintColors();
        applySharedPaintColors();
    }

    /**
     * Colors the row, message and sheet paints and icons from the table; the last step of
     * initColorTable.
     */
    private static void applySharedPaintColors() {
        // The four most used table colors are read once here, then handed out in groups to the
        // paints that share them.
        int title = themeColors.get(colorKeyTitle);
        int hint = themeColors.get(colorKeyHint);
        int accentText = themeColors.get(colorKeyAccentText);
        int screen = themeColors.get(colorKeySubtitle);
        for (Paint p : new Paint[]{basePaint, measurePaint, titlePaint, dialogNamePaint, actionTextPaint, PRIMARY_COLOR}) {
            p.setColor(title);
        }
        for (Paint p : new Paint[]{subtitlePaint, detailPaint, timePaint, audioTextPaint}) {
            p.setColor(hint);
        }
        for (Paint p : new Paint[]{namePaint, sectionTextPaint, activeSubtitlePaint}) {
            p.setColor(accentText);
        }
        for (Paint p : new Paint[]{backgroundPaint, background, BACKGROUND, windowBackground, containerBackground}) {
            p.setColor(screen);
        }
        highlightedDetailPaint.setColor(highlightColor);
        labelPaint.setColor(0xffffffff);
        mediaTimePaint.setColor(0xffffffff);
        badgeMarkPaint.setColor(0xffffffff);
        paint.setColor(accentColor);
        sectionBackground.setColor(themeColors.get(colorKeyPanel));
        sectionBackgroundPaint.setColor(themeColors.get(colorKeyPanel));
        DIVIDER.setColor(themeColors.get(colorKeyDivider));
        stripPaint.setColor(themeColors.get(colorKeyNotice));
        pillPaint.setColor(0x66000000);
        actionButtonPaint.setColor(0x66000000);
        highlightPaint.setColor(withAlpha(accentColor, 0x40));
        badgeBackgroundPaint.setColor(accentColor);
        badgeCirclePaint.setColor(confirmedColor);
        ERROR_PAINT.setColor(FAILURE);
        speakingPaint.setColor(voiceActiveColor);
        selectedBackground.setColor(withAlpha(themeColors.get(colorKeyPlaceholder), 0x33));
        editedIcon.setColorFilter(hint, PorterDuff.Mode.SRC_IN);
        highlightedIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        plainIcon.setColorFilter(hint, PorterDuff.Mode.SRC_IN);
        ICON_LIVE.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ICON_VIEWERS.setColorFilter(hint, PorterDuff.Mode.SRC_IN);
        ICON_EXTRA.setColorFilter(hint, PorterDuff.Mode.SRC_IN);
        // Incoming bubbles take the card color and outgoing bubbles take the notice color.
        // Activated bubbles are those colors passed through scaleBrightness with 0.9. Highlighted
        // bubbles mix 25% of the accent into the color: each channel becomes 0.75 of the bubble
        // value plus 0.25 of the accent value, so a red channel of 0x22 (34) with an accent red of
        // 200 would give 75.5.
        int in = themeColors.get(colorKeyHeader2);
        int out = themeColors.get(colorKeyNotice);
        inBubble.setColor(in);
        outBubble.setColor(out);
        activatedInBubble.setColor(ColorUtils.scaleBrightness(in, 0.9));
        activatedOutBubble.setColor(ColorUtils.scaleBrightness(out, 0.9));
        highlightedInBubble.setColor(androidx.core.graphics.ColorUtils.blendARGB(in, accentColor, 0.25f));
        highlightedOutBubble.setColor(androidx.core.graphics.ColorUtils.blendARGB(out, accentColor, 0.25f));
    }

    /**
     * Builds an anti-aliased paint with the given typeface and a size converted from dp to whole
     * pixels.
     */
    private static TextPaint newTextPaint(Typeface typeface, int sizeDp) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface);
        p.setTextSize(Utils.dpToPxRounded(sizeDp));
        return p;
    }

    /**
     * All sizes are in dp and converted to rounded pixels. The static block runs this once;
     * refresh does not call it again, so sizes stay as set here unless this is called again.
     */
    static void initTextSizes() {
        titleTextPaint.setTextSize(Utils.dpToPxRounded(12));
        subtitleTextPaint.setTextSize(Utils.dpToPxRounded(12));
        bodyTextPaint.setTextSize(Utils.dpToPxRounded(17));
        captionTextPaint.setTextSize(Utils.dpToPxRounded(14));
        smallTextPaint.setTextSize(Utils.dpToPxRounded(12));
        microTextPaint.setTextSize(Utils.dpToPxRounded(12));
        labelTextPaint.setTextSize(Utils.dpToPxRounded(14));
        accentTextPaint.setTextSize(Utils.dpToPxRounded(15));
        linkTextPaint.setTextSize(Utils.dpToPxRounded(15));
        cyanTextPaint.setTextSize(Utils.dpToPxRounded(15));
        timestampTextPaint.setTextSize(Utils.dpToPxRounded(15));
        noticeTextPaint.setTextSize(Utils.dpToPxRounded(15));
        errorTextPaint.setTextSize(Utils.dpToPxRounded(15));
        pendingTextPaint.setTextSize(Utils.dpToPxRounded(15));
        confirmedTextPaint.setTextSize(Utils.dpToPxRounded(15));
        brownTextPaint.setTextSize(Utils.dpToPxRounded(15));
        badgeTextPaint.setTextSize(Utils.dpToPxRounded(15));
        orangeTextPaint.setTextSize(Utils.dpToPxRounded(15));
        seenTextPaint.setTextSize(Utils.dpToPxRounded(15));
        purpleTextPaint.setTextSize(Utils.dpToPxRounded(15));
        greenTextPaint.setTextSize(Utils.dpToPxRounded(15));
        whiteTextPaint.setTextSize(Utils.dpToPxRounded(12));
        mutedTextPaint.setTextSize(Utils.dpToPxRounded(15));
        blackTextPaint.setTextSize(app.util.Utils.dpToPxRounded(15));
        tinyTextPaint.setTextSize(Utils.dpToPxRounded(12));
        mediumSmallTextPaint.setTextSize(Utils.dpToPxRounded(14));
        footerTextPaint.setTextSize(app.util.Utils.dpToPxRounded(14));
        boldTextPaint.setTextSize(app.util.Utils.dpToPxRounded(16));
        boldSmallTextPaint.setTextSize(Utils.dpToPxRounded(14));
        hintTextPaint.setTextSize(app.util.Utils.dpToPxRounded(13));
        thinStrokePaint.setStrokeWidth(Utils.dpToPxRounded(1));
        thickStrokePaint.setStrokeWidth(Utils.dpToPxRounded(2));
        largeTextPaint.setTextSize(Utils.dpToPxRounded(32));
        mediumTextPaint.setTextSize(Utils.dpToPxRounded(28));
        headerTextPaint.setTextSize(Utils.dpToPxRounded(24));
    }

    /**
     * Only clears the cache. The next getChatBackground call rebuilds the background from the
     * stored settings and the current table.
     */
    public static void resetCachedBackground() {
        cachedBackground = null;
    }

    /**
     * Only acts on ripples whose mask is a RoundedClipDrawable, meaning those made by
     * createRippleDrawable. It swaps in a new mask with the given dp radii. Other drawables, and
     * any drawable below API 21, are left unchanged.
     */
    public static void setRippleMask(Drawable ripple, int topRadius, int bottomRadius) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (ripple instanceof  RippleDrawable) {
            RippleDrawable rd = (RippleDrawable) ripple;
            int count = rd.getNumberOfLayers();
            for (int a = 0; a < count; a++) {
                Drawable child = rd.getDrawable(a);
                if (child instanceof RoundedClipDrawable) {
                    // A RippleDrawable built with a mask gives that layer the id
                    // android.R.id.mask, so replacing it by id swaps the clip shape.
                    rd.setDrawableByLayerId(android.R.id.mask, new RoundedClipDrawable(topRadius, bottomRadius));
                    break;
                }
            }
        }
    }

    /**
     * The mask behind createRippleDrawable: a rectangle with rounded top corners and rounded
     * bottom corners, each pair with its own radius in dp, painted with the shared mask paint. The
     * path, rectangle and radii array are reused on every draw, so drawing allocates nothing.
     */
    public static class RoundedClipDrawable extends Drawable {

        private int topRadius;
        private int bottomRadius;

        private final Path clipPath = new Path();
        private final RectF clipBounds = new RectF();
        private final float[] cornerRadii = new float[8];

        public RoundedClipDrawable(int topRadius, int bottomRadius) {
            super();
            this.topRadius = topRadius;
            this.bottomRadius = bottomRadius;
        }

        @Override
        public void draw(Canvas canvas) {
            // Path.addRoundRect reads the radii as x,y pairs for the top-left, top-right,
            // bottom-right and bottom-left corners. Indexes 0 to 3 are therefore the two top
            // corners and 4 to 7 the two bottom corners. A top of 8 with a bottom of 0 gives
            // rounded top corners over a square bottom. The dp values are converted on each draw.
            cornerRadii[3] = cornerRadii[2] = cornerRadii[1] = cornerRadii[0] = dpToPxRounded(topRadius);
            cornerRadii[7] = cornerRadii[6] = cornerRadii[5] = cornerRadii[4] = dpToPxRounded(bottomRadius);
            clipBounds.set(getBounds());
            clipPath.reset();
            clipPath.addRoundRect(clipBounds, cornerRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, getMaskPaint());
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }

    public static final int ACCENT = colorKeyAccentText;
    public static final int HEADER_BACKGROUND = colorKeyHeader;

    /**
     * getColor, resolve, resolveColor, get and color all forward to colorOf, so each accepts
     * either a key or a fixed color.
     */
    public static int getColor(int key) {
        return colorOf(key);
    }

    public static int resolve(int key) {
        return colorOf(key);
    }

    public static int resolveColor(int key) {
        return colorOf(key);
    }

    public static int get(int key) {
        return colorOf(key);
    }

    public static int color(int key) {
        return colorOf(key);
    }

    /**
     * A key of the color table gives its current color; any other value is already a color (the
     * fixed colors above), so callers may pass either.
     */
    public static int colorOf(int keyOrColor) {
        // Example: colorOf(6), where 6 is colorKeyTitle, returns the table's title color.
        // colorOf(0xff2196f3) returns its argument, because an opaque color is a negative int.
        // Values 0 and 40 and up are also returned unchanged.
        return keyOrColor > 0 && keyOrColor < colorKeyCount ? themeColors.get(keyOrColor) : keyOrColor;
    }

    /** The color a shared paint holds. */
    public static int getColor(Paint paint) {
        // These three read the color the paint holds now, so after refresh they give the new
        // theme's color.
        return paint.getColor();
    }

    public static int resolveColor(Paint paint) {
        return paint.getColor();
    }

    public static int getThemeColor(Paint paint) {
        return paint.getColor();
    }

    /** Rebuilds the table and the shared paints for the current light or dark setting. */
    public static void refresh() {
        // Drawables already built by the create methods, and the cached chat background, keep the
        // colors they were given when they were made.
        initColorTable();
    }

    /** Drops the chat background built with the previous colors. */
    public static void save() {
        // resetBackgroundCache and reset do the same thing, so any of the three can be used.
        resetCachedBackground();
    }

    public static void resetBackgroundCache() {
        resetCachedBackground();
    }

    public static Drawable getBackgroundDrawable(Context context) {
        return getChatBackground(context);
    }

    /**
     * Loads through the application context, like loadDrawable.
     */
    public static Drawable getDrawable(int drawableResId) {
        return loadDrawable(drawableResId);
    }

    // Filled circles; size is in pixels.
    public static Drawable createCircle(int size, int color) {
        // createCircle, createCircleBackground, circle, tintedCircle, placeholder,
        // placeholderDrawable and createPlaceholder all forward to createCircleDrawable, which
        // gives a plain filled oval with no touch feedback.
        return createCircleDrawable(size, color);
    }

    public static Drawable createCircleBackground(int size, int color) {
        return createCircleDrawable(size, color);
    }

    public static Drawable circle(int size, int color) {
        return createCircleDrawable(size, color);
    }

    public static Drawable tintedCircle(int size, int color) {
        return createCircleDrawable(size, color);
    }

    public static Drawable placeholder(int size, int color) {
        return createCircleDrawable(size, color);
    }

    public static Drawable placeholderDrawable(int size, int color) {
        return createCircleDrawable(size, color);
    }

    public static Drawable createPlaceholder(int size, int color) {
        return createCircleDrawable(size, color);
    }

    // Filled rectangles with rounded corners; radius is in pixels.
    public static Drawable roundRect(int radius, int color) {
        // Each of these seven forwards to createRoundRectDrawable, so the same radius applies to
        // all four corners.
        return createRoundRectDrawable(radius, color);
    }

    public static Drawable createRoundRect(int radius, int color) {
        return createRoundRectDrawable(radius, color);
    }

    public static Drawable createRoundedRect(int radius, int color) {
        return createRoundRectDrawable(radius, color);
    }

    public static Drawable createRoundedDrawable(int radius, int color) {
        return createRoundRectDrawable(radius, color);
    }

    public static Drawable roundedDrawable(int radius, int color) {
        return createRoundRectDrawable(radius, color);
    }

    public static Drawable roundedBackground(int radius, int color) {
        return createRoundRectDrawable(radius, color);
    }

    public static Drawable createRoundedBackground(int radius, int color) {
        return createRoundRectDrawable(radius, color);
    }

    // Rounded rectangles that show rippleColor when touched.
    public static Drawable roundedBackground(float radius, int fillColor, int rippleColor) {
        // The float radius is truncated, so 7.9f becomes 7 pixels. Every overload in this group
        // sends rippleColor as both the ripple color and the mask color.
        return createUniformRoundRipple((int) radius, fillColor, rippleColor);
    }

    public static Drawable createRoundedBackground(int radius, int fillColor, int rippleColor) {
        return createUniformRoundRipple(radius, fillColor, rippleColor);
    }

    public static Drawable createRoundedSelector(int radius, int fillColor, int rippleColor) {
        return createUniformRoundRipple(radius, fillColor, rippleColor);
    }

    public static Drawable pressableRoundRect(int radius, int fillColor, int rippleColor) {
        return createUniformRoundRipple(radius, fillColor, rippleColor);
    }

    // Circles that show rippleColor when touched; size is in pixels.
    public static Drawable createCircleSelectorDrawable(int size, int fillColor, int rippleColor) {
        // Each of these forwards to createDualCircleRipple: a filled circle of the given pixel
        // size, whose ripple stays inside the oval.
        return createDualCircleRipple(size, fillColor, rippleColor);
    }

    public static Drawable createCircleSelector(int size, int fillColor, int rippleColor) {
        return createDualCircleRipple(size, fillColor, rippleColor);
    }

    public static Drawable createRipple(int size, int fillColor, int rippleColor) {
        return createDualCircleRipple(size, fillColor, rippleColor);
    }

    public static Drawable rippleBackground(int size, int fillColor, int rippleColor) {
        return createDualCircleRipple(size, fillColor, rippleColor);
    }

    public static Drawable createCircleDrawable(int size, int fillColor, int rippleColor) {
        return createDualCircleRipple(size, fillColor, rippleColor);
    }

    // Outlined rounded rectangles.
    public static GradientDrawable createBorderDrawable(int radius, int strokeColor, int strokeWidth) {
        // These four forward to createStrokedRoundRect; the int stroke width passes through
        // without rounding.
        return createStrokedRoundRect(radius, strokeColor, strokeWidth);
    }

    public static GradientDrawable strokeRoundRect(int radius, int strokeColor, int strokeWidth) {
        return createStrokedRoundRect(radius, strokeColor, strokeWidth);
    }

    public static GradientDrawable createStrokeDrawable(int radius, int strokeColor, int strokeWidth) {
        return createStrokedRoundRect(radius, strokeColor, strokeWidth);
    }

    public static GradientDrawable createStrokeRoundRect(int radius, int strokeColor, int strokeWidth) {
        return createStrokedRoundRect(radius, strokeColor, strokeWidth);
    }

    // Ripples bounded by the view; a RippleDrawable on API 21 and up.
    public static Drawable createSelector(int rippleColor) {
        // Type 2 uses an opaque white rectangle as the mask, so the ripple stays inside the view's
        // bounds. It has no background, so it shows nothing until touched.
        return createTypedRipple(rippleColor, 2);
    }

    public static Drawable selectorBackground(int rippleColor) {
        return createTypedRipple(rippleColor, 2);
    }

    public static void applyRippleStyle(RippleDrawable rd) {
        // Forwards to enableSoftwareRendering, which does nothing for null.
        enableSoftwareRendering(rd);
    }

    public static void setSelectorColor(Drawable d, int color, boolean isActive) {
        // Both setSelectorColor and setRippleColor forward to tintStateDrawable and follow its
        // index rules for active and inactive tinting.
        tintStateDrawable(d, color, isActive);
    }

    public static void setRippleColor(Drawable d, int color, boolean isActive) {
        tintStateDrawable(d, color, isActive);
    }

    /** A text field's underline: 1dp of color, or 2dp of focusedColor while it has focus. */
    public static Drawable createEditTextBackground(Context context, int color, int focusedColor) {
        // The focused entry is added first, because a StateListDrawable picks the first match and
        // the wildcard matches every state.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, createUnderline(focusedColor, 2));
        stateListDrawable.addState(StateSet.WILD_CARD, createUnderline(color, 1));
        return stateListDrawable;
    }

    /**
     * Draws a full-width bar of color along the bottom edge, heightDp tall. setLayerGravity and
     * setLayerHeight exist only from API 23. Older levels use a ShapeDrawable, whose custom shape
     * is resized to the drawable's bounds and draws the bar from its height minus the bar height
     * down to its bottom. For example, 2dp at density 3 gives a 6px bar.
     */
    private static Drawable createUnderline(int color, int heightDp) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final int height = Utils.dpToPxRounded(heightDp);
            ShapeDrawable underline = new ShapeDrawable(new Shape() {
                @Override
                public void draw(Canvas canvas, Paint paint) {
                    canvas.drawRect(0, getHeight() - height, getWidth(), getHeight(), paint);
                }
            });
            underline.getPaint().setColor(color);
            return underline;
        }
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{new ColorDrawable(color)});
        layerDrawable.setLayerGravity(0, android.view.Gravity.BOTTOM | android.view.Gravity.FILL_HORIZONTAL);
        layerDrawable.setLayerHeight(0, Utils.dpToPxRounded(heightDp));
        return layerDrawable;
    }

    /** A left-to-right gradient from startColor to endColor; radius is in pixels. */
    public static GradientDrawable createGradient(int radius, int startColor, int endColor) {
        // setCornerRadius rounds all four corners by the same pixel radius. A radius of 0 gives
        // square corners.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
        gradientDrawable.setCornerRadius(radius);
        return gradientDrawable;
    }

    /** Drops the cached chat background so the next call builds it for the new screen size. */
    public static void reset() {
        // This clears the same cache field as resetCachedBackground.
        cachedBackground = null;
    }

    /**
     * Both are table keys, so colorOf resolves them to their current colors.
     */
    public static final int ACTION_MODE_ICON = colorKeyIcon;
    public static final int BANNER_BACKGROUND = colorKeyPanel;
}
