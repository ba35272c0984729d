/*
 * Wraps one chat Message as a list item: the constructor builds an item for the reply, sorts the
 * message into an integer type (plus a sticker, GIF or emoji state) from its service action or
 * media class, and then builds a localized display string. For plain text messages it can also lay
 * the text out with a StaticLayout sized to the current screen width, font size and density. The
 * result goes into a static cache keyed by message id, so later items for the same message reuse
 * it while those metrics hold. Most other members read or toggle bits of message.flags, check
 * sendState, find the media file on disk, or match a search query to fill searchTerms and a
 * snippet. Order matters in the constructor: updateType runs before buildDisplayText and
 * prepareLayout because both branch on type and state.
 */
package app.chat.message;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;

import app.settings.AppPreferences;

import net.tl.ByteBlob;
import net.tl.EmptyObject;
import net.tl.FileInfo;
import net.tl.FileLocation;
import net.tl.GeoPoint;
import net.tl.ListPayload;
import net.tl.MessageMedia;
import net.tl.TlObject;
import net.tl.VenueLocation;
import net.tl.WebPage;

import app.serial.ComplexPayload;
import app.serial.EmptyPayload;

import app.serial.StringPayload;

import app.storage2.KeyedDataEntry;
import app.storage2.DataEntry;

import app.chat.Suggestion;

import app.mention.MentionFormatter;

import peers.ContactKey;

import preview.ThumbnailInfo;

import app.util.AppLog;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.MediaFiles;
import app.util.RelativeTimeUtils;
import app.util.ThemeColors;
import app.util.Utils;

import app.session.ChatManager;

import app.wire.core.ExtendedVariant;
import app.wire.core.Variant;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.BoundedCache;
import com.cyvevo.ondjoss.components.emoji.EmojiFormatter;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.widget.ThumbnailTextHelper;

import protocol.GroupBasePacket;
import protocol.GroupInfoPacket;
import protocol.Message;
import protocol.MessageIdOnly;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.function.Function;
import java.util.stream.Collectors;

import actions.AdminChanged;
import actions.CallEvent;
import actions.CallMissed;
import actions.ContentInfo;
import actions.EmptyAction;
import actions.GroupCreated;
import actions.GroupInfoChanged;
import actions.HistoryCleared;
import actions.JoinedByLink;
import actions.MessageAction;
import actions.MissedCall;
import actions.UserOnApp;
import actions.UserRemoved;
import actions.UsersAdded;

public class MessageItem implements ThumbnailTextHelper.PreviewItem, Suggestion {
    /**
     * Shared by every item and keyed by message id. prepareLayout and onLayoutCached store
     * snapshots here, and prepareLayout removes a message's entry before rebuilding it. Lookups
     * are skipped for message id 0.
     */
    public static final BoundedCache<Long, LayoutSnapshot> layoutCache = new BoundedCache<>(1024);
    public int sortOrder = -1;
    /**
     * When set, prepareLayout draws the text skewed and in the italic theme color.
     */
    public boolean italic;
    public boolean pinned;
    public String senderName;
    public String subtitle;
    public boolean highlighted;
    /**
     * Set by filterSearchMatches: the message text flattened to one line, cut to a window around
     * the first match when it is over 200 characters.
     */
    public String snippet;
    /**
     * Extra pixels that getItemHeight adds to textHeight for photos, videos and locations.
     */
    public int padding;
    public boolean showAvatar;
    /**
     * Display text with mentions rewritten. prepareLayout lays this out in preference to
     * message.text, and fills it from message.text (at most 4096 characters) when it is blank.
     */
    public String truncatedText;
    /**
     * Kind code set by updateType: 0 for text, 1 to 7, 15 and 18 to 21 for service actions, 8
     * FileLocation, 9 FileInfo, 10 GeoPoint, 11 MessageMedia, 12 ListPayload, 13 KeyedDataEntry,
     * 14 DataEntry, 22 VenueLocation, and Integer.MIN_VALUE for ByteBlob.
     */
    public int type;
    public boolean hasMediaFile;
    /**
     * Item for message.replyMessage, built without a layout. It stays null when the message
     * carries no reply.
     */
    public MessageItem replyTo;
    /**
     * Set by checkFiles when message.attachPath names an existing file. getFilePath then returns
     * that path before any MediaFiles path.
     */
    public boolean hasLocalFile;
    public boolean downloaded;
    /**
     * screenWidth, fontSize and density record the metrics the current layout was built with.
     * prepareLayout and getLayout compare them with the live values to tell when the layout is
     * stale.
     */
    private int screenWidth;
    private float fontSize;
    /**
     * 0 for items from the message-building constructors, and 1 or 2 (emphasized) from the
     * labelled constructor. isLabelled tests for non-zero.
     */
    public int labelMode;
    private float density;
    /**
     * thumbnail and preview are copied from media.thumbnail and media.extra by copyMediaBytes, and
     * only when those arrays are non-empty.
     */
    public byte[] thumbnail;
    public byte[] preview;
    public Layout layout;
    public Message message;
    /**
     * Starts as the display string from buildDisplayText. For text messages prepareLayout replaces
     * it with the emoji-formatted, span-decorated text it lays out, or with the cached text.
     */
    public CharSequence text;
    /**
     * textHeight, lineCount and the two widths are pixel measurements filled by buildLayout or by
     * a cache hit. Widths are rounded up and capped at the layout width.
     */
    public int textHeight;
    public int lineCount;
    public int maxLineWidth;
    public int lastLineWidth;
    public int state; // 1 = sticker, 2 = GIF, 3 = animated emoji
    public ThumbnailInfo linkPreview;
    /**
     * Number of link and entity spans added to text, plus one when a "see all" tail is appended.
     * Above zero, buildLayout uses the StaticLayout.Builder path on API 23 and later.
     */
    public int spanCount;

    /**
     * scrollOffset and scrollIndex are cleared together by resetScroll.
     */
    public float scrollOffset;
    public int scrollIndex;
    public boolean selected;
    /**
     * Set by prepareLayout for a one-emoji text found in its list. Its title names the animation,
     * and state becomes 3.
     */
    public MessageMedia animatedEmoji;
    /**
     * True once text and layout match the stored metrics, whether from a cache hit or a fresh
     * build. prepareLayout clears it when the metrics drift or the preferences differ.
     */
    private boolean cacheValid;
    /**
     * Day of year times 10000 plus the year, so messages from the same calendar day share a key.
     */
    public int dateKey;
    /**
     * Matches left by filterSearchMatches. hasSearchMatches tests that the list is non-null and
     * non-empty.
     */
    public ArrayList<String> searchTerms;
    /**
     * System-emoji preference the layout was built under. It is stored in the snapshot and checked
     * on a cache hit.
     */
    private boolean systemEmojiPreferred;
    /**
     * 1, 2 or 3 after applyEmojiSpans has enlarged that many emojis. It keeps its old value when
     * the count is outside that range.
     */
    private int emojiSizeMode;

    /**
     * Delegates with no map, so users are looked up in the SparseArray and then in ChatManager.
     */
    public MessageItem(Message message, SparseArray<User> sparseArray, boolean withLayout, boolean withFiles) {
        this(message, null, sparseArray, withLayout, withFiles);
    }

    /**
     * Builds a bare labelled item with no type classification, reply item, layout, file check or
     * media bytes. type therefore stays 0 and replyTo stays null.
     */
    public MessageItem(Message message, String text, String senderName, String subtitle, boolean emphasized) {
        this.message = message;
        this.text = text;
        this.senderName = senderName;
        this.labelMode = emphasized ? 2 : 1;
        this.subtitle = subtitle;
    }

    public MessageItem(Message message, boolean withLayout, boolean withFiles) {
        this(message, null, null, withLayout, withFiles);
    }

    public MessageItem(Message message, AbstractMap<Integer, User> map, SparseArray<User> sparseArray, boolean withLayout, boolean withFiles) {
        Message replyToMessage;
        boolean narrow = true;
        this.message = message;
        // The reply's item never gets a layout. Its file check is skipped only for a
        // GroupBasePacket reply without a positive id.
        if (!(message.replyMessage == null || (replyToMessage = message.replyMessage) == null)) {
            this.replyTo = new MessageItem(replyToMessage, map, sparseArray, false, !(replyToMessage instanceof GroupBasePacket) || replyToMessage.id > 0);
        }
        // Must run first, because buildDisplayText and prepareLayout both branch on type and
        // state.
        updateType();
        // withLayout is passed as skipMentions. When a layout follows, buildLayout adds entity
        // spans, so the plain-text mention rewrite is skipped.
        buildDisplayText(map, sparseArray, withLayout);
        Calendar calendar = new GregorianCalendar();
        // message.date is in seconds.
        calendar.setTimeInMillis(((long) message.date) * 1000);
        // Calendar field 6 is DAY_OF_YEAR and field 1 is YEAR. Day 45 of year Y gives 450000 + Y.
        this.dateKey = calendar.get(6) * 10000 + calendar.get(1);
        // The text is parsed as a thumbnail description only for a local message (negative id)
        // with FileInfo media and more than six characters of text.
        if (message.text != null && message.id < 0 && message.text.length() > 6 && (message.media instanceof FileInfo)) {
            this.linkPreview = ThumbnailInfo.parse(this.message.text);
        }

        if (withLayout) {
            // Narrow stays true only for negative dialog ids; getDialogId stores group chats
            // there as a negated chat id.
            if (getDialogId() >= 0) {
                narrow = false;
            }

            // User lookups for entity spans use the same map and SparseArray as the display text.
            prepareLayout(narrow, userId -> {
                return lookupTarget(map, sparseArray, userId);
            });
        }
        if (withFiles) {
            checkFiles();
        }
        // Runs whatever the flags, so thumbnail and preview are filled for any message whose media
        // carries them.
        copyMediaBytes();
    }

