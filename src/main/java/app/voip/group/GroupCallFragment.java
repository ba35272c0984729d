/*
 * Shows a running group voice call as a full-screen fragment: a grid of participant tiles with
 * section headers, a bar pinned to the bottom edge, a row of call buttons, and a badge counting
 * raised hands. It also offers dialogs for invites, the invite link, the blacklist, recording, the
 * call title and pinned text, and leaving. onCreate takes the live call state from VoIPService and
 * builds a local participant entry; onViewCreated wires the list, the buttons and the EventBus
 * subscriptions, which onPause and onDestroyView remove again. Call-info events reread the shared
 * call state, rebuild ParticipantAdapter's position table and recompute micState, which decides
 * how the mic button looks and how it reacts to taps and press-and-hold. Requests are sent through
 * NetworkManager bound to sessionId, and their replies go to ChatManager as updates or are shown
 * as error dialogs.
 */
package app.voip.group;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.Navigator;
import app.base2.ToolbarFragment;
import calls.CallSnapshot;
import app.base.BackHandler;
import app.chat.detail.ChatDetailFragment;
import app.chat.message.Chat;
import app.chat.message.User;
import group.AudioTrack2;
import group.GroupMember;
import group.PendingMember;
import app.wire.core.Variant;
import app.people.NewGroupFragment;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.telecom.VoIPServiceControls;
import app.dispatch.ChatSyncManager;
import wire2.Envelope;
import app.ui.CallParticipantView;
import app.ui.HandRaiseRow;
import app.ui.StoryItemView;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;
import app.wire2.Message;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.MediaFormat;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;
import com.cyvevo.ondjoss.widget.ExpandableEditText;
import com.cyvevo.ondjoss.widget.PinnedPreviewView;
import com.cyvevo.ondjoss.widget.RoundedFrameLayout;
import net.lordatro.schema.BlacklistRequest;
import net.lordatro.schema.AccountsListRequest;
import net.lordatro.schema.EditGroupCallRequest;
import net.lordatro.schema.InviteParticipantsRequest;
import net.lordatro.schema.KickParticipantRequest;
import net.lordatro.schema.Participant;
import net.lordatro.schema.ParticipantsResponse;
import net.lordatro.schema.PhoneCallRequest;
import net.lordatro.schema.SystemServices;
import net.tl.WebPage;
import rpc.RpcError;
import sessionmanager.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GroupCallFragment extends ToolbarFragment implements VoIPService.CallEventListener, EventBus.EventListener, BackHandler {
    /**
     * Request code passed to the friend picker in inviteFriends; onDataReceived acts only on
     * results that carry this code.
     */
    private static final int REQUEST_INVITED = 1;
    /**
     * Gap in dp around participant tiles and at the sides of headers, converted to pixels once in
     * the item decoration.
     */
    private static final int GAP = 4;
    /**
     * Ceiling for the amplified mic level in updateVolume; dividing by it turns the level into a
     * 0..1 fraction that sizes the pulse around the mic button.
     */
    private static final int MAX_VALUE = 8500;

    /**
     * Accent red used for the active half of circle buttons, dialog labels, edit-text underlines
     * and the hand-raise warning state.
     */
    private final int accentColor = 0xFFE57373;
    /**
     * Unmutes through the service. It is posted 80 ms after a press-and-hold takes effect and
     * cancelled on release, so it is kept in a field to cancel the same instance.
     */
    private final Runnable unmuteTask = GroupCallFragment::applyUnmute;
    /**
     * Scheduled 300 ms after the mic button is pressed in state 0; a release before it runs turns
     * the press into a plain tap.
     */
    private final Runnable holdTask = this::startHoldTalk;

    private GroupCallLayout layout;
    /**
     * Chat hosting the call; refreshState replaces it with ChatManager's latest copy so the
     * isAdmin checks here use current data.
     */
    public Chat room;
    /**
     * Local user's entry built in onCreate; it gets its own tile while the user is missing from
     * participantsById and serves as the fallback wherever the map has no entry for the user.
     */
    private Participant selfParticipant;
    /**
     * Sequence number from NetworkManager that every request here is bound to; onDestroyView
     * passes it to postCancelRequestsForGuid.
     */
    private int sessionId;
    private ParticipantAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Call state taken from VoIPService.groupCall; its lists, maps and callInfo are read directly
     * throughout, and leaveRoom edits them.
     */
    public Chat.CallStateListener callState;

    /**
     * Target pulse size in 0..1 set by updateVolume; the mic button's draw animates its own value
     * toward it.
     */
    private float levelFraction;
    /**
     * Step per elapsed millisecond that the mic button's draw adds to its current pulse value
     * until it reaches levelFraction.
     */
    private float levelVelocity;
    /**
     * Time of the last mic-button draw in state 1, giving the elapsed milliseconds for the next
     * pulse step.
     */
    private long lastDrawTime;
    /**
     * Mic button state as setMicState renders it: 0 muted with "Hold and talk", 1 live with "TAP
     * to mute", 2 hand icon with "Muted by admin", 3 disabled with "Connecting...". Starts at 0.
     */
    private int micState = 0;
    /**
     * Service call mode; modes 1, 2, 5 and 6 put the mic button into state 3, any other mode
     * derives the state from the service.
     */
    private int callMode;

    /**
     * True from the press until holdTask runs or the press ends; on release it tells the button
     * the press was a tap.
     */
    private boolean holdPending;

    /**
     * True while a press-and-hold has unmuted the mic; a release then mutes again instead of
     * delivering a click.
     */
    private boolean holdActive;

    /**
     * Raised-hands sheet while open, otherwise null; the sheet's dismiss listener clears it.
     */
    private RequestsSheet requestsSheet;
    /**
     * Drops further invite-link taps while one request is in flight; cleared when the reply
     * arrives.
     */
    private boolean linkRequestPending = false;
    /**
     * Only dialogs shown with dismiss=true are stored here; refresh returns early while this one
     * is showing.
     */
    private AlertDialog errorDialog;

    /**
     * Own subclass so the item decoration can recognise header rows by type and give them a larger
     * top gap than tiles.
     */
    private static class HeaderTextView extends AppCompatTextView {

        public HeaderTextView(Context context) {
            super(context);
        }
    }

    /**
     * Pill-shaped badge above the control bar with a hand icon, a fixed label and a red circle
     * holding the raised-hand count. With no count it draws nothing and lets touches fall through
     * to views underneath.
     */
    private static class HandBadgeView extends View {
        private final String label;
        private final int labelWidth;
        private final int labelPadding = Utils.dpToPxRounded(8f);
        private final int circleInset = Utils.dpToPxRounded(24f);
        private final int circleSize = Utils.dpToPxRounded(32f);

        private final RectF bounds = new RectF();
        private final Drawable handIcon;
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint circlePaint;
        private String countText;

        /**
         * A count of 0 clears the text and hides the badge; 1 to 9 show the digit; anything above
         * 9 shows "9+". invalidate redraws with the new text.
         */
        public void setCount(int count) {
            countText = count == 0 ? null : (count > 9 ? "9+" : "" + count);
            invalidate();
        }

        public HandBadgeView(Context context) {
            super(context);

            textPaint.setTypeface(Fonts.getDefault());
            textPaint.setColor(ColorUtils.getResolvedColor(R.color.blue_grey_100));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(Utils.dpToPxRounded(14f));

            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(0xFFE57373);

            handIcon = ContextCompat.getDrawable(context, R.drawable.baseline_front_hand_white_24);
            label = getResources().getString(R.string.asking_to_speak);
            labelWidth = (int) Math.ceil(textPaint.measureText(label));
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Returning false leaves the event unconsumed, so the parent FrameLayout offers it to
            // the children beneath the hidden badge.
            if (countText == null) {
                return false;
            }
            return super.dispatchTouchEvent(event);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Same rule for direct touch handling, so a hidden badge never fires its click
            // listener.
            if (countText == null) {
                return false;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (countText == null)
                return;
            // One paint draws both the grey pill and the red circle, and one text paint draws both
            // texts, so colors are reset before each shape.
            circlePaint.setColor(Color.DKGRAY);
            // A 32dp corner radius on a 40dp-tall view rounds both ends fully into a pill.
            canvas.drawRoundRect(bounds, circleSize, circleSize, circlePaint);
            handIcon.setBounds(labelPadding, Utils.dpToPxRounded(8f),
                    handIcon.getIntrinsicWidth() + labelPadding, handIcon.getIntrinsicHeight() + Utils.dpToPxRounded(8f));
            handIcon.draw(canvas);
            textPaint.setColor(0xFFCFD8DC);
            // Subtracting half of descent plus ascent from the vertical centre centres the glyphs;
            // ascent is negative, so this moves the baseline down by about half the text height.
            canvas.drawText(label, getWidth() / 2, (int) (getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2f),
                    textPaint);
            circlePaint.setColor(0xFFE57373);
            // The count circle has a 24dp diameter and its centre sits 8dp plus 12dp in from the
            // right edge, matching the last two terms of onMeasure's width.
            canvas.drawCircle(getWidth() - labelPadding - circleInset / 2f, getHeight() / 2f, circleInset / 2f, circlePaint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(countText, getWidth() - labelPadding - circleInset / 2f, (int) (getHeight() / 2 -
                    (textPaint.descent() + textPaint.ascent()) / 2f), textPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is four 8dp paddings plus the 24dp circle, 56dp in all, plus the icon and
            // label widths; height is fixed at 40dp. The parent's measure specs are not consulted.
            setMeasuredDimension(labelPadding + handIcon.getIntrinsicWidth() + labelPadding + labelWidth + labelPadding +
                    circleInset + labelPadding, Utils.dpToPxRounded(40f));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Keeps the pill background covering the whole view after every resize.
            bounds.set(0, 0, w, h);
        }
    }

    /**
     * Lays the call out as consecutive sections: pinned text, the local user's tile while missing
     * from participantsById, speakers, listeners and invited users, each list after a header.
     * computePositions turns the call state into section indices, so every data change must go
     * through one of the rebuildAndNotify wrappers.
     */
    private class ParticipantAdapter extends RecyclerAdapters.AdapterDelegate {
        /**
         * Section positions; -1 marks an absent section, and the end indices are exclusive.
         */
        private int announcementPos;
        private int selfPos;
        private int speakerHeaderPos;
        private int speakerStart;
        private int speakerEnd;
        private int listenerHeaderPos;
        private int listenerStart;
        private int listenerEnd;
        private int invitedHeaderPos;
        private int invitedStart;
        private int invitedEnd;
        private int itemCount;

        /**
         * The grid has 60 spans (set in onViewCreated). Pinned text, headers and invited rows take
         * all 60; speaker tiles and the local tile (type 3) take 30, two per row; listener tiles
         * (type 4) take 20, three per row.
         */
        public int getSpanSize(int position) {
            int type = getItemViewType(position);
            if (type == 5 || type == 2 || type == 1) {
                return layoutManager.getSpanCount();
            }

            if (type != 3)
                return layoutManager.getSpanCount() / 3;

            return layoutManager.getSpanCount() / 2;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            int type = holder.getItemViewType();

            // Only participant tiles react to selection; headers, pinned text and invited rows
            // stay inert, and so does the user's own tile.
            if (type != 3 && type != 4) {
                return false;
            }

            return !((CallParticipantView) holder.itemView).isLocalUser();
        }

        /**
         * True only when the local tile is shown and a service exists that has not joined yet;
         * updateTitle then counts the user once more.
         */
        public boolean isSelfPending() {
            if (selfPos < 0) {
                return false;
            }
            if (VoIPService.getInstance() == null) {
                return false;
            }
            return !VoIPService.getInstance().isJoined();
        }

        /**
         * Must run before any notify call so getItemCount and getItemViewType agree with the call
         * state. Example: pinned text set, local user missing, 2 speakers, 3 listeners, no
         * invited: pinned 0, local 1, speaker header 2, speakers 3 and 4 (start 3, end 5),
         * listener header 5, listeners 6 to 8, itemCount 9.
         */
        private void computePositions() {
            itemCount = 0;

            // itemCount++ hands out the next free position and then advances the counter.
            if (!Utils.isBlank(callState.callInfo.pinnedText)) {
                announcementPos = itemCount++;
            } else {
                announcementPos = -1;
            }

            if (callState.participantsById.indexOfKey(selfParticipant.userId) < 0) {
                selfPos = itemCount++;
            } else {
                selfPos = -1;
            }

            int listenersCount = callState.listeners.size();
            int invitedCount = callState.invitedParticipants.size();

            // The speaker header is left out only when speakers would be the sole list and no
            // pinned text is shown above them.
            if (callState.speakers.size() > 0) {
                if (announcementPos == -1 && listenersCount == 0 && invitedCount == 0) {
                    speakerHeaderPos = -1;
                } else {
                    speakerHeaderPos = itemCount++;
                }

                speakerStart = itemCount;
                itemCount += callState.speakers.size();
                speakerEnd = itemCount;
            } else {
                speakerHeaderPos = -1;
                speakerStart = -1;
                speakerEnd = -1;
            }

            if (listenersCount > 0) {
                listenerHeaderPos = itemCount++;

                listenerStart = itemCount;
                itemCount += listenersCount;
                listenerEnd = itemCount;
            } else {
                listenerHeaderPos = -1;
                listenerStart = -1;
                listenerEnd = -1;
            }

            if (invitedCount > 0) {
                invitedHeaderPos = itemCount++;

                invitedStart = itemCount;
                itemCount += invitedCount;
                invitedEnd = itemCount;
            } else {
                invitedHeaderPos = -1;
                invitedStart = -1;
                invitedEnd = -1;
            }
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Each wrapper recomputes positions first, because RecyclerView reads the count and view
         * types while it handles the notification.
         */
        public void rebuildAndNotifyDataSetChanged() {
            computePositions();
            notifyDataSetChanged();
        }

        public void rebuildAndNotifyItemRangeChanged(int positionStart, int itemCount) {
            computePositions();
            notifyItemRangeChanged(positionStart, itemCount);
        }

        public void rebuildAndNotifyItemRangeInserted(int positionStart, int itemCount) {
            computePositions();
            notifyItemRangeInserted(positionStart, itemCount);
        }

        public void rebuildAndNotifyItemRemoved(int position) {
            computePositions();
            notifyItemRemoved(position);
        }

        public void rebuildAndNotifyItemChanged(int position) {
            computePositions();
            notifyItemChanged(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Checks run in this order, and the -1 bounds of absent sections make their range
            // tests fail for any real position; anything left over must be the pinned text,
            // otherwise the position table no longer matches the data.
            if (position == selfPos || position >= speakerStart && position < speakerEnd)
                return 3;

            if (position == speakerHeaderPos || position == listenerHeaderPos || position == invitedHeaderPos)
                return 2;

            if (position >= listenerStart && position <= listenerEnd)
                return 4;

            if (position >= invitedStart && position < invitedEnd)
                return 5;

            if (position != announcementPos)
                throw new AssertionError("Fail to determine view type of position " + position);

            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.itemView instanceof CallParticipantView) {
                CallParticipantView v = (CallParticipantView) holder.itemView;

                // participant stays null when the index falls outside the current lists, and the
                // view then keeps whatever it last showed.
                Participant participant = null;

                // The local tile always binds selfParticipant, not an entry from the call state.
                if (position == selfPos) {
                    participant = selfParticipant;
                } else if (holder.getItemViewType() == 3) {
                    int idx = position - speakerStart;

                    if (idx >= 0 && idx < callState.speakers.size())
                        participant = callState.speakers.get(idx);
                } else {
                    // A tile that is neither the local tile nor type 3 is a listener tile, indexed
                    // from listenerStart.
                    int idx = position - listenerStart;

                    if (idx >= 0 && idx < callState.listeners.size())
                        participant = callState.listeners.get(idx);
                }
                if (participant != null) {
                    v.bind(participant, callState);
                }
            } else if (holder.getItemViewType() == 2) {
                TextView headerView = (TextView) holder.itemView;

                if (position == speakerHeaderPos) {
                    int count = callState.speakers.size();
                    headerView.setText(GroupCallFragment.this.getResources().getQuantityString(R.plurals.__speaker_s, count, count));
                } else if (position == listenerHeaderPos) {
                    int count = callState.listeners.size();
                    headerView.setText(GroupCallFragment.this.getResources().getQuantityString(R.plurals.__listener_s, count, count));
                } else {
                    int count = callState.invitedParticipants.size();
                    headerView.setText(GroupCallFragment.this.getResources().getQuantityString(R.plurals.__invited_s, count, count));
                }
            } else if (holder.getItemViewType() == 5) {
                StoryItemView v = (StoryItemView) holder.itemView;
                // Invited rows map directly: the position minus invitedStart indexes
                // invitedParticipants.
                v.setData(callState.invitedParticipants.get(position - invitedStart));
            } else if (holder.getItemViewType() == 1) {
                PinnedPreviewView v = (PinnedPreviewView) holder.itemView;
                v.setContent(callState.getPinnedText(), callState.callInfo.webPage);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType 4 passes true to build a listener tile. Activating a tile and asking for
            // more both open the same participant menu.
            if (viewType == 3 || viewType == 4) {
                RoundedFrameLayout v = new CallParticipantView(parent.getContext(), viewType == 4) {
                    @Override
                    protected void onActivated(CallParticipantView v) {
                        GroupCallFragment.this.showParticipantMenu(v);
                    }

                    @Override
                    protected void onMoreRequested(CallParticipantView v) {
                        GroupCallFragment.this.showParticipantMenu(v);
                    }
                };
                v.setCornerRadius(Utils.dpToPxRounded(8f));
                return new ItemViewHolder(v);
            }

            if (viewType == 2) {
                HeaderTextView v = new HeaderTextView(parent.getContext());
                v.setTextColor(0xFF979D9F);
                v.setTypeface(Fonts.getDefault());
                v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                v.setMinHeight(Utils.dpToPxRounded(25f));
                v.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Utils.dpToPxRounded(25f)));
                v.setMaxLines(1);
                v.setEllipsize(TextUtils.TruncateAt.END);
                v.setSingleLine();
                return new ItemViewHolder(v);
            }

            if (viewType == 5) {
                StoryItemView v = new StoryItemView(parent.getContext());
                v.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ItemViewHolder(v);
            }

            if (viewType == 1) {
                PinnedPreviewView v = new PinnedPreviewView(parent.getContext()) {
                    @Override
                    protected void onQuoteClicked(WebPage webPage) {
                        // Links the media component recognises open in its own viewer on API 17
                        // and up; every other link goes to an external ACTION_VIEW intent.
                        if (MediaFormat.isSupportedUrl(webPage.url) != null
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            MediaFormat.createDescriptor(webPage.url, webPage.width, webPage.height)
                                    .show(GroupCallFragment.this.getChildFragmentManager(), MediaFormat.DEFAULT_TAG);
                            return;
                        }
                        GroupCallFragment.this.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(webPage.url)));
                    }
                };
                v.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ItemViewHolder(v);
            }

            // Reached only for a view type that getItemViewType never returns.
            throw new RuntimeException("Unknown view type " + viewType);
        }
    }

    /**
     * Root view of the fragment: the participant list fills it, a call bar sits at the bottom
     * edge, the action buttons are centred at the bottom, and the hand badge floats just above
     * them. Child views are reached through its fields.
     */
    private static class GroupCallLayout extends FrameLayout {
        private final RecyclerAdapters participantList;
        private final VoIPActivity.CallHeaderView bottomBar;
        private final VoIPActivity.CallActionsView controlBar;
        private final HandBadgeView handBadge;

        /**
         * Pushes each child inside the system bar insets: the two bars keep 8dp or 12dp beyond
         * them, the list matches them exactly, and the badge stays controlBar.getPreferredWidth()
         * plus 24dp above the bottom inset. Consuming the insets stops children from applying them
         * again.
         */
        @TargetApi(20)
        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
            p.bottomMargin = insets.getSystemWindowInsetBottom() + Utils.dpToPxRounded(8f);
            p.topMargin = insets.getSystemWindowInsetTop() + Utils.dpToPxRounded(8f);

            p = (FrameLayout.LayoutParams) controlBar.getLayoutParams();
            p.bottomMargin = insets.getSystemWindowInsetBottom() + Utils.dpToPxRounded(12f);
            p.topMargin = insets.getSystemWindowInsetTop() + Utils.dpToPxRounded(8f);

            p = (FrameLayout.LayoutParams) participantList.getLayoutParams();
            p.bottomMargin = insets.getSystemWindowInsetBottom();
            p.topMargin = insets.getSystemWindowInsetTop();

            p = (FrameLayout.LayoutParams) handBadge.getLayoutParams();
            p.bottomMargin = insets.getSystemWindowInsetBottom() + controlBar.getPreferredWidth() + Utils.dpToPxRounded(24f);

            return insets.consumeSystemWindowInsets();
        }

        public GroupCallLayout(Context context) {
            super(context);

            // Children are not clipped, so the mic button's pulse ring can draw past its own
            // bounds.
            setClipToPadding(false);
            setClipChildren(false);

            setBackgroundColor(0xFF101D24);

            participantList = new ODRecyclerView(context);
            addView(participantList, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, Utils.dpToPxRounded(6f), 0,
                    Utils.dpToPxRounded(6f), 0));

            bottomBar = new VoIPActivity.CallHeaderView(context);
            addView(bottomBar, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM, Utils.dpToPxRounded(8f), Utils.dpToPxRounded(8f),
                    Utils.dpToPxRounded(8f), Utils.dpToPxRounded(8f)));
            bottomBar.setForGroup(true);
            bottomBar.setDetailsVisible(false);

            controlBar = new VoIPActivity.CallActionsView(context);
            addView(controlBar, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Utils.dpToPxRounded(8f),
                    Utils.dpToPxRounded(8f), Utils.dpToPxRounded(8f), Utils.dpToPxRounded(12f)));
            // Button 1 shows a record icon; onViewCreated wires it to onMicButtonClick, which
            // opens the recording dialog.
            controlBar.buttons[1].setImageResource(R.drawable.baseline_radio_button_checked_black_24);

            handBadge = new HandBadgeView(context);
            addView(handBadge, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0, 0,
                    controlBar.getPreferredWidth() + Utils.dpToPxRounded(20f)));
            handBadge.countText = "9";
        }
    }

    public GroupCallFragment() {

    }

    /**
     * Package-level entry points that let other classes in this package trigger this fragment's
     * private dialogs and actions.
     */
    static void openInviteFriends(GroupCallFragment fragment) {
        fragment.inviteFriends();
    }

    static void openInviteLink(GroupCallFragment fragment) {
        fragment.requestInviteLink();
    }

    static void openBlacklist(GroupCallFragment fragment) {
        fragment.showBlacklist();
    }

    static void openHandSettings(GroupCallFragment fragment, boolean raiseHand) {
        fragment.showHandSettingDialog(raiseHand);
    }

    static void openSubjectEditor(GroupCallFragment fragment, boolean pinnedText) {
        fragment.showSubjectDialog(pinnedText);
    }

    static void toggleNoiseSuppression(GroupCallFragment fragment) {
        fragment.toggleSetting();
    }

    /**
     * A static method, so the leave dialog can run without a fragment. discardReason is 1 when
     * ending for everyone and 0 otherwise. The user's own entry is removed and the participant
     * count lowered locally, so lists and counts change before any server update. The call service
     * hangs up after onLeave has run.
     */
    private static void leaveRoom(Chat.CallStateListener state, boolean endForAll, Runnable onLeave) {
        if (VoIPService.getInstance() != null) {
            VoIPService.getInstance().setDiscardReason(endForAll ? 1 : 0);
        }
        if (state != null) {
            // The user's entry is removed from both the id map and the list so the two stay in
            // step.
            int myUserId = AppPreferences.getInstance().getCurrentUserVersion();
            Participant self = state.participantsById.get(myUserId);
            if (self != null) {
                state.participantsById.delete(myUserId);
                state.allParticipants.remove(self);
                state.callInfo.participantsCount--;
            }
        }
        // onLeave runs while the service still exists, before hangUp is requested.
        if (onLeave != null) {
            onLeave.run();
        }

        if (VoIPService.getInstance() != null) {
            VoIPService.getInstance().hangUp();
        }
    }

    /**
     * Collects the id of every current participant so the picker leaves them out, then opens it
     * for a result; the chosen ids come back in onDataReceived under REQUEST_INVITED.
     */
    private void inviteFriends() {
        int[] exclude = new int[callState.allParticipants.size()];
        for (int a = 0; a < callState.allParticipants.size(); a++) {
            exclude[a] = callState.allParticipants.get(a).userId;
        }
        Bundle bundle = new Bundle();
        bundle.putIntArray("to_exclude", exclude);
        bundle.putString("android.intent.extra.TITLE", getString(R.string.invite_friend));
        Navigator.openFragmentForResult(getActivity(), NewGroupFragment.class, bundle,
                REQUEST_INVITED, this);
    }

    /**
     * Joins a slug to the chat base URL, e.g. slug "abc" gives baseUrl + "/talk/abc".
     */
    private String inviteLink(String slug) {
        return ChatManager.getInstance().baseUrl + "/talk/" + slug;
    }

    /**
     * Returns canManage of the user's own entry, or of selfParticipant when the map has no entry
     * yet; setMicState uses it to choose colors for state 2 when hand raising is on.
     */
    private boolean isParticipantMuted() {
        Participant participant = callState.participantsById.get(AppPreferences.getInstance().getCurrentUserVersion());

        if (participant != null) {
            return participant.canManage;
        } else {
            return selfParticipant.canManage;
        }
    }

    /**
     * True once the lifecycle has reached STARTED; setMode and snapshot events pass it on to
     * setMicStateInternal.
     */
    private boolean isStarted() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Example: an unmuted level of 1.0 gives 4000, so levelFraction is 4000/8500, about 0.47; a
     * level of 3 gives 12000, clamped to 8500, so 1.0. A muted or missing service gives 0.
     * Invalidating button 2 makes its draw animate toward the new fraction.
     */
    private void updateVolume(float level) {
        float amplified = (VoIPService.getInstance() == null || VoIPService.getInstance().isMuted() ? 0F : level) * 4000f;

        levelFraction = Math.min(MAX_VALUE, amplified) / MAX_VALUE;
        levelVelocity = (levelFraction - amplified) / 450f;

        layout.controlBar.buttons[2].invalidate();
    }

    private void onCreateRoomError(RpcError error) {
        showErrorMessage(error.errorMessage, false);
    }

    /**
     * Stores each checkbox toggle so the positive button can read the final choice after the
     * dialog closes.
     */
    private static void recordCheckedItem(SparseBooleanArray selected, DialogInterface dialog, int item, boolean isChecked) {
        selected.put(item, isChecked);
    }

    /**
     * An open sheet is refreshed in place, or closed when no hands remain; otherwise a new sheet
     * is created, and its dismiss listener clears the field so the next click builds a fresh one.
     */
    private void showRequestsSheet() {
        if (requestsSheet != null && requestsSheet.isShowing()) {
            requestsSheet.refreshOrDismiss();
        } else {
            requestsSheet = new RequestsSheet(requireContext());
            requestsSheet.setOnDismissListener(this::clearRequestsSheet);
            requestsSheet.show();
        }
    }

    private void clearRequestsSheet(DialogInterface dialog) {
        requestsSheet = null;
    }

    /**
     * A reply goes to ChatManager as an update; an error is handed through Utils.post before a
     * dialog is built for it.
     */
    private void onMessageSent(Message res, RpcError error) {
        if (res != null) {
            AppLog.logMessage("" + res);
            ChatManager.getInstance().processUpdate(res, false);
        } else if (error != null) {
            Utils.post(() -> onCreateRoomError(error));
        }
    }

    /**
     * Maps a server error code to a message. ROOM_NOT_FOUND, ROOM_FINISHED, ROOM_EXISTS,
     * NOT_MEMBER, CAN_NOT_MANAGE_CALLS and USER_LEFT also mark the chat closed; MAX_REACHED,
     * PEER_KICKED, ROOM_FULL, NOT_ADMIN and ACCESS_DENIED only show text. Any other code shows the
     * generic message with the raw code on a second line.
     */
    private void showErrorMessage(String code, boolean dismiss) {
        int resId;
        String title;
        boolean endChat;

        if ("ROOM_NOT_FOUND".equals(code)) {
            resId = R.string.brivovia_error_room_not_found;
            title = getString(resId);
            endChat = true;
        } else if ("ROOM_FINISHED".equals(code)) {
            resId = R.string.brivovia_error_room_finished;
            title = getString(resId);
            endChat = true;
        } else if (!"ROOM_EXISTS".equals(code)) {
            if ("MAX_REACHED".equals(code)) {
                resId = R.string.brivovia_error_max_reached;
                title = getString(resId);

                endChat = false;
            } else if ("PEER_KICKED".equals(code)) {
                resId = R.string.brivovia_error_peer_kicked;
                title = getString(resId);

                endChat = false;
            } else if ("ROOM_FULL".equals(code)) {
                resId = R.string.brivovia_error_room_full;
                title = getString(resId);

                endChat = false;
            } else if ("NOT_MEMBER".equals(code)) {
                resId = R.string.brivovia_error_not_member;
                title = getString(resId);

                endChat = true;
            } else if ("NOT_ADMIN".equals(code)) {
                resId = R.string.brivovia_error_not_admin;
                title = getString(resId);

                endChat = false;
            } else if ("CAN_NOT_MANAGE_CALLS".equals(code)) {
                resId = R.string.brivovia_error_can_not_manage_calls;
                title = getString(resId);

                endChat = true;
            } else if ("USER_LEFT".equals(code)) {
                resId = R.string.brivovia_error_user_left;
                title = getString(resId);

                endChat = true;
            } else if ("ACCESS_DENIED".equals(code)) {
                resId = R.string.brivovia_error_access_denied;
                title = getString(resId);

                endChat = false;
            } else {
                title = getString(R.string.error_when_process) + "\n" + code;

                endChat = false;
            }
        } else {
            resId = R.string.brivovia_error_room_exists;
            title = getString(resId);

            endChat = true;
        }

        // Closing the chat happens before the dialog appears, whichever way the user dismisses it.
        if (endChat) {
            ChatManager.getInstance().setChatClosed(room.id, 0, true);
        }

        AlertDialog.Builder builder = DialogBuilder.create(requireContext());
        builder.setMessage(title);
        builder.setPositiveButton("OK", null);
        builder.setOnDismissListener(dialog -> onErrorDismiss(dismiss, dialog));
        // With dismiss the dialog is kept in errorDialog, which makes refresh return early while
        // it shows; closing it runs onErrorDismiss. Exceptions from show are printed rather than
        // thrown.
        if (dismiss) {
            errorDialog = builder.create();
            try {
                errorDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            builder.show();
        }
    }

    /**
     * Calls the superclass refresh directly, skipping the errorDialog check in this class's
     * refresh; any exception it raises is swallowed.
     */
    private void onErrorDismiss(boolean dismiss, DialogInterface dialog) {
        if (dismiss) {
            try {
                GroupCallFragment.super.refresh();
            } catch (Throwable ignore) {

            }
        }
    }

    public static void launch(Activity activity) {
        Navigator.openFragment(activity, new GroupCallFragment());
    }

    /**
     * Static, so the unmuteTask field can reference it without an instance.
     */
    private static void applyUnmute() {
        VoIPService.getInstance().updateMute(false, true, false);
    }

    /**
     * Requires connection state 3. A link already cached on the call state is shown at once;
     * otherwise a single request fetches it, and linkRequestPending makes further taps return
     * until the reply arrives.
     */
    private void requestInviteLink() {
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            showErrorCode(R.string.error_occur);
            return;
        }
        String link = callState.inviteLink;
        if (link != null) {
            showInviteLinkDialog(link);
        } else {
            if (linkRequestPending) {
                return;
            }
            linkRequestPending = true;
            PhoneCallRequest request = new PhoneCallRequest();
            request.callId = callState.getChatId();
            request.enabled = false;

            int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> onInviteLinkResponse(response, error));
            NetworkManager.getInstance().bindRequestToGuid(reqId, this.sessionId);
        }
    }

    /**
     * Defers reply handling through Utils.post before any field is touched or a dialog is shown.
     */
    private void onInviteLinkResponse(SystemServices response, RpcError error) {
        Utils.post(() -> onInviteLinkLoaded(error, response));
    }

    /**
     * The pending flag is cleared on success and error alike so a later tap can retry. On success
     * the reply's callId becomes the link slug and is cached on the shared call state for later
     * taps.
     */
    private void onInviteLinkLoaded(RpcError error, SystemServices response) {
        linkRequestPending = false;
        if (error == null) {
            showInviteLinkDialog(callState.inviteLink = String.valueOf(response.callId));
        }
    }

    /**
     * Runs 300 ms into a press in state 0. If the press is still pending it gives haptic feedback,
     * shows the live state and unmutes 80 ms later. Without a service it returns with the flags
     * unchanged, and the release then clears holdPending.
     */
    private void startHoldTalk() {
        if (holdPending) {
            if (VoIPService.getInstance() != null) {
                layout.controlBar.buttons[2].performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            } else {
                return;
            }

            setMicState(1, true);
            Utils.postWithDelay(unmuteTask, 80);

            holdPending = false;
            holdActive = true;
        }
    }

    /**
     * Offers copy, share and cancel; copy and share both use the full URL built by inviteLink.
     */
    private void showInviteLinkDialog(String link) {
        AlertDialog.Builder b = DialogBuilder.create(requireContext());
        b.setTitle(R.string.invite_link);
        b.setMessage(inviteLink(link));
        b.setPositiveButton(R.string.copy_link, (dialog, which) -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("brivovia_link", inviteLink(link));
            clipboard.setPrimaryClip(clip);
            showErrorCode(R.string.copied_to_clipboard);
        });
        b.setNegativeButton(R.string.cancel, null);
        b.setNeutralButton(R.string.share_link, (dialog, which) -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, inviteLink(link));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_link)));
        });

        b.show();
    }

    /**
     * Called by the service through speakingLevelListener. Each audio id is mapped to a
     * participant and, if that participant is a speaker, to an adapter position: speakerStart 3
     * and speaker index 1 give position 4. Levels are scaled by 100; tiles off screen have no
     * holder and are skipped.
     */
    private void updateSpeakingLevels(int[] ids, float[] levels, boolean[] voice) {
        for (int a = 0; a < ids.length; a++) {
            Participant participant = callState.participantsByAudioId.get(ids[a]);
            if (participant != null) {
                int pos = callState.speakers.indexOf(participant);
                if (pos >= 0) {
                    RecyclerView.ViewHolder holder = layout.participantList.findViewHolderForAdapterPosition(pos + adapter.speakerStart);
                    if (holder != null) {
                        ((CallParticipantView) holder.itemView).setAmplitude(levels[a] * 100f, false);
                    }
                }
            }
        }
    }

    /**
     * Returns false for placeholder tiles. For admins the call snapshot's group members set the
     * flags: a PendingMember entry sets pending, an AudioTrack2 entry sets muted.
     */
    private boolean showParticipantMenu(CallParticipantView v) {
        if (v.isPlaceholder()) {
            return false;
        }

        User su = v.getCurrentUser();
        Participant p = v.getParticipant();
        MenuBottomSheet sheet = new MenuBottomSheet(requireContext(), R.menu.group_call_context_menu_sheet);
        sheet.setHeaderVisible(true);
        sheet.setTitle(su.getDisplayName());

        boolean pending = false;
        boolean muted = false;

        if (room.isAdmin()) {
            CallSnapshot snapshot = ChatManager.getInstance().getCallSnapshot(callState.chatId);

            if (snapshot != null && snapshot.group != null) {
                for (int i = 0, size = snapshot.group.members.size(); i < size; i++) {
                    GroupMember m = snapshot.group.members.get(i);
                    if (m.userId == p.userId) {
                        pending = m instanceof PendingMember;
                        if (pending)
                            break;
                        muted = m instanceof AudioTrack2;
                        break;
                    }
                }
            }
        }

        // Captured now so onParticipantMenuItem can tell whether the permission changed while the
        // menu was open.
        final boolean canSpeak = p.canSpeak;

        // For an admin, when the member is not pending and not both snapshot-muted and muted:
        // without snapshot mute the menu offers detail, allow or deny by canSpeak, and kick; with
        // snapshot mute only detail and mute mic. Every other case offers only detail.
        if (room.isAdmin() && !pending && (!muted || !p.muted)) {
            if (!muted) {
                sheet.setMenuVisible(true);
                sheet.getMenu().findItem(R.id.action_brivovia_show_detail).setVisible(true);
                sheet.getMenu().findItem(R.id.action_brivovia_allow_talk).setVisible(!canSpeak);
                sheet.getMenu().findItem(R.id.action_brivovia_deny_talk).setVisible(canSpeak);
                sheet.getMenu().findItem(R.id.action_brivovia_item_mute_mic).setVisible(false);
                sheet.getMenu().findItem(R.id.action_brivovia_kick).setVisible(true);
            } else {
                sheet.getMenu().findItem(R.id.action_brivovia_show_detail).setVisible(true);
                sheet.getMenu().findItem(R.id.action_brivovia_allow_talk).setVisible(false);
                sheet.getMenu().findItem(R.id.action_brivovia_deny_talk).setVisible(false);
                sheet.getMenu().findItem(R.id.action_brivovia_item_mute_mic).setVisible(true);
                sheet.getMenu().findItem(R.id.action_brivovia_kick).setVisible(false);
            }
        } else {
            sheet.getMenu().findItem(R.id.action_brivovia_show_detail).setVisible(true);
            sheet.getMenu().findItem(R.id.action_brivovia_allow_talk).setVisible(false);
            sheet.getMenu().findItem(R.id.action_brivovia_deny_talk).setVisible(false);
            sheet.getMenu().findItem(R.id.action_brivovia_item_mute_mic).setVisible(false);
            sheet.getMenu().findItem(R.id.action_brivovia_kick).setVisible(false);
        }

        // The kick item's title names the user it applies to.
        if (sheet.getMenu().findItem(R.id.action_brivovia_kick).isVisible()) {
            sheet.getMenu().findItem(R.id.action_brivovia_kick).setTitle(getResources().getString(R.string.brivovia_item_menu_kick_s,
                    su.getDisplayName()));
        }

        sheet.setOnItemSelected(item -> onParticipantMenuItem(v, p, canSpeak, item));

        sheet.show();

        return true;
    }

    /**
     * Show detail does nothing for the local user and otherwise opens the user's detail screen.
     * Mute mic is skipped when the participant is already muted. Allow and deny are ignored when
     * canSpeak no longer matches the value seen when the menu opened. Kick first asks for
     * confirmation.
     */
    private void onParticipantMenuItem(CallParticipantView v, Participant participant, boolean canSpeak, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_brivovia_show_detail) {
            if (v.isLocalUser()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("recipient_id", v.getParticipant().userId);
            Navigator.open(getActivity(), new ChatDetailFragment(), bundle);
        } else if (itemId != R.id.action_brivovia_allow_talk && itemId != R.id.action_brivovia_deny_talk) {
            if (itemId == R.id.action_brivovia_item_mute_mic) {
                if (participant.muted) {
                    return;
                }
                if (VoIPService.getInstance() != null) {
                    Participant target = v.getParticipant();
                    VoIPService.getInstance().setParticipantState(v.getCurrentUser(), true, target.kicked, false);
                }
            } else if (itemId == R.id.action_brivovia_kick) {
                confirmBan(v.getCurrentUser(), v.getParticipant());
            }
        } else {
            if (participant.canSpeak != canSpeak) {
                return;
            }
            if (VoIPService.getInstance() != null) {
                Participant target = v.getParticipant();
                VoIPService.getInstance().setParticipantState(v.getCurrentUser(), participant.canSpeak, target.kicked, false);
            }
        }
    }

    private void showInvitedToast() {
        showErrorCode(R.string.invited);
    }

    /**
     * The remove action sits on the negative button and goes through removeParticipant; the
     * neutral button cancels.
     */
    private void confirmBan(User user, Participant participant) {
        AlertDialog.Builder builder = DialogBuilder.create(requireContext());
        builder.setTitle(getString(R.string.brivovia_ban_user_title, user.getDisplayName()));
        builder.setMessage(getString(R.string.brivovia_ban_user_desc, user.getDisplayName()));
        builder.setNegativeButton(R.string.remove, (dialog, which) -> removeParticipant(user, participant, dialog, which));
        builder.setNeutralButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Shows banned users in a dialog list that starts with a spinner row and then shows either one
     * row per user or an empty-state card. The fetch is bound to sessionId and cancelled when the
     * dialog closes.
     */
    private void showBlacklist() {
        final AlertDialog.Builder bu = DialogBuilder
                .create(requireContext());
        bu.setTitle(R.string.brivovia_blacklist);

        RecyclerView rv = new RecyclerView(requireContext());
        bu.setView(rv);

        final ArrayList<Participant> items = new ArrayList<>();
        final AtomicBoolean isLoading = new AtomicBoolean(true);

        final AlertDialog dialog = bu.create();
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setItemAnimator(null);
        rv.setPadding(Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8), 0);

        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            private int loadingPos;
            private int emptyPos;
            private int itemsStart;
            private int itemsEnd;

            // Positions are recomputed here on every count query and getItemViewType reads them,
            // so the count must be queried first, as RecyclerView does. Loading gives one spinner
            // row; loaded and empty gives one empty row; otherwise rows 0 to n-1 are users.
            @Override
            public int getItemCount() {
                if (isLoading.get()) {
                    loadingPos = 0;
                    emptyPos = -1;
                    itemsStart = -1;
                    itemsEnd = -1;
                    return 1;
                }

                loadingPos = -1;

                if (!items.isEmpty()) {
                    emptyPos = -1;
                    itemsStart = 0;
                    itemsEnd = itemsStart + items.size();
                } else {
                    emptyPos = 0;
                    itemsStart = -1;
                    itemsEnd = -1;
                }

                return items.isEmpty() ? 1 : items.size();
            }

            @Override
            public int getItemViewType(int position) {
                if (position == loadingPos) {
                    return 1;
                }

                if (position >= itemsStart && position < itemsEnd) {
                    return 2;
                }

                if (position != emptyPos) {
                    throw new AssertionError("Unknown position" + position);
                }

                return 3;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 1) {
                    FrameLayout frame = new FrameLayout(parent.getContext());

                    final ProgressBar spinner = new ProgressBar(parent.getContext());
                    frame.addView(spinner, LayoutParamsFactory.createFrame(Utils.dpToPxRounded(32),
                            Utils.dpToPxRounded(32), Gravity.CENTER, 0, Utils.dpToPxRounded(32),
                            0, Utils.dpToPxRounded(56)));

                    frame.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new ItemViewHolder(frame);
                } else if (viewType == 3) {
                    FrameLayout frame = new FrameLayout(parent.getContext());
                    final InviteView inviteView = new InviteView(parent.getContext());
                    frame.addView(inviteView, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, Utils.dpToPxRounded(32),
                            0, Utils.dpToPxRounded(24)));

                    inviteView.getImage().setImageResource(R.drawable.baseline_block_black_48);

                    inviteView.getTitle().setText(R.string.brivovia_blacklist_empty_title);
                    inviteView.getSubtitle().setText(R.string.brivovia_blacklist_empty_desc);
                    inviteView.getButton().setText(R.string.dismiss);

                    inviteView.applyDarkTheme();
                    inviteView.getButton().setOnClickListener(view -> dialog.dismiss());

                    frame.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new ItemViewHolder(frame);
                } else {
                    // Each row's action needs connection state 3, removes the row locally before
                    // anything is sent, then sends KickParticipantRequest for that user; the reply
                    // callback does nothing.
                    final HandRaiseRow view = new HandRaiseRow(parent.getContext(), true) {
                        @Override
                        protected void onItemAction(Participant participant, User user) {
                            if (NetworkManager.getInstance().getConnectionState() != 3) {
                                GroupCallFragment.this.showErrorCode(R.string.error_occur);
                                return;
                            }

                            items.remove(participant);
                            notifyDataSetChanged();

                            KickParticipantRequest request = new KickParticipantRequest();
                            request.chatId = GroupCallFragment.this.callState.getChatId();
                            request.userId = participant.userId;

                            int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> {

                            });
                            NetworkManager.getInstance().bindRequestToGuid(reqId, sessionId);
                        }
                    };
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new ItemViewHolder(view);
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Only user rows need data; the spinner and empty-state rows are fully built when
                // created.
                if (!(holder.itemView instanceof HandRaiseRow))
                    return;

                HandRaiseRow v = (HandRaiseRow) holder.itemView;

                final Participant participant = items.get(position - itemsStart);
                v.setData(participant);
            }
        };

        rv.setAdapter(adapter);

        BlacklistRequest request = new BlacklistRequest();
        request.callId = callState.getChatId();

        int reqId = NetworkManager.getInstance().sendRequest(request,
                (response, error) -> onBlacklistResponse(dialog, isLoading, items, adapter, response, error));
        NetworkManager.getInstance().bindRequestToGuid(reqId, sessionId);

        // Closing clears the list and asks NetworkManager to cancel the fetch in case it is still
        // running.
        dialog.setOnDismissListener(dlg -> onBlacklistDismiss(items, reqId, dlg));
        dialog.show();
    }

    /**
     * An error shows a message and closes the dialog. On success the users are handed to
     * ChatManager before the rows are added, then the list leaves the loading state and rebinds.
     */
    private void onBlacklistLoaded(RpcError error, AlertDialog dialog, AtomicBoolean isLoading,
            ParticipantsResponse response, ArrayList<Participant> items, RecyclerView.Adapter<?> adapter) {
        if (error != null) {
            showErrorCode(R.string.error_when_process);
            dialog.dismiss();
        } else {
            isLoading.set(false);
            ChatManager.getInstance().putUsers(response.users, false);
            items.addAll(response.participants);
            isLoading.set(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the reply to onBlacklistLoaded through Utils.post.
     */
    private void onBlacklistResponse(AlertDialog dialog, AtomicBoolean isLoading, ArrayList<Participant> items,
            RecyclerView.Adapter<?> adapter, ParticipantsResponse response, RpcError error) {
        Utils.post(() -> onBlacklistLoaded(error, dialog, isLoading, response, items, adapter));
    }

    /**
     * Static, so the listener holds only the list and the request id.
     */
    private static void onBlacklistDismiss(ArrayList<Participant> items, int reqId, DialogInterface dialog) {
        items.clear();
        NetworkManager.getInstance().postCancelRequest(reqId, false);
    }

    /**
     * Posts the invited message once the invite request completes.
     */
    private void onInviteSent(Envelope env, RpcError error) {
        Utils.post(this::showInvitedToast);
    }

    /**
     * Builds a bottom sheet holding a list driven by SpeakerPickerAdapter, which receives the
     * sheet itself; configureBottomSheet styles it when shown.
     */
    private void showSpeakerPicker() {
        BottomSheetDialog speakerBottomSheet = new BottomSheetDialog(requireContext());
        RecyclerView view = new RecyclerView(requireContext());
        view.setLayoutManager(new LinearLayoutManager(requireContext()));
        view.setItemAnimator(null);
        view.setClipToPadding(false);
        view.setClipChildren(false);
        view.setPadding(0, Utils.dpToPxRounded(12), 0, Utils.dpToPxRounded(16));
        view.setAdapter(new SpeakerPickerAdapter(this, speakerBottomSheet));
        speakerBottomSheet.setContentView(view);
        speakerBottomSheet.setOnShowListener(GroupCallFragment::configureBottomSheet);
        speakerBottomSheet.show();
    }

    /**
     * Tints the sheet background to the call's dark color, matches the navigation bar on API 21
     * and up, and sets state 3, which BottomSheetBehavior defines as expanded.
     */
    private static void configureBottomSheet(DialogInterface dialog) {
        BottomSheetDialog sheet = (BottomSheetDialog) dialog;
        View bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(0xFF101D24, PorterDuff.Mode.SRC_IN));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = sheet.getWindow();
            if (window != null) {
                window.setNavigationBarColor(0xFF101D24);
                KeyboardUtils.applyNavigationBarStyle(window);
                KeyboardUtils.applyStatusBarStyle(window);
            }
        }
        BottomSheetBehavior.from(bottomSheet).setState(3);
    }

    /**
     * raiseHand picks which setting is edited: hand raising, or whether new participants can
     * speak. Message and button read disable when the setting is on and enable when it is off;
     * confirming sends the inverse through setSpeakPermission.
     */
    private void showHandSettingDialog(boolean raiseHand) {
        AlertDialog.Builder builder = DialogBuilder.create(requireContext());

        builder.setTitle(raiseHand ? R.string.brivovia_raise_hand : R.string.brivovia_new_participants_can_speak);
        builder.setMessage(raiseHand ? (callState.callInfo.handRaising ? R.string.brivovia_settings_hand_raising_disable_alert : R.string.brivovia_settings_hand_raising_enable_alert) :
                (callState.callInfo.newCanSpeak ? R.string.brivovia_settings_new_can_speak_disable_alert : R.string.brivovia_settings_new_can_speak_enable_alert));
        int action = raiseHand ? (callState.callInfo.handRaising ? R.string.disable : R.string.enable) :
                (callState.callInfo.newCanSpeak ? R.string.disable : R.string.enable);
        builder.setPositiveButton(action, (dialog, which) -> onHandSettingConfirm(raiseHand, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }

    private void onHandSettingConfirm(boolean raiseHand, DialogInterface dialog, int which) {
        setSpeakPermission(raiseHand);
    }

    /**
     * The leave dialog has exactly one checkbox, so index 0 holds the end-for-everyone choice.
     */
    private static void confirmLeave(Chat.CallStateListener state, SparseBooleanArray selected, Runnable
            onLeave, DialogInterface dialog, int which) {
        leaveRoom(state, selected.get(0), onLeave);
    }

    private static void setupMenu(ExpandableEditText editText, Menu menu) {
        editText.fillExtendMenu(menu, false);
    }

    /**
     * With pinnedText the dialog edits the pinned text: up to 256 characters and 10 lines,
     * prefilled with entities applied when callInfo.participants is non-empty. Otherwise it edits
     * the title: up to 56 characters on one line, where Done acts as Save.
     */
    private void showSubjectDialog(boolean pinnedText) {
        AlertDialog.Builder builder = DialogBuilder.create(requireContext());
        builder.setTitle(pinnedText ? R.string.brivovia_pinned_text : R.string.subject);
        if (pinnedText)
            builder.setMessage(R.string.brivovia_pinned_text_desc);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        builder.setView(layout);
        if (pinnedText) {
            TextView tv = new TextView(requireContext());
            layout.addView(tv, LayoutParamsFactory.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP, Utils.dpToPxRounded(24),
                    Utils.dpToPxRounded(12), Utils.dpToPxRounded(24), 0));
            tv.setTextColor(accentColor);
            tv.setText(R.string.brivovia_pinned_text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        ExpandableEditText editText = new ExpandableEditText(requireContext());
        editText.setMaxChars(pinnedText ? 256 : 56);
        editText.setBackgroundDrawable(ThemeColors.createEditTextBackground(requireContext(),
                Color.GRAY, accentColor));
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        layout.addView(editText, LayoutParamsFactory.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                pinnedText ? ViewGroup.LayoutParams.WRAP_CONTENT : Utils.dpToPxRounded(36),
                Gravity.START | Gravity.TOP, Utils.dpToPxRounded(24), 0,
                Utils.dpToPxRounded(24), Utils.dpToPxRounded(12)));
        editText.setTextColor(Color.WHITE);
        editText.setCursorSize(Utils.dpToPxRounded(19));
        editText.setCursorColor(0xFFFFFFFF);

        if (pinnedText) {
            // Extra items in the text selection menu are offered only on API 23 and up; older
            // versions turn them off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                editText.setExtendMenuDelegate(menu -> setupMenu(editText, menu));
            } else {
                editText.setExtendMenuEnabled(false);
            }
            editText.setSingleLine(false);
            editText.setMaxLines(10);

            if (!Utils.isBlank(callState.callInfo.pinnedText)) {
                CharSequence text;

                if (callState.callInfo.participants != null && !callState.callInfo.participants.isEmpty()) {
                    CharSequence[] sequence = new CharSequence[]{SpannableStringBuilder.valueOf(callState.callInfo.pinnedText)};
                    KeyboardUtils.applyEntities(sequence, callState.callInfo.participants, null);
                    text = sequence[0];
                } else {
                    text = callState.callInfo.pinnedText;
                }

                editText.setText(text);
                // Places the cursor at the end of the stored text.
                editText.setSelection(callState.callInfo.pinnedText.length());
            }
        } else {
            editText.setMaxLines(1);
            editText.setLines(1);
            editText.setSingleLine(true);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            if (!Utils.isBlank(callState.callInfo.title)) {
                editText.setText(callState.callInfo.title);
                editText.setSelection(callState.callInfo.title.length());
            }

            // android.R.id.button1 is the dialog's positive button, so pressing Done runs Save.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                dismissDialog();
                v.getRootView().findViewById(android.R.id.button1).callOnClick();
                return false;
            });
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        editText.setGravity(Gravity.START | Gravity.TOP);
        editText.setHintTextColor(0xFF979D9F);
        editText.setPadding(0, Utils.dpToPxRounded(4), 0, 0);

        Dialog dialog = builder.create();
        dialog.setOnShowListener(d -> onSubjectShow(editText, d));
        dialog.setOnDismissListener(this::onSubjectDismiss);

        // Buttons are set on the builder here, and the dialog that is shown comes from the last
        // create call, after both are set.
        builder.setPositiveButton(R.string.save, (dialog1, which) -> onSaveSubject(pinnedText, editText, dialog1, which));
        builder.setNegativeButton(R.string.cancel, (dialog1, which) -> onCancelDialog(dialog1, which));

        builder.create().show();
        editText.requestFocus();
    }

    private void onSubjectShow(ExpandableEditText editText, DialogInterface dialog) {
        KeyboardUtils.showKeyboard(editText, requireContext());
        KeyboardUtils.forceShowKeyboard(requireContext());
    }

    private void onSubjectDismiss(DialogInterface dialog) {
        KeyboardUtils.hideKeyboard(getView());
    }

    /**
     * The trimmed text goes to updateCallText, which rejects blank input with a message.
     */
    private void onSaveSubject(boolean pinnedText, ExpandableEditText editText, DialogInterface dialog, int which) {
        updateCallText(pinnedText, editText.getTextTrimmed());
        dismissDialog();
    }

    private void onCancelDialog(DialogInterface dialog, int which) {
        dismissDialog();
    }

    /**
     * Checks run in order: non-blank text, a live service, a known local participant, connection
     * state 3. Pinned text sets flag 0x10, and when markdown parsing yields entities also flag
     * 0x20 with pinnedEntities; a title sets flag 8. Only the flagged fields are filled in.
     */
    private void updateCallText(boolean pinnedText, CharSequence text) {
        if (Utils.isBlank(text)) {
            showErrorCode(R.string.empty_text);
            return;
        }
        if (VoIPService.getInstance() == null) {
            return;
        }
        Participant participant = callState.participantsById.get(AppPreferences.getInstance().getCurrentUserVersion());
        if ((participant == null ? selfParticipant : participant) == null) {
            return;
        }
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            showErrorCode(R.string.error_occur);
            return;
        }
        EditGroupCallRequest request = new EditGroupCallRequest();
        request.chatId = callState.getChatId();
        if (pinnedText) {
            request.flags |= 0x10;
            CharSequence[] sequences = {SpannableStringBuilder.valueOf(text)};
            // parseMarkdown receives the array, and the text is read back from sequences[0]
            // afterwards.
            ArrayList<Variant> entities = ChatSyncManager.parseMarkdown(sequences);
            request.pinnedText = sequences[0].toString().trim();
            if (entities != null && !entities.isEmpty()) {
                request.flags |= 0x20;
                request.pinnedEntities = entities;
            }
        } else {
            request.flags |= 8;
            request.title = text.toString().trim();
        }

        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> onMessageSent(response, error));
        NetworkManager.getInstance().bindRequestToGuid(reqId, sessionId);
    }

    /**
     * Ignored without a service or in state 3. In state 2 it asks to speak when hand raising is
     * on, otherwise shakes the bar and shows the prohibition message; both paths vibrate for 200
     * ms. States 0 and 1 toggle: 0 unmutes into 1, 1 mutes into 0.
     */
    private void onMicClick(View view) {
        if (VoIPService.getInstance() == null) {
            return;
        }
        if (micState == 3) {
            return;
        }
        if (micState == 2) {
            if (callState.callInfo.handRaising) {
                requestSpeak();
            } else {
                KeyboardUtils.shake(layout.controlBar, Utils.dpToPxRounded(3), 0);
                showErrorCode(R.string.brivovia_action_prohibited_by_administrator);
            }

            try {
                Vibrator v = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(200);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (micState == 0) {
                setMicState(1, true);
                VoIPService.getInstance().updateMute(false, false, true);
            } else {
                setMicState(0, true);
                VoIPService.getInstance().updateMute(true, false, true);
            }
            layout.controlBar.buttons[2].performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Flips the stored noise-suppression preference and applies it at once to a running service.
     */
    private void toggleSetting() {
        AppPreferences.getInstance().setNoiseSupp(!AppPreferences.getInstance().isNoiseSupp());
        if (VoIPService.getInstance() != null) {
            VoIPService.getInstance().applyNoiseSuppression();
        }
    }

    private void onRequestsClick(View view) {
        showRequestsSheet();
    }

    /**
     * Needs connection state 3, a service and a local participant (the map entry or
     * selfParticipant) before the hand is raised through the service.
     */
    private void requestSpeak() {
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            showErrorCode(R.string.not_connected);
            return;
        }
        VoIPService service = VoIPService.getInstance();
        if (service == null) {
            return;
        }
        Participant participant = callState.participantsById.get(AppPreferences.getInstance().getCurrentUserVersion());
        if (participant == null) {
            participant = selfParticipant;
        }
        if (participant == null) {
            return;
        }
        service.raiseHand();
    }

    /**
     * Ignores the user's own tile. Refreshes the badge and record button state, then lets only
     * admins trigger the tile's mic action.
     */
    private boolean onTileLongClick(View view, int position) {
        if (view instanceof CallParticipantView) {
            CallParticipantView v = (CallParticipantView) view;

            if (v.isLocalUser())
                return false;

            refreshState(true);

            if (!room.isAdmin())
                return false;
            return v.clickMic();
        }
        return false;
    }

    /**
     * Same precondition chain as requestSpeak, but the connection error uses the generic message.
     * recordingState 0 offers a start dialog with a title field, and admins see an extra warning
     * line; any other state asks whether to stop.
     */
    private void showRecordDialog() {
        if (VoIPService.getInstance() == null) {
            return;
        }
        Participant participant = callState.participantsById.get(AppPreferences.getInstance().getCurrentUserVersion());
        if (participant == null) {
            participant = selfParticipant;
        }
        if (participant == null) {
            return;
        }
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            showErrorCode(R.string.error_occur);
            return;
        }
        if (participant.recordingState == 0) {
            final AlertDialog.Builder builder = DialogBuilder.create(requireContext());
            builder.setTitle(R.string.brivovia_start_record_alert_title);
            builder.setMessage(R.string.brivovia_start_record_alert_msg);

            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            builder.setView(layout);
            if (room.isAdmin()) {
                TextView kickClause = new TextView(requireContext());
                layout.addView(kickClause, LayoutParamsFactory.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP, Utils.dpToPxRounded(24),
                        Utils.dpToPxRounded(12), Utils.dpToPxRounded(24), 0));
                kickClause.setTextColor(ColorUtils.getResolvedColor(R.color.orange_100));
                kickClause.setText(R.string.brivovia_start_record_kick_alert);
                kickClause.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
            TextView tv = new TextView(requireContext());
            layout.addView(tv, LayoutParamsFactory.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP, Utils.dpToPxRounded(24),
                    Utils.dpToPxRounded(12), Utils.dpToPxRounded(24), 0));
            tv.setTextColor(accentColor);
            tv.setText(R.string.brivovia_recording_title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            ExpandableEditText editText = new ExpandableEditText(requireContext());
            editText.setBackgroundDrawable(ThemeColors.createEditTextBackground(requireContext(),
                    Color.GRAY, accentColor));
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            layout.addView(editText, LayoutParamsFactory.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                    Utils.dpToPxRounded(36), Gravity.START | Gravity.TOP, Utils.dpToPxRounded(24), 0,
                    Utils.dpToPxRounded(24), Utils.dpToPxRounded(12)));
            editText.setTextColor(Color.WHITE);
            editText.setMaxLines(1);
            editText.setLines(1);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setGravity(Gravity.START | Gravity.TOP);
            editText.setSingleLine(true);
            // The hint suggests a name, e.g. "REC " followed by the call title.
            editText.setHint("REC " + callState.getTitle());
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setHintTextColor(0xFF979D9F);
            editText.setCursorSize(Utils.dpToPxRounded(17f));
            editText.setCursorColor(0xFFFFFFFF);
            editText.setPadding(0, Utils.dpToPxRounded(4), 0, 0);
            editText.setOnEditorActionListener((v, actionId, event) -> {
                dismissDialog();
                v.getRootView().findViewById(android.R.id.button1).callOnClick();
                return false;
            });

            Dialog dialog = builder.create();
            dialog.setOnShowListener(d -> onRecordShow(editText, d));
            dialog.setOnDismissListener(this::onRecordDismiss);

            builder.setPositiveButton(R.string.brivovia_record_start_action, (dialog1, which) -> onRecordStart(editText, dialog1, which));
            builder.setNegativeButton(R.string.cancel, (dialog1, which) -> onRecordCancel(dialog1, which));

            builder.create().show();
            editText.requestFocus();
        } else {
            DialogBuilder.create(requireContext()).setTitle(R.string.brivovia_stop_record_alert).setMessage(R.string.brivovia_stop_record_alert_desc)
                    .setPositiveButton(R.string.brivovia_record_stop_action, (dialog, which) -> onStopRecordConfirm(dialog, which))
                    .setNegativeButton(R.string._continue, null).setCancelable(true).show();
        }
    }

    private void onRecordShow(ExpandableEditText editText, DialogInterface dialog) {
        KeyboardUtils.showKeyboard(editText, requireContext());
        KeyboardUtils.forceShowKeyboard(requireContext());
    }

    private void onRecordDismiss(DialogInterface dialog) {
        KeyboardUtils.hideKeyboard(getView());
    }

    private void onRecordStart(ExpandableEditText editText, DialogInterface dialog, int which) {
        setRecording(true, editText.getTextTrimmed());
        dismissDialog();
    }

    private void onRecordCancel(DialogInterface dialog, int which) {
        dismissDialog();
    }

    private void onStopRecordConfirm(DialogInterface dialog, int which) {
        setRecording(false, null);
    }

    private boolean onTileMenuLongClick(View view, int position) {
        if (view instanceof CallParticipantView) {
            return showParticipantMenu((CallParticipantView) view);
        }
        return false;
    }

    /**
     * Requires connection state 3 and a service. When starting, the service begins recording
     * before the request is sent. Flag 2 carries recording and recordingTitle; stopping sends a
     * null title.
     */
    private void setRecording(boolean recording, CharSequence title) {
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            showErrorCode(R.string.error_occur);
            return;
        }
        if (VoIPService.getInstance() == null) {
            return;
        }
        if (recording) {
            VoIPService.getInstance().startRecording();
        }

        EditGroupCallRequest request = new EditGroupCallRequest();
        request.chatId = callState.getChatId();
        request.flags |= 2;
        request.recording = recording;
        request.recordingTitle = title == null ? null : title.toString();

        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> onRecordingSent(response, error));
        NetworkManager.getInstance().bindRequestToGuid(reqId, sessionId);
    }

    private void onRecordingError(RpcError error) {
        showErrorMessage(error.errorMessage, false);
    }

    /**
     * Same handling as onMessageSent, with the error routed to onRecordingError.
     */
    private void onRecordingSent(Message res, RpcError error) {
        if (res != null) {
            AppLog.logMessage("" + res);
            ChatManager.getInstance().processUpdate(res, false);
        } else if (error != null) {
            Utils.post(() -> onRecordingError(error));
        }
    }

    /**
     * refresh returns early while errorDialog is showing.
     */
    private void onBackClick(View view) {
        refresh();
    }

    /**
     * raiseHand true sends flag 4 with handRaising inverted. false sends flag 1 with newCanSpeak inverted.
     */
    private void setSpeakPermission(boolean raiseHand) {
        if (VoIPService.getInstance() == null) {
            return;
        }
        Participant participant = callState.participantsById.get(AppPreferences.getInstance().getCurrentUserVersion());
        if ((participant == null ? selfParticipant : participant) == null) {
            return;
        }
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            showErrorCode(R.string.error_occur);
            return;
        }
        EditGroupCallRequest request = new EditGroupCallRequest();
        request.chatId = callState.getChatId();
        if (raiseHand) {
            request.flags |= 4;
            request.handRaising = !callState.callInfo.handRaising;
        } else {
            request.flags |= 1;
            request.newCanSpeak = !callState.callInfo.newCanSpeak;
        }

        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            onSpeakerSent(response, error);
        });
        NetworkManager.getInstance().bindRequestToGuid(reqId, sessionId);
    }

    private void onSpeakerError(RpcError error) {
        showErrorMessage(error.errorMessage, false);
    }

    /**
     * Only a Message reply is processed; otherwise an error, if any, is posted.
     */
    private void onSpeakerSent(Message res, RpcError error) {
        if (res instanceof Message) {
            ChatManager.getInstance().processUpdate(res, false);
        } else if (error != null) {
            Utils.post(() -> onSpeakerError(error));
        }
    }

    private void onSpeakersClick(View view) {
        showSpeakerPicker();
    }

    /**
     * Rereads the chat so admin checks use current data. Only admins see the raised-hand count,
     * and 0 hides the badge. An open requests sheet refreshes or closes. With speaker false it
     * stops here; otherwise it recolors the record button, swapping its two colors while recording
     * is on.
     */
    private void refreshState(boolean speaker) {
        Chat chat = ChatManager.getInstance().getChat(room.id);
        if (chat != null) {
            room = chat;
        }

        int handCount = 0;

        if (room.isAdmin()) {
            handCount = callState.raisedHands.size();
        }

        layout.handBadge.setCount(handCount);

        if (requestsSheet != null && requestsSheet.isShowing()) {
            requestsSheet.refreshOrDismiss();
        }

        if (!speaker)
            return;

        Participant participant;

        participant = callState.participantsById.get(AppPreferences.getInstance().getCurrentUserVersion());
        if (participant == null) {
            participant = selfParticipant;
        }
        // Uses the map entry when present, else selfParticipant.
        boolean recording = participant.recordingState > 0;
        layout.controlBar.buttons[1].setBackground(ThemeColors.createCircleSelector(Utils.dpToPxRounded(48),
                recording ? accentColor : 0x20FFFFFF, recording ? 0x20FFFFFF : accentColor));
    }

    /**
     * Opens the service's audio output picker.
     */
    private void onSpeakerClick(View x) {
        VoIPService service = VoIPService.getInstance();
        if (service == null) {
            return;
        }
        service.showAudioRoutePicker(requireContext(), false);
    }

    private void noop() {
    }

    /**
     * Service callback: updates the audio button and refreshes every participant tile currently
     * attached to the list.
     */
    @Override
    public void refreshParticipants() {
        updateAudioButton();
        for (int i = 0, N = layout.participantList.getChildCount(); i < N; i++) {
            final View v = layout.participantList.getChildAt(i);
            if (v instanceof CallParticipantView) {
                ((CallParticipantView) v).refresh(true);
            }
        }
    }

    /**
     * The record button is for admins only; everyone else gets the not-admin message.
     */
    private void onMicButtonClick(View view) {
        if (room == null || !room.isAdmin()) {
            showErrorCode(R.string.brivovia_error_not_admin);
            return;
        }

        if (VoIPService.getInstance() == null) {
            return;
        }

        showRecordDialog();
    }

    @Override
    public boolean canShowInviteOption() {
        return false;
    }

    /**
     * Redraws when the state changes, when it is 2 (its colors depend on callInfo.handRaising and
     * isParticipantMuted, which can change without a state change), or when canManage is false.
     * The content description joins status and description: state 0 gives "Unmute Hold and talk",
     * state 1 just "TAP to mute".
     */
    private void setMicState(int micState, boolean canManage) {
        if (this.micState != micState || micState == 2 || !canManage) {
            int iconId = R.drawable.ic_mic_off_white_24dp;
            int iconColor = 0xFFFEFEFE;
            Drawable bg;
            String description;
            String status;
            boolean enabled;
            if (micState == 1) {
                iconId = R.drawable.round_mic_black_24;
                status = "TAP to mute";
                description = "";
                enabled = true;
                bg = ThemeColors.createCircleSelector(Utils.dpToPxRounded(48),
                        accentColor, 0x20FFFFFF);
            } else if (micState == 0) {
                bg = ThemeColors.createCircleSelector(Utils.dpToPxRounded(48),
                        0x20FFFFFF, accentColor);
                description = "Hold and talk";
                status = "Unmute";
                enabled = true;
            } else if (micState == 3) {
                iconColor = 0xFFCCCCCC;
                status = "Connecting...";
                description = "";
                enabled = false;
                bg = ThemeColors.createCircle(Utils.dpToPxRounded(48),
                        0x20FFFFFF);
            } else {
                // State 2 keeps the hand icon; with hand raising on its colors follow
                // isParticipantMuted, with it off the icon turns accent red on a light red
                // background.
                iconId = R.drawable.baseline_front_hand_white_24;
                if (callState.callInfo.handRaising) {
                    bg = isParticipantMuted() ? ThemeColors.createCircleSelector(Utils.dpToPxRounded(48),
                            ColorUtils.getResolvedColor(R.color.purple_300), 0x20FFFFFF)
                            : ThemeColors.createCircleSelector(Utils.dpToPxRounded(48),
                            0x20FFFFFF, accentColor);
                } else {
                    iconColor = accentColor;
                    bg = ThemeColors.createCircleSelector(Utils.dpToPxRounded(48),
                            0x40FFEBEE, ColorUtils.getResolvedColor(R.color.red_A100));
                }
                description = "Muted by admin info";
                status = "Muted by admin";
                enabled = true;
            }
            layout.controlBar.buttons[2].setImageResource(iconId);
            layout.controlBar.buttons[2].setColorFilter(iconColor);
            layout.controlBar.buttons[2].setBackground(bg);
            layout.controlBar.buttons[2].setEnabled(enabled);

            // Enabled states call showProgress on the action bar and selectSubtitle(false) on the
            // call bar; the connecting state does the reverse.
            if (enabled) {
                layout.controlBar.showProgress();
                layout.bottomBar.selectSubtitle(false);
            } else {
                layout.controlBar.hideProgress();
                layout.bottomBar.selectSubtitle(true);
            }

            status = !Utils.isBlank(description) ? status + " " + description : status;
            layout.controlBar.buttons[2].setContentDescription(status);
            // Stored last, so the check at the top compares against the previous state.
            this.micState = micState;
        }
    }

    /**
     * Stops a hold in progress. A pending hold just drops holdTask. An active one clears
     * holdActive first and then sends a synthetic ACTION_CANCEL to the mic button; since the flag
     * is already clear, the button hands it to the base class, which resets the press without
     * muting, and the caller sets the next state itself.
     */
    private void cancelHold() {
        if (holdPending) {
            holdPending = false;

            Utils.cancelPosted(holdTask);
        }

        if (holdActive) {
            holdActive = false;

            final MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0,
                    0, 0);
            layout.controlBar.buttons[2].onTouchEvent(ev);
            ev.recycle();
        }
    }

    /**
     * Modes 1, 2, 5 and 6 show the connecting state. Otherwise a pending speak request shows state
     * 2 and mutes. If byAdmin is set and the user's entry says muted while the service is still
     * live, the service is muted first. Finally muted maps to state 0 and live to state 1; login
     * is passed on as canManage.
     */
    private void setMicStateInternal(boolean login, boolean byAdmin) {
        if (callMode == 1 || callMode == 2 || callMode == 6 || callMode == 5) {
            cancelHold();

            setMicState(3, login);
        } else {
            if (VoIPService.getInstance() == null) {
                return;
            }

            if (VoIPService.getInstance().isRequestingSpeak()) {
                cancelHold();
                setMicState(2, login);

                VoIPService.getInstance().updateMute(true, false, false);
            } else {
                boolean muted = VoIPService.getInstance().isMuted();

                Participant participant = callState.participantsById.get(AppPreferences.getInstance().getCurrentUserVersion());

                if (byAdmin && participant != null && participant.muted && !muted) {
                    cancelHold();

                    VoIPService.getInstance().updateMute(true, false, false);
                    muted = true;
                }
                if (muted) {
                    setMicState(0, login);
                } else {
                    setMicState(1, login);
                }
            }
        }
    }

    /**
     * Called from the raised-hands sheet. Admin only, needs connection state 3, then calls
     * setParticipantState with all three flags false.
     */
    private void muteParticipant(Participant participant, User su) {
        if (!room.isAdmin()) {
            return;
        }

        if (NetworkManager.getInstance().getConnectionState() != 3) {
            showErrorCode(R.string.error_occur);
            return;
        }

        VoIPService.getInstance().setParticipantState(su, false, false, false);
    }

    /**
     * Kicks by passing true as the third argument while keeping the participant's canSpeak and
     * canManage unchanged.
     */
    private static void removeParticipant(User su, Participant participant, DialogInterface dialog, int which) {
        if (VoIPService.getInstance() != null) {
            VoIPService.getInstance().setParticipantState(su, participant.canSpeak, true, participant.canManage);
        }
    }

    /**
     * Either a Bluetooth or a wired connection gives the Bluetooth icon on blue. Otherwise a
     * selected earpiece lights the left half in accent and the right half stays dim, and the
     * remaining case lights the right half, switching to a headset icon when a headset is
     * connected.
     */
    private void updateAudioButton() {
        if (layout == null) {
            return;
        }
        final VoIPService service = VoIPService.getInstance();
        if (service == null) {
            return;
        }

        final boolean hasExternalSystemRoutes = service.isBluetoothConnected() || service.isWiredConnected();
        final boolean showEarpiece = !hasExternalSystemRoutes && service.isEarpieceSelected();

        int iconColor = 0xFFFEFEFE;
        int bgLeft = 0x20FFFFFF;
        int bgRight = accentColor;
        int iconId = R.drawable.ic_volume_up_white_24dp;

        if (hasExternalSystemRoutes) {
            iconId = R.drawable.round_bluetooth_black_24dp;
            bgLeft = ColorUtils.getResolvedColor(R.color.blue_500);
            iconColor = 0xFFFFFFFF;
            bgRight = ColorUtils.getResolvedColor(R.color.blue_A200);
        } else if (showEarpiece) {
            bgLeft = accentColor;
            bgRight = 0x20FFFFFF;
        } else {
            if (service.isHeadsetConnected()) {
                iconId = R.drawable.outline_headset_black_24;
            }
            bgLeft = 0x20FFFFFF;
            bgRight = accentColor;
        }

        layout.controlBar.buttons[0].setImageResource(iconId);
        layout.controlBar.buttons[0].setColorFilter(iconColor);
        layout.controlBar.buttons[0].setBackground(ThemeColors.createCircleSelector(Utils.dpToPxRounded(48), bgLeft, bgRight));
        layout.controlBar.buttons[0].setEnabled(true);
    }

    /**
     * Before the full rebind, finds the attached child with the lowest adapter position and records its top
     * offset relative to the list padding. Both values go to scrollToPositionWithOffset after the rebind.
     */
    private void restoreScrollPosition() {
        View topView = null;

        // Example: attached children at adapter positions 7, 4 and 5 leave position 4; if its top
        // is 90px and the top padding 96px, it is scrolled back to position 4 with offset -6 after
        // the rebind.
        int topChildPosition = 0;
        int child_count = layout.participantList.getChildCount();
        for (int i = 0; i < child_count; i++) {
            View child = layout.participantList.getChildAt(i);
            RecyclerView.ViewHolder holder = layout.participantList.getChildViewHolder(child);
            if (holder == null) {
                continue;
            }
            if (topView == null) {
                topView = child;
                topChildPosition = holder.getAdapterPosition();
            } else if (topChildPosition > holder.getAdapterPosition()) {
                topChildPosition = holder.getAdapterPosition();
                topView = child;
            }
        }
        // The rebind comes after the scan, because the scan reads the offsets of the views as they
        // were.
        adapter.rebuildAndNotifyDataSetChanged();
        if (topView != null) {
            layoutManager.scrollToPositionWithOffset(topChildPosition, topView.getTop() - layout.participantList.getPaddingTop());
        }
    }

    /**
     * Example: participantsCount 5 while the local user is still joining shows 6 participants.
     */
    private void updateTitle() {
        if (layout != null && adapter != null) {
            int count = callState.callInfo.participantsCount + (adapter.isSelfPending() ? 1 : 0);
            layout.bottomBar.setTitle(callState.getTitle());
            layout.bottomBar.setSubtitle(getResources().getQuantityString(R.plurals.__participant_s, count, count));
        }
    }

    /**
     * Keeps the screen on and shows over the lock screen. Without a service or a group call it
     * refreshes and returns before any field is set. speakingLevelListener is a static hook on the
     * service cleared again in onDestroyView; EVENT_LOADING_DONE is subscribed here and dropped in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        if (VoIPService.getInstance() == null) {
            refresh();
            return;
        }
        sessionId = NetworkManager.getInstance().nextSeqNumber();
        callState = VoIPService.getInstance().groupCall;
        if (callState == null) {
            refresh();
            return;
        }
        room = ChatManager.getInstance().getChat(callState.chatId);
        // The local entry starts muted, allowed to speak, with the server time as its date.
        selfParticipant = new Participant();
        selfParticipant.userId = AppPreferences.getInstance().getCurrentUserVersion();
        selfParticipant.muted = true;
        selfParticipant.canSpeak = true;
        selfParticipant.date = NetworkManager.getInstance().getServerTime();
        callMode = VoIPService.getInstance().getCallMode();
        VoIPService.speakingLevelListener = this::updateSpeakingLevels;
        EventBus.getDefault().subscribe(this, EventBus.EVENT_LOADING_DONE);
    }

    /**
     * Service callbacks like this one hand the work to VoIPServiceControls along with this
     * fragment.
     */
    @Override
    public void hangUp() {
        VoIPServiceControls.hangUp(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new GroupCallLayout(requireContext());
        return layout;
    }

    @Override
    public void onVideoEnabledChanged(boolean enabled) {
        VoIPServiceControls.setVideoEnabled(this, enabled);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unsubscribe(this, EventBus.EVENT_LOADING_DONE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onDestroy();
    }

    @Override
    public void refresh() {
        // While the sticky error dialog shows, refresh is skipped so the dialog stays; exceptions
        // from the superclass are swallowed.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        try {
            super.refresh();
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onHoldChanged(boolean on_hold) {
        VoIPServiceControls.setOnHold(this, on_hold);
    }

    @Override
    public void onSpeakerChanged(boolean set) {
        VoIPServiceControls.setSpeakerOn(this, set);
    }

    @Override
    public void onAudioRouteChanged(int route) {
        VoIPServiceControls.onAudioRouteChanged(this, route);
    }

    @Override
    public void onDestroyView() {
        // Asks NetworkManager to cancel requests bound to sessionId, then drops the subscriptions
        // and service listener added in onViewCreated and clears the static speaking-level hook.
        NetworkManager.getInstance().postCancelRequestsForGuid(sessionId);

        EventBus.getDefault().unsubscribe(this, EventBus.EVENT_CALL_INFO_UPDATED);
        EventBus.getDefault().unsubscribe(this, EventBus.EVENT_CALL_ERROR);
        EventBus.getDefault().unsubscribe(this, EventBus.EVENT_CALL_SNAPSHOT);
        EventBus.getDefault().unsubscribe(this, EventBus.EVENT_CALL_ENDED);

        if (VoIPService.getInstance() != null) {
            VoIPService.getInstance().removeListener(this);
        }
        VoIPService.speakingLevelListener = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Volume events are received only between onResume and onPause.
        EventBus.getDefault().unsubscribe(this, EventBus.EVENT_CALL_VOLUME_CHANGED);

        super.onPause();
    }

    @Override
    public void setMode(int mode) {
        // Passes whether the fragment is started; when it is not, setMicState redraws even without
        // a state change.
        callMode = mode;
        setMicStateInternal(isStarted(), false);
    }

    @Override
    public void onMicrophoneMuted(boolean mute) {
        VoIPServiceControls.setMicrophoneMuted(this, mute);
    }

    /**
     * Returning false leaves back handling to the default path.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onMediaStateUpdated(int callState1, int videoState) {
        VoIPServiceControls.setCallState(this, callState1, videoState);
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle data) {
        // Only a successful REQUEST_INVITED result with at least one user id sends invitations,
        // and only at connection state 3.
        if (success && data != null && requestCode == REQUEST_INVITED) {
            ArrayList<Integer> userIds = data.getIntegerArrayList("result");
            if (userIds != null && !userIds.isEmpty()) {
                if (NetworkManager.getInstance().getConnectionState() != 3) {
                    showErrorCode(R.string.error_occur);
                    return;
                }
                InviteParticipantsRequest request = new InviteParticipantsRequest();
                request.userIds.addAll(userIds);
                request.chatId = callState.getChatId();

                int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> onInviteSent(response, error));
                NetworkManager.getInstance().bindRequestToGuid(reqId, sessionId);
            }
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.EVENT_LOADING_DONE) {
            setLoadingState(false);
        } else if (id == EventBus.EVENT_CALL_INFO_UPDATED) {
            // args[1] is the chat id, and updates for another call are ignored. A callInfo of type
            // AccountsListRequest makes the fragment refresh instead. args[2] serves both as
            // refreshState's speaker flag and as the byAdmin flag for the mic.
            Long chatId = (Long) args[1];
            if (callState == null || callState.callInfo.chatId != chatId) {
                return;
            }

            if (callState.callInfo instanceof AccountsListRequest) {
                refresh();
                return;
            }

            refreshState((Boolean) args[2]);

            for (int i = 0, N = layout.participantList.getChildCount(); i < N; i++) {
                final View v = layout.participantList.getChildAt(i);
                if (v instanceof CallParticipantView) {
                    ((CallParticipantView) v).refresh(true);
                }
            }
            restoreScrollPosition();
            updateTitle();

            // Comparing before and after the recompute detects a granted speak request: state 2
            // turning into 0 or 1 shows "you can now speak" and tells the service.
            boolean was_requesting = micState == 2;
            setMicStateInternal(true, (Boolean) args[2]);

            if (was_requesting && (micState == 1 || micState == 0)) {
                showErrorCode(R.string.you_can_now_speak);

                if (VoIPService.getInstance() != null) {
                    VoIPService.getInstance().notifySpeakAllowed();
                }
            }
        } else if (id == EventBus.EVENT_CALL_VOLUME_CHANGED) {
            // args[0] is the local mic level; updateVolume drives the button pulse and the user's
            // tile is updated too. The tile position is the user's index in allParticipants plus
            // speakerStart; a muted or missing service sends amplitude 0.
            final float amplitude = (Float) args[0];

            updateVolume(amplitude);

            if (layout.participantList == null) {
                return;
            }
            final Participant p = callState.participantsById.get(AppPreferences.getInstance().getCurrentUserVersion());
            if (p == null) {
                return;
            }
            final int pos = callState.allParticipants.indexOf(p);
            if (pos < 0) {
                return;
            }
            final RecyclerView.ViewHolder view = layout.participantList.findViewHolderForAdapterPosition(pos + adapter.speakerStart);
            if (view == null) {
                return;
            }
            final View default_view = view.itemView;
            if (default_view instanceof CallParticipantView) {
                ((CallParticipantView) default_view).setAmplitude((VoIPService.getInstance() == null ||
                        VoIPService.getInstance().isMuted()
                        ? 0F : amplitude) * 100F, true);
            }
        } else if (id == EventBus.EVENT_CALL_ERROR) {
            Integer errorCode = (Integer) args[0];
            // Only error code 6 carries a server code string in args[1]; it is shown as a sticky
            // dialog.
            if (errorCode == 6) {
                final String errorCodeStr = (String) args[1];
                showErrorMessage(errorCodeStr, true);
            }
        } else if (id == EventBus.EVENT_CALL_ENDED) {
            // An ended call is acted on only once the service instance is gone.
            if (VoIPService.getInstance() != null) {
                return;
            }
            refresh();
        } else if (id == EventBus.EVENT_CALL_SNAPSHOT) {
            final CallSnapshot snapshot = (CallSnapshot) args[0];
            // Snapshots for other chats are ignored.
            if (snapshot.chatId != room.id) {
                return;
            }
            refreshState(true);
            setMicStateInternal(isStarted(), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new ParticipantAdapter();
        // 60 divides by both 2 and 3, so speaker tiles take half a row and listener tiles a third.
        layoutManager = new GridLayoutManager(requireContext(), 60);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });
        layout.participantList.setLayoutManager(layoutManager);
        layout.participantList.setAdapter(adapter);
        layout.participantList.setItemAnimator(null);

        layout.participantList.setClipToPadding(false);
        layout.participantList.setClipChildren(false);
        // With clipToPadding off, rows scroll through the 96dp top and 100dp bottom padding
        // instead of being cut at its edge.
        layout.participantList.setPadding(0, Utils.dpToPxRounded(96), 0, Utils.dpToPxRounded(100));
        layout.participantList.setSelectorRadius(Utils.dpToPxRounded(8));
        layout.participantList.setSelectorDrawableColor(0x0DFFFFFF);
        layout.participantList.addItemDecoration(new RecyclerView.ItemDecoration() {
            private final int smallGap = Utils.dpToPxRounded(GAP);
            private final int headerGap = Utils.dpToPxRounded(15);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Tiles get 4dp on every side, headers 15dp above and 4dp at the sides, pinned
                // text only side gaps, invited rows none.
                if (view instanceof CallParticipantView) {
                    outRect.set(smallGap, smallGap, smallGap, smallGap);
                } else if (view instanceof HeaderTextView) {
                    outRect.set(smallGap, headerGap, smallGap, 0);
                } else if (view instanceof PinnedPreviewView) {
                    outRect.set(smallGap, 0, smallGap, 0);
                }
            }
        });

        layout.participantList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (layout.participantList.getChildCount() <= 0) {
                    return;
                }

                // Loads more when the last visible row is within 5 of the end, e.g. 30 rows and
                // last visible 26 gives 26 > 25. The loadingMore and allLoaded flags keep one load
                // at a time and stop at the end.
                if (!callState.loadingMore && !callState.allLoaded && layoutManager.findLastVisibleItemPosition() >
                        adapter.getItemCount() - 5) {
                    callState.loadMore(false);
                }
                noop();
            }
        });

        layout.participantList.setVerticalScrollBarEnabled(false);

        layout.participantList.setOnItemLongClickListener(this::onTileLongClick);
        layout.participantList.setOnItemLongClickListener(this::onTileMenuLongClick);

        layout.bottomBar.leftButton.setOnClickListener(this::onBackClick);
        layout.bottomBar.rightButton.setOnClickListener(this::onSpeakersClick);

        // Buttons: 0 audio route, 1 recording, 3 leave; button 2 is replaced by the custom mic
        // below and gets its click listener afterwards.
        layout.controlBar.buttons[0].setOnClickListener(this::onSpeakerClick);
        layout.controlBar.buttons[1].setOnClickListener(this::onMicButtonClick);
        layout.controlBar.buttons[3].setOnClickListener(this::onLeaveClick);

        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        layout.controlBar.setClipChildren(false);
        layout.controlBar.setClipToPadding(false);

        // Mic button that supports tap and press-and-hold and draws a pulsing ring behind itself
        // while live.
        androidx.appcompat.widget.AppCompatImageButton green_mic = new androidx.appcompat.widget.AppCompatImageButton(requireContext()) {
            private final float pulse = Utils.dpToPx(10);
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {
                {
                    setStyle(Paint.Style.FILL);
                    setColor(ThemeColors.accentColor);
                    setAlpha(100);
                }
            };
            private float value;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // A press in state 0 arms holdTask for 300 ms; presses in other states go straight
                // to the base class.
                if (event.getAction() == MotionEvent.ACTION_DOWN && micState == 0) {
                    Utils.postWithDelay(holdTask, 300);
                    holdPending = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Released before holdTask ran: cancel it and let the base class deliver a
                    // click, which onMicClick handles as a toggle.
                    if (holdPending) {
                        Utils.cancelPosted(holdTask);
                        holdPending = false;
                    } else if (holdActive) {
                        Utils.cancelPosted(unmuteTask);
                        setMicState(0, true);
                        if (VoIPService.getInstance() != null) {
                            VoIPService.getInstance().updateMute(true, true, false);
                            layout.controlBar.buttons[2].performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                        }
                        holdActive = false;

                        final MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0F,
                                0F, 0);
                        super.onTouchEvent(ev);
                        ev.recycle();

                        return true;
                    }
                }
                return super.onTouchEvent(event);
            }

            @Override
            public void draw(Canvas canvas) {
                // Only state 1 shows the ring; other states draw the plain button.
                int action = micState;
                if (action == 1) {
                    final int cx = getMeasuredWidth() / 2;
                    final int cy = getMeasuredHeight() / 2;

                    final long dt = System.currentTimeMillis() - lastDrawTime;

                    // Moves value by velocity times elapsed milliseconds, clamps it at the target
                    // from the direction of travel, and keeps invalidating until the two are
                    // equal.
                    if (levelFraction != value) {
                        value += levelVelocity * dt;

                        if (levelVelocity > 0) {
                            if (value > levelFraction) {
                                value = levelFraction;
                            }
                        } else {
                            if (value < levelFraction) {
                                value = levelFraction;
                            }
                        }

                        invalidate();
                    }

                    lastDrawTime = System.currentTimeMillis();

                    if (value != 0) {
                        // The radius is just over half the width plus 10dp times value, e.g. value
                        // 0.5 extends the ring about 5dp past the button edge.
                        canvas.drawCircle(cx, cy, getWidth() / 2.01F + pulse * value, paint);
                    }
                }

                super.draw(canvas);
            }
        };
        green_mic.setImageResource(R.drawable.round_mic_black_24);
        green_mic.setBackground(ThemeColors.createCircleSelector(layout.controlBar.getActionSize(),
                accentColor, 0x20FFFFFF));
        green_mic.setColorFilter(0xFFFEFEFE);
        // replaceButton puts it at index 2, so buttons[2] refers to it from here on, which is why
        // the click listener is set after.
        layout.controlBar.replaceButton(2, green_mic);

        layout.controlBar.buttons[2].setOnClickListener(this::onMicClick);

        updateTitle();
        layout.handBadge.setOnClickListener(this::onRequestsClick);

        EventBus.getDefault().subscribe(this, EventBus.EVENT_CALL_INFO_UPDATED);
        EventBus.getDefault().subscribe(this, EventBus.EVENT_CALL_ERROR);
        EventBus.getDefault().subscribe(this, EventBus.EVENT_CALL_SNAPSHOT);
        EventBus.getDefault().subscribe(this, EventBus.EVENT_CALL_ENDED);
        // Paired with removeListener in onDestroyView.
        VoIPService.getInstance().addListener(this);

        // Sets the initial badge, record button and audio button state.
        refreshState(true);
        updateAudioButton();
    }

    @Override
    public void onResume() {
        // Each resume subscribes to volume events and rebuilds all rows and the title.
        super.onResume();

        EventBus.getDefault().subscribe(this, EventBus.EVENT_CALL_VOLUME_CHANGED);

        if (layout != null && adapter != null) {
            adapter.rebuildAndNotifyDataSetChanged();
        }

        updateTitle();
    }

    /**
     * refresh is passed as the onLeave callback, which leaveRoom runs before hangUp.
     */
    private void onLeaveClick(View view) {
        refreshState(true);
        showLeaveDialog(requireContext(), this::refresh, false);
    }

    /**
     * Static so it can run outside this fragment; overlay true shows it as a system overlay
     * window. Users who cannot manage the call leave at once without a dialog; managers get one
     * unchecked end-for-everyone box.
     */
    public static void showLeaveDialog(Context context, Runnable onLeave, boolean overlay) {
        VoIPService service = VoIPService.getInstance();
        if (service == null) {
            return;
        }
        Chat chat = service.getChat();
        Chat.CallStateListener state = service.groupCall;
        if (!chat.canManageCall()) {
            leaveRoom(state, false, onLeave);
            return;
        }
        AlertDialog.Builder builder = DialogBuilder.create(context).setCancelable(true)
                .setTitle(context.getResources().getString(R.string.leave_brivovia_desc));
        List<Boolean> checked = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        checked.add(Boolean.FALSE);
        labels.add(context.getString(R.string.end_brivovia_for_all));
        SparseBooleanArray selected = new SparseBooleanArray();
        if (checked.size() > 0) {
            boolean[] states = new boolean[checked.size()];
            for (int i = 0; i < checked.size(); i++) {
                selected.put(i, states[i] = checked.get(i));
            }
            builder.setMultiChoiceItems(labels.toArray(new String[0]), states,
                    (d, which, isChecked) -> recordCheckedItem(selected, d, which, isChecked));
        }
        builder.setPositiveButton(context.getString(R.string.leave), (d, which) -> confirmLeave(state, selected, onLeave, d, which));
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        Dialog dialog = builder.create();
        // TYPE_APPLICATION_OVERLAY from Android O, TYPE_SYSTEM_ALERT before it; both need the
        // draw-over-apps permission. Dimming behind the dialog is removed.
        if (overlay) {
            Window window;
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window = dialog.getWindow();
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                window = dialog.getWindow();
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            window.setType(type);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
    }

    /**
     * Bottom sheet listing raised hands: a header with the count at position 0, then one row per
     * hand, so position i maps to raisedHands[i - 1]. A row's action calls muteParticipant.
     */
    private class RequestsSheet extends BottomSheetDialog {
        private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

        /**
         * Closes itself when no hands remain, otherwise rebinds every row.
         */
        public void refreshOrDismiss() {
            if (callState.raisedHands.size() == 0) {
                dismiss();
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        public RequestsSheet(Context context) {
            super(context);

            final RecyclerView view = new RecyclerView(context);
            view.setLayoutManager(new LinearLayoutManager(context));
            view.setItemAnimator(null);
            view.setClipToPadding(false);
            view.setClipChildren(false);
            view.setPadding(0, Utils.dpToPxRounded(12), 0, Utils.dpToPxRounded(16));

            adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public int getItemCount() {
                    return callState.raisedHands.size() + 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position == 0 ? 1 : 2;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    int type = holder.getItemViewType();

                    View itemView = holder.itemView;

                    if (type == 1) {
                        ((TextView) itemView).setText(GroupCallFragment.this.getResources().getQuantityString(R.plurals.__want_to_speak_s,
                                callState.raisedHands.size(), callState.raisedHands.size()));
                    } else if (itemView instanceof HandRaiseRow) {
                        HandRaiseRow row = (HandRaiseRow) itemView;
                        Participant participant = callState.raisedHands.get(position - 1);
                        row.setData(participant);
                    }
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view;

                    if (viewType == 1) {
                        TextView textView = new TextView(parent.getContext());
                        view = textView;
                        textView.setTypeface(Fonts.getDefault());
                        textView.setTextColor(0xFF979D9F);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        textView.setPadding(Utils.dpToPxRounded(16),
                                Utils.dpToPxRounded(8), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16));
                    } else {
                        HandRaiseRow r = new HandRaiseRow(parent.getContext(), false) {
                            @Override
                            protected void onItemAction(Participant participant, User user) {
                                GroupCallFragment.this.muteParticipant(participant, user);
                            }
                        };
                        view = r;
                    }

                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT));
                    return new ItemViewHolder(view);
                }
            };

            view.setAdapter(adapter);

            setContentView(view);
            setOnShowListener(this::configureSheet);
        }

        /**
         * Same styling as configureBottomSheet: dark tint, matching navigation bar, expanded
         * state.
         */
        private void configureSheet(DialogInterface dialog) {
            BottomSheetDialog sheet = (BottomSheetDialog) dialog;
            View bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.getBackground().mutate()
                        .setColorFilter(new PorterDuffColorFilter(0xFF101D24, PorterDuff.Mode.SRC_IN));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = sheet.getWindow();
                if (window != null) {
                    window.setNavigationBarColor(0xFF101D24);
                    KeyboardUtils.applyNavigationBarStyle(window);
                    KeyboardUtils.applyStatusBarStyle(window);
                }
            }
            BottomSheetBehavior.from(bottomSheet).setState(3);
        }
    }
}