    /**
     * Reorders the arguments for findContact, for use as the lookup lambda handed to
     * prepareLayout.
     */
    private User lookupTarget(AbstractMap<Integer, User> map, SparseArray<User> sparseArray, Integer userId) {
        return findContact(map, userId, sparseArray);
    }

    public MessageItem(Message message, AbstractMap<Integer, User> map, boolean withLayout, boolean withFiles) {
        this(message, map, null, withLayout, withFiles);
    }

    /**
     * Packs three flag bits, inverted: bit 1 is set when flag 16 is clear, bit 2 when flag 32 is
     * clear, bit 4 when flag 64 is clear. Flags 16|64 give 2, and flags 0 give 7. setStatusFlags
     * reverses this, so passing one's result to the other leaves the flags unchanged.
     */
    public static int computeStatusFlags(Message message) {
        int flags = message.flags;
        int result = (flags & 16) == 0 ? 1 : 0;
        if ((flags & 32) == 0) {
            result |= 2;
        }
        return (flags & 64) == 0 ? result | 4 : result;
    }

    /**
     * Compares by length in descending order, so sorting with it puts the longest string first.
     */
    private static int compareByLength(String first, String second) {
        return second.length() - first.length();
    }

    /**
     * Tests bit 64 of message.flags. The static readers below test other bits the same way: 256
     * marked, 16 silent, 8 outgoing, 16384 starred (null-tolerant) and 32 unread.
     */
    public static boolean isArchived(Message message) {
        return (message.flags & 64) != 0;
    }

    /**
     * True when any attachment is a ComplexPayload. updateType then sets state 1.
     */
    public static boolean containsFileAttachment(MessageMedia messageMedia) {
        for (app.serial.TlObject attachment : messageMedia.attachments) {
            if (attachment instanceof ComplexPayload) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entities of class ExtendedVariant count as mentions. isMentionSpan below applies the same
     * test for hasMentions.
     */
    private static boolean isMention(Variant entity) {
        return entity instanceof ExtendedVariant;
    }

    public static boolean isMarkedMessage(Message message) {
        return (message.flags & 256) != 0;
    }

    private static boolean isMentionSpan(Variant entity) {
        return entity instanceof ExtendedVariant;
    }

    public static boolean isSilentFlag(Message message) {
        return (message.flags & 16) != 0;
    }

    public static boolean isOutgoing(Message message) {
        return (message.flags & 8) != 0;
    }

    /**
     * Failure is checked before sending, and only for our own messages. Any other case shows the
     * message date as a relative time.
     */
    public static CharSequence getStatusText(MessageItem messageItem) {
        if (messageItem.isSentByMe()) {
            if (messageItem.isFailed()) {
                return AppShell.getLocalizedString(R.string.failed);
            }
            if (messageItem.isSending()) {
                return AppShell.getLocalizedString(R.string.waiting___);
            }
        }
        return RelativeTimeUtils.getRelativeTime(AppShell.context, messageItem.message.date);
    }

    public static boolean isStarredMessage(Message message) {
        return message != null && (message.flags & 16384) != 0;
    }

    /**
     * FileInfo media, which updateType maps to type 9.
     */
    public static boolean hasVideo(Message message) {
        return message.media instanceof FileInfo;
    }

    /**
     * True when any attachment is an EmptyPayload. updateType then sets state 2, unless a
     * ComplexPayload already gave state 1.
     */
    public static boolean containsLinkAttachment(MessageMedia messageMedia) {
        for (app.serial.TlObject attachment : messageMedia.attachments) {
            if (attachment instanceof EmptyPayload) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUnread(Message message) {
        return (message.flags & 32) != 0;
    }

    /**
     * Returns the object's own url when it is not blank. Otherwise ChatManager builds one, but
     * only when ttl is non-zero and mimeType is not blank. Every other case, including a null
     * argument, returns null.
     */
    public static String getMediaUrl(TlObject tlObject) {
        if (tlObject == null) {
            return null;
        }
        if (!Utils.isBlank(tlObject.url)) {
            return tlObject.url;
        }
        if (tlObject.ttl == 0 || Utils.isBlank(tlObject.mimeType)) {
            return null;
        }
        return ChatManager.getInstance().buildMediaUrl(tlObject.ttl, tlObject.mimeType);
    }

    /**
     * Returns null for ids of 0 or less. A non-null map is used and the SparseArray is then
     * ignored. Misses fall back to ChatManager, and then to the current user when the id is
     * theirs.
     */
    private User findContact(AbstractMap<Integer, User> map, int userId, SparseArray<User> sparseArray) {
        User user = null;
        if (userId <= 0) {
            return null;
        }
        // With no lookup tables at all, the current user is returned directly, without asking
        // ChatManager.
        if (map == null && sparseArray == null && userId == AppPreferences.getInstance().getCurrentUser().id) {
            return AppPreferences.getInstance().getCurrentUser();
        }
        if (map != null) {
            user = (User) map.get(Integer.valueOf(userId));
        } else if (sparseArray != null) {
            user = (User) sparseArray.get(userId);
        }
        if (user == null) {
            user = ChatManager.getInstance().getUserById(userId);
            if (user == null && userId == AppPreferences.getInstance().getCurrentUser().id) {
                return AppPreferences.getInstance().getCurrentUser();
            }
        }
        return user;
    }

    /**
     * Narrows matches and builds a snippet around the first one. An empty list returns at once,
     * leaving searchTerms and snippet as they were. If no match contains a whole query term (only
     * fuzzy hits), all matches are kept. If any does, the others are dropped and only the longest
     * remaining one is kept.
     */
    private void filterSearchMatches(ArrayList<String> matches, String[] terms) {
        if (matches.isEmpty()) {
            return;
        }
        boolean anyContainsTerm = false;
        for (int i = 0; i < matches.size(); i++) {
            for (int j = 0; j < terms.length; j++) {
                if (matches.get(i).contains(terms[j])) {
                    anyContainsTerm = true;
                    break;
                }
            }
            if (anyContainsTerm) {
                break;
            }
        }
        if (anyContainsTerm) {
            // Keep only matches that contain one of the terms, then the longest of them
            for (int i = 0; i < matches.size(); i++) {
                boolean containsTerm = false;
                for (int j = 0; j < terms.length; j++) {
                    if (matches.get(i).contains(terms[j])) {
                        containsTerm = true;
                        break;
                    }
                }
                if (!containsTerm) {
                    // Stepping back makes the loop check the element that shifted into index i.
                    matches.remove(i);
                    i--;
                }
            }
            if (matches.size() > 0) {
                // Ties in length keep their order, because Collections.sort is stable.
                Collections.sort(matches, (first, second) -> compareByLength(first, second));
                String longest = matches.get(0);
                matches.clear();
                matches.add(longest);
            }
        }
        this.searchTerms = matches;
        String messageText = this.message.text;
        if (messageText != null) {
            // Newlines become spaces and runs of spaces collapse to one, so indexes refer to this
            // flattened text.
            String trim = messageText.replace('\n', ' ').replaceAll(" +", " ").trim();
            int length = trim.length();
            // matches has at least one entry here: the empty case returned early, and filtering
            // keeps every match that contains a term. The text is lowercased to match the
            // lowercased terms, and a miss falls back to index 0.
            int indexOf = trim.toLowerCase().indexOf(matches.get(0));
            if (indexOf < 0) {
                indexOf = 0;
            }
            // Texts over 200 characters are cut to a window starting 100 characters before the
            // match. For a 500-character text with the match at 150: start 50, end min(500, 100 +
            // 150 + 100) = 350. With the match at 40: start 0, end 180.
            if (length > 200) {
                int max = Math.max(0, indexOf - 100);
                trim = trim.substring(max, Math.min(length, (indexOf - max) + indexOf + 100));
            }
            this.snippet = trim;
        }
    }

    /**
     * A clear input bit sets the flag and a set bit clears it. -17, -33 and -65 are the masks that
     * clear 16, 32 and 64. statusFlags 7 clears all three flags, and 0 sets all three.
     */
    public static void setStatusFlags(Message message, int statusFlags) {
        message.flags = (statusFlags & 1) == 0 ? message.flags | 16 : message.flags & -17;
        message.flags = (statusFlags & 2) == 0 ? message.flags | 32 : message.flags & -33;
        message.flags = (statusFlags & 4) == 0 ? message.flags | 64 : message.flags & -65;
    }

    /**
     * Resolves the sender's name once, then fills text in one of three ways: a description of the
     * service action, a label for the media kind, or the message's own text. The own text is used
     * when media is null, an EmptyObject or a WebPage. Breaking out of the build block skips the
     * final assignment, so text left null becomes the empty string. truncatedText is then set from
     * text, with mentions rewritten unless skipMentions is true.
     */
    private void buildDisplayText(AbstractMap<Integer, User> map, SparseArray<User> sparseArray, boolean skipMentions) {
        Resources resources = AppShell.context.getResources();
        User sender = findContact(map, this.message.fromId, sparseArray);
        String senderDisplayName;
        if (sender == null) {
            senderDisplayName = null;
        } else {
            senderDisplayName = sender.getDisplayName();
        }
        Message message = this.message;
        build:
        {
            String result;
            if (!(message instanceof GroupInfoPacket)) {
                TlObject media = message.media;
                if (media != null && !(media instanceof EmptyObject) && !(media instanceof WebPage)) {
                    if (media instanceof KeyedDataEntry) {
                        // position holds the duration in seconds; formatElapsedTime turns 75 into
                        // 01:15.
                        String duration = " \u2022 " + DateUtils.formatElapsedTime(this.message.media.position);
                        this.text = resources.getString(R.string.voice_note).concat(duration);
                    } else if (media instanceof DataEntry) {
                        String duration = " \u2022 " + DateUtils.formatElapsedTime(media.position);
                        // The formatted size is appended only when the media has a non-blank url.
                        String details = !Utils.isBlank(this.message.media.url) ? duration + " \u2022 " + MediaFiles.formatSize(this.message.media.size) : duration;
                        this.text = AppShell.getLocalizedString(R.string.audio_file).concat(details);
                    } else {
                        String gif = "GIF";
                        if (media instanceof FileLocation) {
                            String label = gif;
                            String image = AppShell.getLocalizedString(R.string.image);
                            // A caption containing gif in any case gives the GIF label, otherwise
                            // the localized image word. A non-blank media.text overrides both.
                            if (this.message.media.caption == null || !this.message.media.caption.toLowerCase().contains("gif")) {
                                label = image;
                            }
                            if (!Utils.isBlank(this.message.media.text)) {
                                label = this.message.media.text;
                            }
                            this.text = label;
                        } else if (media instanceof FileInfo) {
                            int duration = media.position;
                            if (Utils.isBlank(media.text)) {
                                result = AppShell.getLocalizedString(R.string.video) + " \u2022 " + DateUtils.formatElapsedTime(duration);
                            } else {
                                result = this.message.media.text;
                            }
                            this.text = result;
                        } else if (media instanceof MessageMedia) {
                            // isFileSticker and isRecent read state, which updateType set from the
                            // attachments.
                            if (isFileSticker()) {
                                this.text = resources.getString(R.string.sticker);
                            } else if (isRecent()) {
                                this.text = gif;
                            } else {
                                // Without a title, the label is "Document " followed by the
                                // message text, if any.
                                this.text = !Utils.isBlank(this.message.media.title) ? this.message.media.title
                                        : "Document " + (Utils.isBlank(this.message.text) ? "" : this.message.text);
                            }
                        } else if (media instanceof ListPayload) {
                            this.text = media.label;
                        } else if (media instanceof GeoPoint) {
                            String locationText = media.text;
                            // A null or one-character text gives the generic location string. A
                            // text containing ~~ keeps the part from its second character up to
                            // the first ~~, so #Cafe~~12.3 yields Cafe.
                            if (locationText == null || locationText.length() == 1) {
                                result = AppShell.getLocalizedString(R.string.location);
                            } else if (this.message.media.text.contains("~~")) {
                                String full = this.message.media.text;
                                result = full.substring(1, full.indexOf("~~"));
                            } else {
                                result = this.message.media.text;
                            }
                            this.text = result;
                        } else if (media instanceof ByteBlob) {
                            this.text = AppShell.getLocalizedString(R.string.you_must_update_the_application_to_see_this_message);
                        } else if (media instanceof VenueLocation) {
                            // The wording depends only on direction; no amount is included.
                            this.text = AppShell.getLocalizedString(isSentByMe() ? R.string.you_sent_money : R.string.you_received_money);
                        }
                    }
                } else {
                    this.text = message.text;
                }
            } else {
                MessageAction action = message.action;
                if (action != null && !(action instanceof EmptyAction)) {
                    // Stands in for a user who cannot be resolved in admin and removal texts, and
                    // is replaced by the removed user's name when that user is found.
                    String fallbackName = "Error";
                    if (action instanceof AdminChanged) {
                        int flags = action.flags;
                        // Our own promotion or demotion uses the "you are" strings. Otherwise the
                        // target is looked up and named. action.flags equal to 1 picks the "now an
                        // admin" wording, and any other value the "no longer" wording.
                        if (action.userId != AppPreferences.getInstance().getCurrentUser().id) {
                            User target = findContact(map, this.message.action.userId, sparseArray);
                            result = resources.getString(flags == 1 ? R.string._s_is_now_an_admin
                                    : R.string._s_is_no_longer_an_admin, target != null ? target.getDisplayName() : fallbackName);
                        } else {
                            result = resources.getString(flags == 1 ? R.string.you_are_now_an_admin : R.string.you_are_no_longer_an_admin);
                        }
                    } else if (action instanceof GroupCreated) {
                        String title = action.title;
                        result = isSentByMe() ? resources.getString(R.string.you_created_the_group__, title)
                                : resources.getString(R.string._s_created_the_group__, senderDisplayName, title);
                    } else if (action instanceof GroupInfoChanged) {
                        int flags = action.flags;
                        // 0 and 7 have their own strings. Otherwise bit 1 without bit 4 is an icon
                        // change, or a deletion when bit 2 is also set: 1 gives changed, 3 gives
                        // deleted. Bit 4 without bit 1 is a subject change (4 or 6). Any other
                        // mix, such as 2 or 5, breaks out and leaves the text empty.
                        if (flags == 0) {
                            result = resources.getString(R.string.group_information_updated);
                        } else if (flags == 7) {
                            if (!isSentByMe()) {
                                result = resources.getString(R.string._s_changed_this_group_information, senderDisplayName);
                            } else {
                                result = resources.getString(R.string.you_changed_this_group_information);
                            }
                        } else {
                            boolean iconChanged = (flags & 1) != 0;
                            boolean subjectChanged = (flags & 4) != 0;
                            if (!iconChanged || subjectChanged) {
                                if (iconChanged || !subjectChanged) {
                                    break build;
                                }
                                String oldSubject = action.oldSubject;
                                String newSubject = action.newSubject;
                                result = isSentByMe() ? resources.getString(R.string.you_changed_the_subject_from_s_to_s_, oldSubject, newSubject)
                                        : resources.getString(R.string._s_changed_the_subject_from_s_to_s_, senderDisplayName, oldSubject, newSubject);
                            } else if ((flags & 2) != 0) {
                                if (!isSentByMe()) {
                                    result = resources.getString(R.string._s_deleted_this_group_icon, senderDisplayName);
                                } else {
                                    result = resources.getString(R.string.you_deleted_this_group_icon);
                                }
                            } else if (!isSentByMe()) {
                                result = resources.getString(R.string._s_changed_this_group_icon, senderDisplayName);
                            } else {
                                result = resources.getString(R.string.you_changed_this_group_icon);
                            }
                        }
                    } else if (action instanceof JoinedByLink) {
                        if (!isSentByMe()) {
                            result = resources.getString(R.string._s_joined_using_this_this_group_inv_link, senderDisplayName);
                        } else {
                            result = resources.getString(R.string.you_joined_using_this_this_group_inv_link);
                        }
                    } else if (action instanceof UsersAdded) {
                        // The first id must resolve; if it does not, an error string is shown
                        // whatever the remaining ids are.
                        ArrayList<Integer> userIds = action.userIds;
                        User firstUser;
                        if (userIds.isEmpty()) {
                            firstUser = null;
                        } else {
                            firstUser = findContact(map, userIds.get(0).intValue(), sparseArray);
                        }
                        if (firstUser == null) {
                            result = AppShell.getLocalizedString(R.string.error_when_process);
                        } else {
                            long myId = AppPreferences.getInstance().getCurrentUser().getId();
                            // Names are quoted. The first stands alone, middle ones follow commas,
                            // and the last follows the localized "and". Middle ids that do not
                            // resolve are skipped. Ids A, B, C give "A", "B" and "C".
                            StringBuilder sb = new StringBuilder("\"" + firstUser.getDisplayName() + "\"");
                            if (userIds.size() > 1) {
                                for (int i = 1; i < userIds.size() - 1; i++) {
                                    User addedUser = findContact(map, userIds.get(i).intValue(), sparseArray);
                                    if (addedUser != null) {
                                        sb.append(", ");
                                        sb.append("\"");
                                        sb.append(addedUser.getDisplayName());
                                        sb.append("\"");
                                    }
                                }
                                User lastUser = findContact(map, userIds.get(userIds.size() - 1).intValue(), sparseArray);
                                if (lastUser != null) {
                                    sb.append(" ".concat(resources.getString(R.string.and)).concat(" ")
                                            .concat("\"" + lastUser.getDisplayName()));
                                    sb.append("\"");
                                }
                            }
                            // With a known sender, or for our own message, the text says who added
                            // whom, with a special string when we alone were added. With an
                            // unknown sender it reads as users joining, pluralised by the id
                            // count, or "you joined" when only we were added.
                            if (sender != null || isSentByMe()) {
                                result = isSentByMe() ? resources.getString(R.string.you_added__to_group, sb.toString())
                                        : userIds.size() == 1 && firstUser.id == myId
                                        ? resources.getString(R.string._s_added_you_to_group, senderDisplayName)
                                        : resources.getString(R.string.__added__to_group, senderDisplayName, sb.toString());
                            } else if (userIds.size() != 1 || firstUser.id != myId) {
                                result = resources.getQuantityString(R.plurals._s_joined_the_group, userIds.size(), sb.toString());
                            } else {
                                result = resources.getString(R.string.you_joined_the_group);
                            }
                        }
                    } else if (action instanceof UserRemoved) {
                        int userId = action.userId;
                        // A zero target id gives the literal Error text and skips the rest.
                        if (userId == 0) {
                            this.text = "Error";
                            break build;
                        }
                        User target = findContact(map, userId, sparseArray);
                        if (target != null) {
                            fallbackName = target.getDisplayName();
                        }
                        Message current = this.message;
                        // A target that differs from the sender means a removal; the same user
                        // means they left.
                        if (current.action.userId != current.fromId) {
                            result = isSentByMe() ? resources.getString(R.string.you_removed__from_group, fallbackName)
                                    : target != null && target.id == AppPreferences.getInstance().getCurrentUser().id
                                    ? resources.getString(R.string.__removed_you_from_group, senderDisplayName)
                                    : resources.getString(R.string.__removed__from_group, senderDisplayName, fallbackName);
                        } else if (!isSentByMe()) {
                            result = resources.getString(R.string.__left_the_group, fallbackName);
                        } else {
                            result = resources.getString(R.string.you_left_the_group);
                        }
                    } else if (action instanceof CallMissed) {
                        // message.date is in seconds, so it is scaled to milliseconds for the time
                        // format.
                        String time = RelativeTimeUtils.timeFormat.format(Long.valueOf(((long) message.date) * 1000));
                        result = resources.getString(R.string.__at__,
                                new StringBuilder().append("\ud83e\udd19 ")
                                        .append(resources.getString(this.message.action.isVideo ? R.string.missed_video_call
                                                : R.string.missed_vocal_call)).toString(), time);
                    } else if (action instanceof UserOnApp) {
                        result = resources.getString(R.string.__is_on_ondjoss, senderDisplayName);
                    } else if (action instanceof HistoryCleared) {
                        result = resources.getString(R.string.content_cleared);
                    } else if (action instanceof CallEvent) {
                        // Bit 1 of callFlags marks an ended call, worded with its duration.
                        // Otherwise the text says a call was started.
                        if ((((CallEvent) action).callFlags & 1) != 0) {
                            int duration = action.duration;
                            // Only the largest whole unit is shown: 90061 seconds gives 1 day,
                            // 7300 gives 2 hours, 125 gives 2 minutes and 59 gives 59 seconds.
                            int days = duration / 86400;
                            String durationText;
                            if (days > 0) {
                                durationText = resources.getQuantityString(R.plurals._d_day_s, days, Integer.valueOf(days));
                            } else {
                                int hours = duration / 3600;
                                if (hours > 0) {
                                    durationText = resources.getQuantityString(R.plurals.__hour_s, hours, Integer.valueOf(hours));
                                } else {
                                    int minutes = duration / 60;
                                    if (minutes > 0) {
                                        durationText = resources.getQuantityString(R.plurals.__minute_s, minutes, Integer.valueOf(minutes));
                                    } else {
                                        durationText = resources.getQuantityString(R.plurals.__second_s, duration, Integer.valueOf(duration));
                                    }
                                }
                            }
                            result = isSentByMe() ? resources.getString(R.string.you_ended_the_brivovia_s_, durationText)
                                    : resources.getString(R.string._s_ended_the_brivovia_s_, senderDisplayName, durationText);
                        } else if (!isSentByMe()) {
                            result = resources.getString(R.string._s_started_a_brivovia, senderDisplayName);
                        } else {
                            result = resources.getString(R.string.you_started_a_brivovia);
                        }
                    } else if (action instanceof MissedCall) {
                        String time = RelativeTimeUtils.timeFormat.format(Long.valueOf(((long) message.date) * 1000));
                        result = resources.getString(R.string.__at__, resources.getString(R.string.you_missed_a_ixleza), time);
                    } else {
                        if (!(action instanceof ContentInfo)) {
                            break build;
                        }
                        ContentInfo payment = (ContentInfo) action;
                        // Amounts are grouped the French way when the app language is fr.
                        boolean french = AppPreferences.getInstance().getLang().equalsIgnoreCase("fr");
                        int status = payment.status;
                        // Status 0 is a completed transfer, worded by direction and followed by
                        // the time. Bit 1 is a failure, shown with its details. Any other status
                        // gets the generic payments string.
                        if (status == 0) {
                            result = resources.getString(R.string.__at__,
                                    isOutgoing(this.message)
                                            ? resources.getString(R.string.you_sent_s_xaf_by_s, Utils.formatGroupedNumber(payment.amount, french), payment.details)
                                            : resources.getString(R.string.you_received_s_xaf, Utils.formatGroupedNumber(payment.amount, french)),
                                    RelativeTimeUtils.timeFormat.format(Long.valueOf(((long) this.message.date) * 1000)));
                        } else if ((status & 1) != 0) {
                            result = resources.getString(R.string.transfer_of_s_xaf_failed_with_error_message_s_,
                                    Utils.formatGroupedNumber(payment.amount, french), payment.details);
                        } else {
                            result = resources.getString(R.string.payments);
                        }
                    }
                    this.text = result;
                }
            }
        }
        // Covers every path that set nothing, including service messages with a null or
        // EmptyAction action.
        if (this.text == null) {
            this.text = "";
        }
        CharSequence displayText;
        if (skipMentions || this.message.entities == null) {
            displayText = this.text;
        } else {
            // Only ExtendedVariant entities are rewritten. Names come from the same lookup tables,
            // and the first element of the returned pair is the text used.
            displayText = (CharSequence) MentionFormatter.replaceMentionsWithIds(this.text, this.message.entities.stream().filter(entity -> isMention(entity)).collect(Collectors.toList()), userId -> findContact(map, userId, sparseArray), null).getFirst();
        }
        this.truncatedText = displayText.toString();
    }

    /**
     * The clear methods use complement masks: -65 clears bit 64, -33 clears 32, -257 clears 256
     * and -17 clears 16.
     */
    public void clearArchived() {
        this.message.flags &= -65;
    }

    public void clearUnread() {
        this.message.flags &= -33;
    }

    public void clearMarked() {
        this.message.flags &= -257;
    }

    public void resetScroll() {
        this.scrollOffset = 0.0f;
        this.scrollIndex = 0;
    }

    public double getAmount() {
        return this.message.media.rating;
    }

    /**
     * Our own messages use the resolved outgoing color. Others use the sender's color from
     * ChatManager, or the default when the sender is unknown.
     */
    @Override
    public int getColor() {
        if (isSentByMe()) {
            return ThemeColors.resolveColor(ThemeColors.outgoingColor);
        }
        User userById = ChatManager.getInstance().getUserById(this.message.fromId);
        if (userById != null) {
            return userById.color;
        }
        return ThemeColors.defaultColor;
    }

    /**
     * Unlike getColor, our own messages get the default color here, and others get the sender's
     * avatar color.
     */
    public int getSenderColor() {
        if (isSentByMe()) {
            return ThemeColors.defaultColor;
        }
        User user = ChatManager.getInstance().getUserById(this.message.fromId);
        return user == null ? ThemeColors.defaultColor : user.getAvatarColor();
    }

    public String getSenderName() {
        User user = ChatManager.getInstance().getUserById(this.message.fromId);
        // Unknown is a literal, not a localized string.
        return isSentByMe() ? AppShell.getLocalizedString(R.string.you) : user == null ? "Unknown" : user.getDisplayName();
    }

    public int getType() {
        return this.type;
    }

    public void setType(int value) {
        this.type = value;
    }

    public boolean hasSearchMatches() {
        return this.searchTerms != null && !this.searchTerms.isEmpty();
    }

    /**
     * Query and text are trimmed, lowercased and split on runs of non-letters. If the whole query
     * occurs in the text, it becomes the single match. Otherwise each query term of two or more
     * letters is compared with each text word by the fuzzy rule below. An empty query does
     * nothing, leaving earlier results in place.
     */
    public void setSearchQuery(String query) {
        if (!TextUtils.isEmpty(query)) {
            ArrayList<String> matches = new ArrayList<>();
            String normalizedQuery = query.trim().toLowerCase();
            // A query that starts with a non-letter yields an empty first term, which the length
            // check below skips.
            String[] terms = normalizedQuery.split("\\P{L}+");
            ArrayList words = new ArrayList<>();
            // Without text there are no words, so matches stays empty and filterSearchMatches
            // returns without touching searchTerms.
            if (!TextUtils.isEmpty(this.message.text)) {
                String normalizedText = this.message.text.trim().toLowerCase();
                if (normalizedText.contains(normalizedQuery) && !matches.contains(normalizedQuery)) {
                    matches.add(normalizedQuery);
                    filterSearchMatches(matches, terms);
                    return;
                }
                words.addAll(Arrays.asList(normalizedText.split("\\P{L}+")));
            }
            // Fuzzy match: a word counts when its common prefix with the term covers at least half of the longer one
            for (int i = 0; i < terms.length; i++) {
                String term = terms[i];
                if (term.length() >= 2) {
                    for (int j = 0; j < words.size(); j++) {
                        if (!matches.contains(words.get(j))) {
                            String word = (String) words.get(j);
                            // The word is aligned at the first occurrence of the term's first
                            // letter. max is taken before the cut, so the dropped leading letters
                            // still count against the ratio.
                            int indexOf = word.indexOf(term.charAt(0));
                            if (indexOf >= 0) {
                                int max = Math.max(term.length(), word.length());
                                if (indexOf != 0) {
                                    word = word.substring(indexOf);
                                }
                                int min = Math.min(term.length(), word.length());
                                int commonPrefix = 0;
                                for (int k = 0; k < min && word.charAt(k) == term.charAt(k); k++) {
                                    commonPrefix++;
                                }
                                // Term hello against word shelloo: aligned to helloo, common
                                // prefix 5, longer length 7, and 5/7 ≈ 0.71 passes. Term hat
                                // against hello: prefix 1, 1/5 = 0.2 fails. The original word, not
                                // the cut one, is stored.
                                if (((float) commonPrefix) / max >= 0.5) {
                                    matches.add((String) words.get(j));
                                }
                            }
                        }
                    }
                }
            }
            filterSearchMatches(matches, terms);
        }
    }

    /**
     * sendState 2 means failed, 1 means sending (together with a negative id), and 0 means
     * received.
     */
    public boolean isFailed() {
        return this.message.sendState == 2;
    }

    public boolean isTextMessage() {
        return this.type == 0;
    }

    public boolean isLabelled() {
        return this.labelMode != 0;
    }

    /**
     * True when the message names a reply id and flag bit 2 is set, unless a reply item exists
     * whose message is a MessageIdOnly.
     */
    public boolean hasReplyPreview() {
        MessageItem reply = this.replyTo;
        if (reply == null || !(reply.message instanceof MessageIdOnly)) {
            Message current = this.message;
            if (current.replyToMessageId != 0 && (current.flags & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isImageOrVideo() {
        return this.type == 9 || this.type == 8;
    }

    @Override
    public String getLabel() {
        // For example, message 42 gives message_42.
        return "message_" + getId();
    }

    @Override
    public long getTimestamp() {
        return getFileSize();
    }

    /**
     * Computed once and written back into message.dialogId. A ContactKey peer gives its peerId,
     * and any other peer gives its negated chatId, so chat 17 becomes -17. Returns 0 when there is
     * no message, or neither a peer nor a stored id.
     */
    public long getDialogId() {
        if (this.message == null || (this.message.peer == null && this.message.dialogId == 0)) {
            return 0;
        }
        if (this.message.dialogId == 0) {
            this.message.dialogId = this.message.peer instanceof ContactKey ? this.message.peer.peerId : -this.message.peer.chatId;
        }
        return this.message.dialogId;
    }

    /**
     * True for types 13 and 14 (isPinned), stickers and GIFs, and photos and videos.
     */
    public boolean isSpecial() {
        return isPinned() || isSticker() || isImageOrVideo();
    }

    /**
     * Service messages are mapped by action class; a null action or EmptyAction returns with type
     * unchanged. Other messages are mapped by media class, with EmptyObject giving 0. A null media
     * matches no class and also leaves type unchanged. Only MessageMedia sets state, and only to 1
     * or 2; state is never cleared here.
     */
    public void updateType() {
        if (this.message instanceof GroupInfoPacket) {
            if (this.message.action == null || (this.message.action instanceof EmptyAction)) {
                return;
            }
            if (this.message.action instanceof GroupCreated) {
                this.type = 1;
            } else if (this.message.action instanceof UsersAdded) {
                this.type = 2;
            } else if (this.message.action instanceof UserRemoved) {
                this.type = 3;
            } else if (this.message.action instanceof UserOnApp) {
                this.type = 4;
            } else if (this.message.action instanceof GroupInfoChanged) {
                this.type = 5;
            } else if (this.message.action instanceof CallMissed) {
                this.type = 6;
            } else if (this.message.action instanceof AdminChanged) {
                this.type = 7;
            } else if (this.message.action instanceof JoinedByLink) {
                this.type = 15;
            } else if (this.message.action instanceof HistoryCleared) {
                this.type = 18;
            } else if (this.message.action instanceof CallEvent) {
                this.type = 19;
            } else if (this.message.action instanceof MissedCall) {
                this.type = 20;
            } else if (this.message.action instanceof ContentInfo) {
                this.type = 21;
            }
        } else if (!(this.message.media instanceof EmptyObject)) {
            if (this.message.media instanceof FileLocation) {
                this.type = 8;
            } else if (this.message.media instanceof FileInfo) {
                this.type = 9;
            } else if (this.message.media instanceof GeoPoint) {
                this.type = 10;
            } else if (this.message.media instanceof MessageMedia) {
                this.type = 11;
                // A ComplexPayload attachment takes precedence over an EmptyPayload.
                if (containsFileAttachment((MessageMedia) this.message.media)) {
                    this.state = 1;
                } else if (containsLinkAttachment((MessageMedia) this.message.media)) {
                    this.state = 2;
                }
            } else if (this.message.media instanceof ListPayload) {
                this.type = 12;
            } else if (this.message.media instanceof KeyedDataEntry) {
                this.type = 13;
            } else if (this.message.media instanceof DataEntry) {
                this.type = 14;
            } else if (this.message.media instanceof ByteBlob) {
                // buildDisplayText shows an update-the-application string for this type.
                this.type = Integer.MIN_VALUE;
            } else if (this.message.media instanceof VenueLocation) {
                this.type = 22;
            }
        } else {
            this.type = 0;
        }
    }

    public boolean isServiceMessage() {
        return this.message instanceof GroupInfoPacket;
    }

    public boolean isMoneyTransfer() {
        return this.type == 22;
    }

    @Override
    public boolean isVisible() {
        return this.type == 8;
    }

    /**
     * Both conditions are needed: a message that has its positive server id no longer counts as
     * sending, whatever its sendState.
     */
    public boolean isSending() {
        return this.message.sendState == 1 && this.message.id < 0;
    }

    public boolean isVoiceNote() {
        return this.type == 13;
    }

    public boolean isFileSticker() {
        return this.state == 1;
    }

    @Override
    public boolean isRecent() {
        return this.state == 2;
    }

    /** Stickers and GIFs; a plain document (state 0) is drawn as its file card. */
    public boolean isSticker() {
        return this.type == 11 && this.state != 0;
    }

    @Override
    public boolean isPinned() {
        // Types 13 and 14 only. This is unrelated to flag bit 1, which isPinnedMessage tests.
        return isVoiceNote() || this.type == 14;
    }

    @Override
    public boolean isActive() {
        return this.type == 9;
    }

    public boolean isLargeEmoji() {
        return this.state == 3;
    }

    public boolean isStarred() {
        return isStarredMessage(this.message);
    }

    public boolean isPinnedMessage() {
        return (this.message.flags & 1) != 0;
    }

    public boolean isArchivedMessage() {
        return isArchived(this.message);
    }

    public boolean hasMentions() {
        return this.message.entities != null && this.message.entities.size() > 0 && this.message.entities.stream().anyMatch(entity -> isMentionSpan(entity));
    }

    public boolean isUnreadFlag() {
        return (this.message.flags & 32) != 0;
    }

    public boolean isSilent() {
        return isSilentFlag(this.message);
    }

    /**
     * Reads media.size directly, so the message must have media.
     */
    public long getFileSize() {
        return this.message.media.size;
    }

    /**
     * True for one fixed dialog id. buildLayout never cuts long texts for items in that dialog.
     */
    public boolean isPlaceholderTime() {
        return getDialogId() == 4843;
    }

    /**
     * Builds a sender label for a list. It is You for our own messages; otherwise the sender's
     * name, looked up by dialogId instead when the item has a negative id and dialogId is
     * positive. When dialogId is not this item's dialog, a dialog id of 0 adds a Story prefix and
     * a group dialog adds its chat title as a suffix. The result is emoji-formatted at 14dp.
     */
    @Override
    public CharSequence formatTime(long dialogId) {
        String displayName;
        String suffix = "";
        if (this.message == null) {
            return "";
        }
        if (isSentByMe()) {
            displayName = AppShell.getLocalizedString(R.string.you);
        } else {
            // dialogId is cast to int for the user lookup.
            User userById = getId() < 0 && dialogId > 0 ? ChatManager.getInstance().getUserById((int) dialogId) : ChatManager.getInstance().getUserById(this.message.fromId);
            displayName = userById == null ? "" : userById.getDisplayName();
        }
        if (dialogId != getDialogId()) {
            if (getDialogId() == 0) {
                displayName = "Story \u2022 " + displayName;
            } else {
                if (getDialogId() < 0) {
                    Chat chatById = ChatManager.getInstance().getChatById(-getDialogId());
                    if (chatById != null) {
                        suffix = " \u2022 " + chatById.title;
                    }
                }
                displayName = displayName + suffix;
            }
        }
        return EmojiFormatter.format(displayName, ThemeColors.measurePaint.getFontMetricsInt(), Utils.dpToPxRounded(14.0f), false);
    }

    @Override
    public int getRank() {
        return this.message.media.position;
    }

    @Override
    public double getWeight() {
        return this.message.media.rating;
    }

    @Override
    public long getId() {
        return this.message.id;
    }

    /**
     * Estimates height in pixels. Text messages are textHeight, plus 100dp for a WebPage preview.
     * Photos, videos and locations are padding plus textHeight. ListPayload is 72dp, and every
     * other type 66dp. A reply preview adds 40dp in each case, so a voice note that replies is
     * dpToPxRounded(106).
     */
    public int getItemHeight() {
        int height;
        if (this.type == 0) {
            height = this.textHeight + (((this.message != null) && (this.message.media instanceof WebPage)) ? Utils.dpToPxRounded(100.0f) : 0);
            return hasReplyPreview() ? height + Utils.dpToPxRounded(40.0f) : height;
        }
        if (this.type != 8 && this.type != 9 && this.type != 10) {
            if (this.type == 12) {
                height = Utils.dpToPxRounded(72.0f);
                return hasReplyPreview() ? height + Utils.dpToPxRounded(40.0f) : height;
            }
            return Utils.dpToPxRounded((hasReplyPreview() ? 40 : 0) + 66);
        }
        height = this.padding + this.textHeight;
        return hasReplyPreview() ? height + Utils.dpToPxRounded(40.0f) : height;
    }

    @Override
    public byte[] getThumbnail() {
        return this.thumbnail;
    }

    /**
     * A local file comes first, and only with a non-empty attachPath. Otherwise the MediaFiles
     * path is used when that file was found or the item is marked downloaded. Otherwise the result
     * is null.
     */
    public String getFilePath() {
        if (this.hasLocalFile) {
            return this.message.attachPath == null || this.message.attachPath.isEmpty() ? null : this.message.attachPath;
        }
        if (this.hasMediaFile || this.downloaded) {
            return MediaFiles.getFileForMessage(this.message).getAbsolutePath();
        }
        return null;
    }

    public String getPath() {
        return getFilePath();
    }

    public boolean isLocation() {
        return this.type == 10;
    }

    public boolean isMarked() {
        return (this.message.flags & 256) != 0;
    }

    @Override
    public CharSequence buildText(TextPaint textPaint) {
        // Local messages (negative id) show an unavailable string instead of their text. Others
        // are emoji-formatted at the paint's size.
        return getId() < 0 ? AppShell.getLocalizedString(R.string.unavailable) : EmojiFormatter.format(this.text, textPaint.getFontMetricsInt(), (int) textPaint.getTextSize(), false);
    }

    @Override
    public Typeface getTypeface() {
        return Fonts.getTypeface();
    }

    public byte[] getPreview() {
        return this.preview;
    }

    public boolean hasNoMedia() {
        return this.message.media == null || (this.message.media instanceof EmptyObject);
    }

    public boolean isReceived() {
        return this.message.sendState == 0;
    }

    public void clearSilent() {
        this.message.flags &= -17;
    }

    public boolean isSentByMe() {
        return isOutgoing(this.message);
    }

    public void setMarked() {
        Message message = this.message;
        message.flags |= 256;
    }

    /**
     * position is what the media labels and getRank read as the duration.
     */
    public void setMediaDuration(int value) {
        this.message.media.position = value;
    }

    public String getCaption() {
        return this.message.media.caption;
    }

    /**
     * Voice notes get a fixed localized title. Otherwise the order is media.text, then
     * media.title, then the literal No title, which is also returned without media.
     */
    public String getTitle() {
        if (this.message != null && this.message.media != null && !(this.message.media instanceof EmptyObject)) {
            if (this.message.media instanceof KeyedDataEntry) {
                return AppShell.getLocalizedString(R.string.voice_note);
            }
            return Utils.isBlank(this.message.media.text) ? Utils.isBlank(this.message.media.title) ? "No title" : this.message.media.title : this.message.media.text;
        }
        return "No title";
    }

    /** The key DownloadManager2 and the loading observers know the file by. */
    public String getFileKey() {
        return getMediaUrl(this.message.media);
    }

    /**
     * Voice notes and audio files use the title, then the text. Stickers and GIFs use the title,
     * or else the value of the last StringPayload attachment. Other types get an empty string. The
     * result may still be blank or null when those fields are empty.
     */
    public String getMediaTitle() {
        String title;
        if (isPinned()) {
            title = this.message.media.title;
            if (Utils.isBlank(title)) {
                title = this.message.media.text;
            }
        } else if (isSticker()) {
            title = this.message.media.title;
            if (Utils.isBlank(title)) {
                for (app.serial.TlObject attachment : this.message.media.attachments) {
                    if (attachment instanceof StringPayload) {
                        title = attachment.value;
                    }
                }
            }
        } else {
            title = "";
        }
        return title;
    }

    /**
     * Stamps the live metrics, so the next getLayout drift check passes for the current layout.
     */
    public void refreshDisplayMetrics() {
        this.fontSize = DataManager.getInstance().getFontSize();
        this.screenWidth = Utils.screenSize.x;
        this.density = Utils.density;
    }

    /**
     * Existing thumbnail and preview are kept when the media's arrays are null or empty.
     */
    public void copyMediaBytes() {
        if (this.message.media != null && !(this.message.media instanceof EmptyObject)) {
            if (this.message.media.extra != null && this.message.media.extra.length != 0) {
                this.preview = this.message.media.extra;
            }
            if (this.message.media.thumbnail != null && this.message.media.thumbnail.length != 0) {
                this.thumbnail = this.message.media.thumbnail;
            }
        }
    }

    /**
     * Both flags are reset first. Photos, voice notes and videos look for the MediaFiles copy
     * first and fall back to attachPath. Every other type checks attachPath first, and tries the
     * MediaFiles copy only when getFileKey finds a media url.
     */
    public void checkFiles() {
        this.hasMediaFile = false;
        this.hasLocalFile = false;
        if (!(this.type == 8 || this.type == 13 || this.type == 9)) {
            if (this.message.attachPath != null && this.message.attachPath.length() > 0) {
                this.hasLocalFile = new File(this.message.attachPath).exists();
            }
            if (!this.hasLocalFile) {
                if (getFileKey() == null) {
                    return;
                }
                this.hasMediaFile = MediaFiles.getFileForMessage(this.message).exists();
            }
        } else if (!(this.hasMediaFile = MediaFiles.getFileForMessage(this.message).exists()) && this.message.attachPath != null && this.message.attachPath.length() > 0) {
            this.hasLocalFile = new File(this.message.attachPath).exists();
        }
    }

    /**
     * Lays out plain-text messages and returns true when it built something new: a layout, or the
     * animated-emoji state. It returns false for other types, empty text, or a cache hit that is
     * still fresh. Synchronized on the item so concurrent calls do not interleave the shared
     * fields. narrow takes another 52dp from incoming messages, and function resolves user ids for
     * entity spans.
     */
    public synchronized boolean prepareLayout(boolean narrow, Function<Integer, User> function) {
        float scale = 1.0f;
        if (this.type != 0 || this.message.text == null || this.message.text.isEmpty()) {
            return false;
        }
        if (Utils.isBlank(this.truncatedText)) {
            // Applies only when buildDisplayText left truncatedText blank; longer texts are cut to
            // their first 4096 characters.
            this.truncatedText = this.message.text.length() > 4096 ? this.message.text.substring(0, 4096) : this.message.text;
        }
        if (!this.cacheValid) {
            long id = this.message.id;
            // An item whose message id is 0 is never served from the cache.
            LayoutSnapshot snapshot = id != 0 ? layoutCache.get(Long.valueOf(id)) : null;
            this.cacheValid = snapshot != null;
            if (this.cacheValid) {
                this.text = LayoutSnapshot.getText(snapshot);
                this.textHeight = LayoutSnapshot.getHeight(snapshot);
                this.lineCount = LayoutSnapshot.getLineCount(snapshot);
                this.maxLineWidth = LayoutSnapshot.getMaxWidth(snapshot);
                this.lastLineWidth = LayoutSnapshot.getLastLineWidth(snapshot);
                this.spanCount = LayoutSnapshot.getSpanCount(snapshot);
                this.layout = LayoutSnapshot.getLayout(snapshot);
                this.screenWidth = LayoutSnapshot.getScreenWidth(snapshot);
                this.density = LayoutSnapshot.getDensity(snapshot);
                this.fontSize = LayoutSnapshot.getFontSize(snapshot);
                this.systemEmojiPreferred = LayoutSnapshot.isSystemEmoji(snapshot);
                // A hit counts only when the snapshot's font size and system-emoji choice match
                // the current preferences. Otherwise the copied fields are rebuilt below.
                this.cacheValid = AppPreferences.getInstance().getFontSize() == LayoutSnapshot.getFontSize(snapshot) && DataManager.getInstance().isSystemEmojiPreferred() == LayoutSnapshot.isSystemEmoji(snapshot);
            }
        }
        // A cached layout is stale once the screen width, density or font size changed
        if (this.cacheValid && (((float) Math.abs(Utils.screenSize.x - this.screenWidth)) > ((float) Utils.dpToPxRounded(52.0f)) || this.density != Utils.density || this.fontSize != AppPreferences.getInstance().getFontSize())) {
            // A width change of up to 52dp keeps the layout; at density 3 that is 156 pixels.
            this.cacheValid = false;
        }
        if (this.cacheValid) {
            return false;
        }
        // The old snapshot is dropped before rebuilding. cacheValid is set now, so a repeated call
        // returns early even if the build below fails.
        layoutCache.remove(Long.valueOf(this.message.id));
        this.cacheValid = true;
        TextPaint textPaint2 = new TextPaint(ThemeColors.basePaint);
        // Prefers truncatedText, which may hold mention-rewritten text, over the raw text.
        String charSequence = Utils.isBlank(this.truncatedText) ? this.message.text : this.truncatedText;
        if (this.italic) {
            textPaint2.setTextSkewX(-0.25f);
            textPaint2.setColor(ThemeColors.italicColor);
        }

        // A single UTF-16 unit that is one emoji is drawn at double size. Emojis made of two units
        // have length 2 and keep scale 1.
        if (charSequence.length() == 1 && EmojiFormatter.isSingleEmoji(charSequence.subSequence(0, 1))) {
            scale = 2.0f;
        }
        textPaint2.setTextSize(((float) Utils.dpToPxRounded(DataManager.getInstance().getFontSize())) * scale);
        int[] emojiCount = new int[1];
        // Emojis are capped at 20dp whatever the text size. emojiCount is the out value tested
        // below for one to three emojis and for a single animated candidate.
        this.text = EmojiFormatter.formatCounting(charSequence, textPaint2.getFontMetricsInt(), Math.min(Utils.dpToPxRounded(20.0f), (int) textPaint2.getTextSize()), false, emojiCount);
        // Both are reset before the check, so a rebuilt item does not keep an old animation or
        // state.
        this.animatedEmoji = null;
        this.state = 0;
        // Animation is considered only for a text counted as exactly one emoji, with animated
        // emoji enabled in the preferences and no WebPage media. The text must equal one of the
        // strings below exactly. Each match creates a MessageMedia whose title names the
        // animation.
        if (!(emojiCount[0] != 1 || !AppPreferences.getInstance().isAnimatedEmoji() || (this.message.media instanceof WebPage))) {
            if (Utils.equalsNullSafe("\u2764\ufe0f", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "heart";
            } else if (Utils.equalsNullSafe("\ud83d\udc94", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "break_heart";
            } else if (Utils.equalsNullSafe("\ud83e\udda0", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "covid";
            } else if (Utils.equalsNullSafe("\u23f3", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "hour_glass";
            } else if (Utils.equalsNullSafe("\ud83e\udd10", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "zipper_mouth";
            } else if (Utils.equalsNullSafe("\ud83d\ude21", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "angry_big";
            } else if (Utils.equalsNullSafe("\ud83e\udd7a", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "sad_tear";
            } else if (Utils.equalsNullSafe("\ud83d\udc8e", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "diamond";
            }else if (Utils.equalsNullSafe("\u2614\ufe0f", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "umb_rain";
            }else if (Utils.equalsNullSafe("\ud83d\ude0a", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "blushing";
            } else if (Utils.equalsNullSafe("\ud83d\ude18", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "kissing";
            } else if (Utils.equalsNullSafe("\ud83d\ude0e", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "sun_glass";
            } else if (Utils.equalsNullSafe("\ud83e\udd76", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "cold_face";
            } else if (Utils.equalsNullSafe("\ud83d\ude31", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "fear_face";
            } else if (Utils.equalsNullSafe("\ud83d\udc40", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "eyes";
            } else if (Utils.equalsNullSafe("\ud83d\ude0b", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "sav_food";
            } else if (Utils.equalsNullSafe("\ud83e\udd24", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "drol_face";
            } else if (Utils.equalsNullSafe("\ud83d\ude30", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "anxious_face";
            } else if (Utils.equalsNullSafe("\ud83d\ude2d", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "crying";
            } else if (Utils.equalsNullSafe("\ud83e\udd28", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "raised_eye";
            } else if (Utils.equalsNullSafe("\u2615\ufe0f", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "coffee";
            } else if (Utils.equalsNullSafe("\ud83c\udf7b", charSequence)) {
                this.animatedEmoji = new MessageMedia();
                this.animatedEmoji.title = "beer";
            }
        }
        // Animated items get state 3 and no StaticLayout, so nothing is cached for them. All
        // others get enlarged emoji spans, a layout and a new snapshot.
        if (this.animatedEmoji == null) {
            applyEmojiSpans(emojiCount);
            buildLayout(narrow, textPaint2, function);
            LayoutSnapshot snapshot = new LayoutSnapshot();
            LayoutSnapshot.setText(snapshot, this.text);
            LayoutSnapshot.setHeight(snapshot, this.textHeight);
            LayoutSnapshot.setLineCount(snapshot, this.lineCount);
            LayoutSnapshot.setMaxWidth(snapshot, this.maxLineWidth);
            LayoutSnapshot.setLastLineWidth(snapshot, this.lastLineWidth);
            LayoutSnapshot.setSpanCount(snapshot, this.spanCount);
            LayoutSnapshot.setLayout(snapshot, this.layout);
            LayoutSnapshot.setScreenWidth(snapshot, this.screenWidth);
            LayoutSnapshot.setDensity(snapshot, this.density);
            LayoutSnapshot.setFontSize(snapshot, this.fontSize);
            LayoutSnapshot.setSystemEmoji(snapshot, this.systemEmojiPreferred);
            layoutCache.put(Long.valueOf(this.message.id), snapshot);
        } else {
            this.state = 3;
        }
        return true;
    }

    /**
     * Texts with one to three emojis have their emoji spans regrown: 36dp for one, 32dp for two
     * and 28dp for three. Larger counts keep the inline size. The switch also records the count in
     * emojiSizeMode.
     */
    private void applyEmojiSpans(int[] emojiCount) {

        if (emojiCount != null && emojiCount[0] >= 1 && emojiCount[0] <= 3) {
            Paint paint;
            int size;
            switch (emojiCount[0]) {
                case 1:
                    paint = ThemeColors.emojiPaintLarge;
                    size = Utils.dpToPxRounded(36.0f);
                    this.emojiSizeMode = 1;
                    break;
                case 2:
                    paint = ThemeColors.emojiPaintMedium;
                    size = Utils.dpToPxRounded(32.0f);
                    this.emojiSizeMode = 2;
                    break;
                case 3:
                    paint = ThemeColors.emojiPaintSmall;
                    size = Utils.dpToPxRounded(28.0f);
                    this.emojiSizeMode = 3;
                    break;
                default:
                    paint = null;
                    size = 0;
                    break;
            }
            if (paint != null) {
                EmojiFormatter.EmojiSpan[] spans = ((Spannable) this.text).getSpans(0, this.text.length(), EmojiFormatter.EmojiSpan.class);
                if (spans != null) {
                    for (EmojiFormatter.EmojiSpan span : spans) {
                        span.updateMetrics(paint.getFontMetricsInt(), size);
                    }
                }
            }
        }
    }

    /**
     * Turns text into a SpannableStringBuilder so links and entity spans can be attached, lays it
     * out at the computeWidth width, and cuts texts that are too tall. On a layout exception it
     * logs and returns, keeping the previous layout and sizes.
     */
    private void buildLayout(boolean narrow, TextPaint tp, Function<Integer, User> contactLookup) {
        Layout layout;
        if (this.type == 0 && !TextUtils.isEmpty(this.text)) {
            int width = computeWidth(narrow);
            this.text = SpannableStringBuilder.valueOf(this.text);
            this.spanCount = 0;
            // spanCount adds up the links found and the entity spans applied.
            this.spanCount += KeyboardUtils.addLinks((Spannable) this.text);
            if (this.message.entities != null && this.message.entities.size() > 0) {
                // The one-element array lets applyEntitySpans hand back a replaced text.
                CharSequence[] charSequenceArr = new CharSequence[1];
                charSequenceArr[0] = this.text;
                this.spanCount += KeyboardUtils.applyEntitySpans(charSequenceArr, this.message.entities, contactLookup);
                this.text = charSequenceArr[0];
            }
            try {
                // Without spans, or before API 23 where StaticLayout.Builder does not exist, the
                // plain constructor is used. Otherwise break strategy 1 is high-quality breaking,
                // and hyphenation frequency 0 is none.
                if (this.spanCount <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    layout = new StaticLayout(this.text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                } else {
                    CharSequence source = this.text;
                    layout = StaticLayout.Builder.obtain(source, 0, source.length(), tp, width).setBreakStrategy(1)
                            .setHyphenationFrequency(0).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                }
                this.layout = layout;
            } catch (Exception e) {
                AppLog.logException(e);
                return;
            }
            this.textHeight = this.layout.getHeight();
            this.lineCount = this.layout.getLineCount();
            // Very long texts are cut at the popup height and end with a "see all" link
            if (!isPlaceholderTime() && Utils.popupHeight > 0.0f && this.textHeight >= Utils.screenSize.y) {
                // Text at least as tall as the screen is cut to the lines that fit popupHeight.
                // For 3000 pixels over 100 lines, each line is 30 pixels, and a popupHeight of 900
                // makes line index 29 the last kept line.
                int lineHeight = this.textHeight / this.lineCount;
                int lastLine = ((int) Math.ceil((double) (Utils.popupHeight / lineHeight))) - 1;
                float lineLeft = this.layout.getLineLeft(lastLine);
                // A line left of 0 is replaced by the line width, so the cut falls at the end of
                // that line rather than at its start.
                if (lineLeft == 0.0f) {
                    lineLeft = this.layout.getLineWidth(lastLine);
                }
                int offsetForHorizontal = this.layout.getOffsetForHorizontal(lastLine, lineLeft);
                String concat = " " + AppShell.getLocalizedString(R.string.see_all);
                // Three characters before the offset are dropped to make room for the ellipsis.
                SpannableStringBuilder append = new SpannableStringBuilder(this.text.subSequence(0, Math.max(0, offsetForHorizontal - 3))).append("\u2026");
                int length = append.length();
                append.append(concat);
                // The color span starts one past the ellipsis, skipping the space. Flag 33 is
                // SPAN_EXCLUSIVE_EXCLUSIVE.
                append.setSpan(new ForegroundColorSpan(ThemeColors.resolveColor(ThemeColors.linkColor)), length + 1, append.length(), 33);
                this.text = append;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.layout = StaticLayout.Builder.obtain(append, 0, append.length(), tp, width)
                            .setBreakStrategy(1).setHyphenationFrequency(0)
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                } else {
                    this.layout = new StaticLayout(this.text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                }
                this.textHeight = this.layout.getHeight();
                this.lineCount = this.layout.getLineCount();
                // The see-all tail counts as one more span.
                this.spanCount++;
            }
            this.maxLineWidth = 0;
            if (this.lineCount > 0) {
                // Widths are rounded up, and lastLineWidth takes the last line's width. Both are
                // then capped at the layout width.
                for (int i = 0; i < this.lineCount; i++) {
                    float lineWidth = this.layout.getLineWidth(i);
                    if (lineWidth > ((float) this.maxLineWidth)) {
                        this.maxLineWidth = (int) Math.ceil((double) lineWidth);
                    }
                    if (i == this.lineCount - 1) {
                        this.lastLineWidth = (int) Math.ceil((double) lineWidth);
                    }
                }
            }
            this.maxLineWidth = Math.min(width, this.maxLineWidth);
            this.lastLineWidth = Math.min(width, this.lastLineWidth);
        }
    }

    /**
     * Records the metrics the new layout depends on, then derives the width: screen width minus
     * 104dp, minus another 52dp for incoming messages when narrow. At 1080 pixels and density 3
     * that is 768 pixels, or 612 for an incoming message in a narrow layout.
     */
    private int computeWidth(boolean narrow) {
        this.fontSize = DataManager.getInstance().getFontSize();
        this.screenWidth = Utils.screenSize.x;
        this.density = Utils.density;
        this.systemEmojiPreferred = DataManager.getInstance().isSystemEmojiPreferred();
        int width = this.screenWidth - Utils.dpToPxRounded(104.0f);
        return (isSentByMe() || !narrow) ? width : width - Utils.dpToPxRounded(52.0f);
    }

    public Layout getLayout() {
        if (this.layout == null) {
            return null;
        }
        // Uses the same drift test as prepareLayout. Once the width has moved by more than 52dp or
        // the density or font size has changed, the layout is dropped and null returned, and the
        // caller must lay out again.
        if (((float) Math.abs(Utils.screenSize.x - this.screenWidth)) > ((float) Utils.dpToPxRounded(52.0f)) || this.density != Utils.density || this.fontSize != DataManager.getInstance().getFontSize()) {
            this.layout = null;
        }
        return this.layout;
    }

    /**
     * Holds everything prepareLayout needs to restore an item without laying out again, plus the
     * metrics used to test the restored layout for staleness. The accessors are static, and the
     * outer class reads and writes the fields only through them.
     */
    private static class LayoutSnapshot {
        private CharSequence text;
        private int height;
        private int lineCount;
        private int maxWidth;
        private int lastLineWidth;
        private int spanCount;
        private Layout layout;
        private int screenWidth;
        private float density;
        private float fontSize;
        private boolean systemEmoji;

        static CharSequence getText(LayoutSnapshot a) { return a.text; }
        static void setText(LayoutSnapshot a, CharSequence v) { a.text = v; }
        static int getHeight(LayoutSnapshot a) { return a.height; }
        static void setHeight(LayoutSnapshot a, int v) { a.height = v; }
        static int getLineCount(LayoutSnapshot a) { return a.lineCount; }
        static void setLineCount(LayoutSnapshot a, int v) { a.lineCount = v; }
        static int getMaxWidth(LayoutSnapshot a) { return a.maxWidth; }
        static void setMaxWidth(LayoutSnapshot a, int v) { a.maxWidth = v; }
        static int getLastLineWidth(LayoutSnapshot a) { return a.lastLineWidth; }
        static void setLastLineWidth(LayoutSnapshot a, int v) { a.lastLineWidth = v; }
        static int getSpanCount(LayoutSnapshot a) { return a.spanCount; }
        static void setSpanCount(LayoutSnapshot a, int v) { a.spanCount = v; }
        static Layout getLayout(LayoutSnapshot a) { return a.layout; }
        static void setLayout(LayoutSnapshot a, Layout v) { a.layout = v; }
        static int getScreenWidth(LayoutSnapshot a) { return a.screenWidth; }
        static void setScreenWidth(LayoutSnapshot a, int v) { a.screenWidth = v; }
        static float getDensity(LayoutSnapshot a) { return a.density; }
        static void setDensity(LayoutSnapshot a, float v) { a.density = v; }
        static float getFontSize(LayoutSnapshot a) { return a.fontSize; }
        static void setFontSize(LayoutSnapshot a, float v) { a.fontSize = v; }
        static boolean isSystemEmoji(LayoutSnapshot a) { return a.systemEmoji; }
        static void setSystemEmoji(LayoutSnapshot a, boolean v) { a.systemEmoji = v; }
    }

    /** The MIME type of the message's media; null without media. */
    public String getMimeType() {
        return message.media == null ? null : message.media.mimeType;
    }

    /** Adapter position while bound in a list, else -1. */
    public int position = -1;
    /** The caption is shown whole rather than cut to a few lines. */
    public boolean showFullText;

    public boolean isOut() {
        return isSentByMe();
    }

    public boolean isOutgoing() {
        return isSentByMe();
    }

    public boolean isUnread() {
        return isUnread(this.message);
    }

    public void markRead() {
        clearUnread();
    }

    /** 1 for our own messages, 0 for received ones. */
    public int getDirection() {
        return isSentByMe() ? 1 : 0;
    }

    /** The chat of a group dialog, null for a one-to-one dialog. */
    public Chat getChat() {
        long dialogId = getDialogId();
        return dialogId < 0 ? ChatManager.getInstance().getChatById(-dialogId) : null;
    }

    public boolean isService() {
        return isServiceMessage();
    }

    /** Acknowledged by the server: a server id and no send in progress or failed. */
    public boolean isSent() {
        return getId() > 0 && !isSending() && !isFailed();
    }

    /** Its file still goes up with the message. */
    public boolean isUploadPending() {
        return isSending() && this.message.attachPath != null && !this.message.attachPath.isEmpty();
    }

    public boolean isSeen() {
        return !isUnreadFlag();
    }

    public boolean isPlayed() {
        // A playedDate of 0 means not played.
        return this.message.playedDate != 0;
    }

    public boolean isForwarded() {
        // Any non-zero fwdFromId marks a forward.
        return this.message.fwdFromId != 0;
    }

    public boolean hasText() {
        // True for non-blank message text or, when there is media, a non-blank caption.
        return !Utils.isBlank(this.message.text) || (!hasNoMedia() && !Utils.isBlank(this.message.media.caption));
    }

    public boolean hasMedia() {
        return !hasNoMedia();
    }

    public boolean isPhoto() {
        return this.type == 8;
    }

    public boolean isVideo() {
        return this.type == 9;
    }

    public boolean isVisualMedia() {
        return isImageOrVideo();
    }

    /** Voice notes and music. */
    public boolean isAudio() {
        return this.type == 13 || this.type == 14;
    }

    public boolean isVoice() {
        return isVoiceNote();
    }

    public boolean isGif() {
        return this.type == 11 && this.state == 2;
    }

    public boolean isDocument() {
        // Type 11 that is not a GIF, so file stickers (state 1) count as documents here too,
        // unlike in isSticker.
        return this.type == 11 && !isGif();
    }

    /** Seconds; a received voice note or audio file brings them as its position. */
    public int getDuration() {
        // A non-zero media.duration takes precedence over position.
        return hasNoMedia() ? 0 : this.message.media.duration != 0 ? this.message.media.duration : this.message.media.position;
    }

    /** The recorder's levels of a voice note, else null. */
    public byte[] getWaveform() {
        return isVoiceNote() ? this.message.media.extra : null;
    }

    /** Whether the file is on this device (downloaded or still the one sent). */
    public boolean hasMediaFile() {
        return this.hasMediaFile || this.hasLocalFile || this.downloaded;
    }

    /** Checks the files again once a download ended. */
    public void resetDownload() {
        checkFiles();
    }

    public static String getFileKey(MessageMedia media) {
        // Static form of the instance getFileKey, taking the media directly.
        return getMediaUrl(media);
    }

    /** The file's own name, else the name of the file it is saved as. */
    public String getFileName() {
        if (!hasNoMedia() && !Utils.isBlank(this.message.media.fileName)) {
            return this.message.media.fileName;
        }
        // Falls back to the name of the MediaFiles path, including when there is no media.
        return MediaFiles.getFileForMessage(this.message).getName();
    }

    /** A timed (self-destructing) message: its content is not copied or forwarded. */
    public boolean isSecret() {
        return message != null && message.ttl > 0;
    }

    /** Content that may not leave the chat (replies and forwards are refused). */
    public boolean isProtected() {
        return isSecret();
    }

    /** The content could not be shown by this version (an unknown kind of message). */
    public boolean unsupported;

    /**
     * Keeps a layout built outside prepareLayout (a media caption, set in layout, text and the
     * size fields) in the shared cache, so the next bind reuses it.
     */
    public void onLayoutCached() {
        // Returns without storing when there is no layout or the message id is 0. The line count
        // is read from the layout itself, and the screen width recorded is the live one rather
        // than screenWidth.
        if (this.layout == null || this.message == null || this.message.id == 0) {
            return;
        }
        LayoutSnapshot snapshot = new LayoutSnapshot();
        LayoutSnapshot.setText(snapshot, this.text);
        LayoutSnapshot.setHeight(snapshot, this.textHeight);
        LayoutSnapshot.setLineCount(snapshot, this.layout.getLineCount());
        LayoutSnapshot.setMaxWidth(snapshot, this.maxLineWidth);
        LayoutSnapshot.setLastLineWidth(snapshot, this.lastLineWidth);
        LayoutSnapshot.setSpanCount(snapshot, this.spanCount);
        LayoutSnapshot.setLayout(snapshot, this.layout);
        LayoutSnapshot.setScreenWidth(snapshot, Utils.screenSize.x);
        LayoutSnapshot.setDensity(snapshot, this.density);
        LayoutSnapshot.setFontSize(snapshot, this.fontSize);
        LayoutSnapshot.setSystemEmoji(snapshot, this.systemEmojiPreferred);
        layoutCache.put(Long.valueOf(this.message.id), snapshot);
    }
}
