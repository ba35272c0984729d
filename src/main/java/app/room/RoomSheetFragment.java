/*
 * Shows a bottom sheet for one room, opened either by a positive numeric id or by a link hash, and
 * draws the presenter's current state as a single RecyclerView grid. onCreate reads the arguments
 * and builds the RoomJoinPresenter. onCreateView builds the list. onViewCreated hooks the sheet's
 * show listener and then calls presenter.onJoinRequested(). The presenter calls back through the
 * RoomJoinView methods here (refreshContent, close, reportJoinFailed and the profile navigators).
 * Each getItemCount call rebuilds the row layout from presenter state into position fields, which
 * getItemViewType, the span lookup, binding and onItemClick then read, so those fields are only
 * valid after a count pass.
 */
package app.room;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.SquareFrameLayout;

import java.util.Locale;

import app.base.BaseActivity;
import app.base.BaseActivity2;
import app.base.Navigator;
import app.chat.detail.ChatDetailFragment;
import app.chat.message.User;
import app.profile.ProfileFragment;
import app.session.ChatManager;
import app.util.AvatarUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.ThemeColors;
import app.util.Utils;
import app.voip.group.GroupCallFragment;
import app.widget.InviteView;
import app.widget.LoadingView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import futures.Optional2;
import brivovia.Post;
import net.lordatro.schema.Participant;

public class RoomSheetFragment extends BaseActivity2 implements RoomJoinView {

    private static final String TAG = RoomSheetFragment.class.getName();

    private RoomJoinPresenter presenter;

    /**
     * Row positions for the current layout. Each is -1 when that row is absent, and all of them
     * are reset and reassigned on every getItemCount call.
     */
    private int errorPosition;
    private int loadingPosition;
    private int dividerPosition;
    private int infoPosition;

    private int countPosition;
    /**
     * Range of member avatar tiles in adapter positions, starting at memberStart. Both are -1 when
     * no member section is shown, so the range check matches nothing.
     */
    private int memberStart, memberEnd;

    private int joinButtonPosition;
    private int placeholderPosition;
    private RecyclerAdapters.AdapterDelegate adapter;

    /**
     * Stays null unless the parent fragment implements DismissListener.
     */
    private DismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, dismiss() is called and no presenter is created.
        if (getArguments() == null) {
            dismiss();
            return;
        }
        // Reads -1 when the id key was never put, which newInstance does for any id of 0 or less,
        // such as a link-only sheet.
        long id = getArguments().getLong("id", -1L);
        String linkHash = getArguments().getString("link_hash", null);
        boolean autoJoin = getArguments().getBoolean("auto_join", false);
        // The dismiss callback is taken from getParentFragment() only if it implements DismissListener. Otherwise
        // reportJoinFailed does nothing.
        Fragment caller = getParentFragment();
        if (caller instanceof DismissListener) {
            dismissListener = (DismissListener) caller;
        }
        presenter = new RoomJoinPresenter(this, id, linkHash, autoJoin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = Optional2.fromNullable(getContext()).or2(getActivity());
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        ODRecyclerView recyclerView = new ODRecyclerView(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, heightSpec);
                // The grid gets one column per 88dp of measured width, with at least one column.
                // For example, 360dp gives 360 / 88 = 4 columns, and anything under 88dp gives 1.
                layoutManager.setSpanCount(Math.max(1, getMeasuredWidth() / Utils.dp(88)));
            }
        };
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setSelectorRadius(Utils.dp(16));
        recyclerView.setSelectorDrawableColor(ThemeColors.getColor(ThemeColors.listSelector));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Member tiles and the "+N" tile take one cell each. Every other row spans the
                // full width, whatever the current span count is.
                if (position >= memberStart && position < memberEnd || position == placeholderPosition)
                    return 1;
                return layoutManager.getSpanCount();
            }
        });
        recyclerView.setOnItemClickListener(this::onItemClick);
        recyclerView.setAdapter(adapter = new RecyclerAdapters.AdapterDelegate() {

            // The number shown on the "+N" tile. getItemCount sets it only when tiles are cut off,
            // and onBindViewHolder reads it. It is separate from the local count in getItemCount.
            private int count;

            @Override
            public boolean isSelectable(RecyclerView.ViewHolder holder) {
                return holder.getItemViewType() == 5 || holder.getItemViewType() == 7;
            }

            @Override
            public int getItemCount() {
                // All positions are cleared first so that rows from an earlier state (for example,
                // loading) cannot match after the presenter state changes.
                loadingPosition = -1;
                errorPosition = -1;
                dividerPosition = -1;
                infoPosition = -1;
                countPosition = -1;
                memberStart = -1;
                memberEnd = -1;
                placeholderPosition = -1;
                joinButtonPosition = -1;
                int count = 1;
                boolean hasMore = false;
                // While a request is running or after joining, the list is only the loading row,
                // and count stays 1.
                if (presenter.isRequesting() || presenter.isJoined()) {
                    loadingPosition = 0;
                } else {
                    // A non-zero result code gives a single error row. onBindViewHolder maps that
                    // code to a message.
                    if (presenter.getResultCode() != 0) {
                        errorPosition = 0;
                    } else {
                        dividerPosition = 0;
                        infoPosition = 1;
                        Post room = presenter.getRoom();
                        int start = 2;
                        // With no loaded participants there is no count row and no tiles, so the
                        // list is divider, info and join button: join at position 2 and a count of
                        // 3.
                        if (!room.location.calls.isEmpty()) {
                            countPosition = 2;
                            memberStart = 3;
                            int size = room.location.header.participantsCount;
                            start = 3;
                            // at most two rows of members; the rest collapse into a "+N" tile
                            if (size > layoutManager.getSpanCount() * 2) {
                                start += layoutManager.getSpanCount() * 2;
                                start -= 1;
                                hasMore = true;
                            } else {
                                if (size % (layoutManager.getSpanCount() * 2) == 0) {
                                    start += size;
                                } else {
                                    if (size > layoutManager.getSpanCount()) {
                                        start += layoutManager.getSpanCount() - 1;
                                        hasMore = true;
                                    } else start += size;
                                }
                            }
                            // The tile count is also capped at the size of the loaded participant
                            // list, because each tile indexes into room.location.calls.
                            if (start - 3 > room.location.calls.size()) {
                                start = 3 + room.location.calls.size();
                                hasMore = true;
                            }
                            // memberEnd is exclusive. The tile count comes from stats.total, capped
                            // at the loaded participants, while each tile reads participants at its
                            // offset from memberStart.
                            memberEnd = start;
                            if (hasMore) {
                                // The "+N" value is what the tiles do not show. In the
                                // 10-participant example it is 10 - (8 - 3) = 5, placed at
                                // position 8, with the join button moving to 9.
                                this.count = size - (start - 3);
                                placeholderPosition = start;
                                start += 1;
                            }
                        }
                        // The join button is always the last row of the details layout, so the
                        // total is its position plus one.
                        count = start + 1;
                        joinButtonPosition = start;
                    }
                }
                return count;
            }

            @Override
            public int getItemViewType(int position) {
                // Checks run in a fixed order, and positions are never negative, so the -1 markers
                // of absent rows never match.
                if (position == loadingPosition)
                    return 1;
                if (position == errorPosition)
                    return 2;
                if (position == infoPosition)
                    return 3;
                if (position == countPosition)
                    return 4;
                if (position >= memberStart && position < memberEnd)
                    return 5;
                if (position == placeholderPosition)
                    return 6;
                if (position == joinButtonPosition)
                    return 7;
                if (position == dividerPosition) {
                    return 8;
                }
                // Reached only if a position falls outside every row set up by the last
                // getItemCount call.
                throw new AssertionError();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Only member tiles (5), the "+N" tile (6) and the error row (2) are filled at
                // bind time. Other rows get their content when the holder is created.
                if (holder.getItemViewType() == 5 || holder.getItemViewType() == 6) {
                    Post room = presenter.getRoom();
                    FrameLayout layout = (FrameLayout) holder.itemView;
                    if (holder.getItemViewType() == 5) {
                        ImageView avatarView = (ImageView) layout.getChildAt(0);
                        TextView labelView = (TextView) layout.getChildAt(1);
                        // The tile's offset from memberStart is the index into the loaded
                        // participants list. getItemCount caps the range at that list's size.
                        Participant participant = room.location.calls.get(position - memberStart);
                        User user = ChatManager.getInstance().getUser(participant.userId);
                        // Clearing first cancels any Glide load still aimed at this recycled view,
                        // so an earlier user's picture cannot land on it.
                        Glide.with(avatarView).clear(avatarView);
                        // A generated 56dp placeholder from the name and id is shown at once. It
                        // also becomes Glide's placeholder on the next line, so it stays visible
                        // until the picture loads.
                        avatarView.setImageBitmap(AvatarUtils.createPlaceholder(user.getDisplayName(), user.id, Utils.dp(56)));
                        if (!Utils.isBlank(user.getPictureUrl()))
                            Glide.with(avatarView).load(user.getPictureUrl()).placeholder(avatarView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).circleCrop().into(avatarView);
                        labelView.setText(user.isSelf() ? getString(R.string.you) : user.getDisplayName());
                    } else {
                        TextView textView = (TextView) layout.getChildAt(0);
                        // Locale.US keeps the digits in Western form whatever the device locale
                        // is, for example "+5".
                        textView.setText(String.format(Locale.US, "+%d",count));
                    }
                } else if (holder.getItemViewType() == 2) {
                    ViewGroup parent = (ViewGroup) holder.itemView;
                    InviteView inviteView = (InviteView) parent.getChildAt(0);
                    int code = presenter.getResultCode();
                    // Result code 1 shows access denied, 2 shows room finished, and any other
                    // non-zero code shows the generic processing error.
                    inviteView.getSubtitle().setText(code == 1 ? R.string.brivovia_error_access_denied :
                            code == 2 ? R
                                    .string.brivovia_error_room_finished : R.string.error_when_process);
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Loading row: a centred spinner with 32dp above and below.
                if (viewType == 1) {
                    FrameLayout frame = new FrameLayout(parent.getContext());
                    LoadingView spinner = new LoadingView(parent.getContext());
                    frame.addView(spinner, LayoutParamsFactory.createFrameWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, Utils
                            .dp(32), 0, Utils.dp(32)));
                    frame.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    return new RecyclerAdapters.SectionViewHolder(frame);
                } else if (viewType == 2) {
                    // The subtitle set here is replaced in onBindViewHolder according to the
                    // result code.
                    InviteView inviteView = new InviteView(parent.getContext());
                    inviteView.getTitle().setText(R.string.forbidden);
                    inviteView.getSubtitle().setText(R.string.brivovia_error_access_denied);
                    inviteView.getImage().setImageResource(R.drawable.baseline_block_black_48);
                    inviteView.getButton().setVisibility(View.VISIBLE);
                    inviteView.getButton().setText(R.string.understood);
                    inviteView.getButton().setOnClickListener(this::onUnderstoodClick);
                    FrameLayout frame = new FrameLayout(parent.getContext()) {

                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouchEvent(MotionEvent event) {
                            // Asks the RecyclerView and its ancestors not to intercept the rest of
                            // this gesture, so touches on the error block stay with it rather than
                            // being taken as a scroll or sheet drag.
                            parent.requestDisallowInterceptTouchEvent(true);
                            return super.onTouchEvent(event);
                        }
                    };
                    frame.addView(inviteView, LayoutParamsFactory.createFrameWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, Utils
                            .dp(24), 0, Utils.dp(24)));
                    frame.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    return new RecyclerAdapters.SectionViewHolder(frame);
                } else if (viewType == 3) {
                    // The info header is filled from the room once, at creation. onBindViewHolder
                    // does nothing for view type 3.
                    Post room = presenter.getRoom();
                    LinearLayout layout = new LinearLayout(parent.getContext());
                    layout.setPadding(Utils.dp(16), Utils.dp(10), Utils.dp(16), 0);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    TextView label = new TextView(layout.getContext());

                    layout.addView(label, LayoutParamsFactory.createLinearWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, Utils.dp(0)));
                    // room.active picks the "scheduled" label, otherwise the live label.
                    label.setText(getString(room.active ? R.string.scheduled : R.string.brivovia_live));
                    label.setTextColor(ThemeColors.getColor(ThemeColors.accent));
                    label.setAllCaps(true);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    label.setTypeface(Fonts.regular());

                    TextView titleView = new TextView(layout.getContext());
                    layout.addView(titleView, LayoutParamsFactory.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    titleView.setTypeface(Fonts.bold());
                    titleView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    titleView.setText(room.text);

                    LinearLayout infoRow = new LinearLayout(layout.getContext());
                    layout.addView(infoRow, LayoutParamsFactory.createLinearRow(MATCH_PARENT, Utils.dp(40)));
                    infoRow.setGravity(Gravity.CENTER_VERTICAL);

                    TextView ownerView = new TextView(infoRow.getContext());
                    ViewGroup.LayoutParams params = LayoutParamsFactory.createLinearWithMargins(0, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 0, 0, Utils
                            .dp(16), 0);
                    ((LinearLayout.LayoutParams) params).weight = 1;
                    infoRow.addView(ownerView, params);
                    ownerView.setMaxLines(1);
                    ownerView.setEllipsize(TextUtils.TruncateAt.END);
                    ownerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    ownerView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
                    ownerView.setTypeface(Fonts.regular());
                    // The owner is looked up by the user id held in room.likes. The owner's own
                    // account is shown as "you".
                    User user = ChatManager.getInstance().getUser(room.likes);
                    ownerView.setText(getString(R.string.created_by, user.isSelf() ? getString(R.string.you) : user.getDisplayName()));
                    ownerView.setCompoundDrawablesWithIntrinsicBounds(AvatarUtils.getOwnerIcon(layout.getContext()), null, null, null);

                    TextView countView = new TextView(infoRow.getContext());
                    infoRow.addView(countView, LayoutParamsFactory.createLinear(WRAP_CONTENT, WRAP_CONTENT));
                    countView.setMaxLines(1);
                    countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    countView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
                    countView.setTypeface(Fonts.regular());
                    // The participant count is followed by a bullet that separates it from the
                    // relative time next to it.
                    countView.setText(room.location.header.participantsCount + " \u2022 ");
                    countView.setCompoundDrawablesWithIntrinsicBounds(AvatarUtils.getMembersIcon(layout.getContext()), null, null, null);

                    TextView timeView = new TextView(infoRow.getContext());
                    infoRow.addView(timeView, LayoutParamsFactory.createLinear(WRAP_CONTENT, WRAP_CONTENT));
                    timeView.setMaxLines(1);
                    timeView.setGravity(Gravity.CENTER_VERTICAL);
                    timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    timeView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
                    timeView.setTypeface(Fonts.regular());
                    // The relative time is worked out from the timestamp in room.shares.
                    timeView.setText(RelativeTimeUtils.getRelativeTime(parent.getContext(), room.shares));
                    timeView.setCompoundDrawablesWithIntrinsicBounds(AvatarUtils.getTimeIcon(layout.getContext()), null, null, null);

                    // All three info texts get the same tight icon padding and the same
                    // secondary-text tint on their left icon.
                    for (int i = 0; i < 3; i++) {
                        TextView view;
                        if (i == 0)
                            view = ownerView;
                        else if (i == 1)
                            view = countView;
                        else view = timeView;
                        view.setCompoundDrawablePadding(Utils.dp(1));
                        // Index 0 of getCompoundDrawables() is the left (start-side) drawable set
                        // above.
                        Drawable draw = view.getCompoundDrawables()[0];
                        if (draw != null)
                            draw.mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.textSecondary), PorterDuff.Mode.SRC_IN));
                    }
                    layout.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    return new ItemViewHolder(layout);
                } else if (viewType == 4) {
                    Post room = presenter.getRoom();
                    AppCompatTextView view = new AppCompatTextView(parent.getContext());
                    view.setTextColor(ThemeColors.getColor(ThemeColors.accent));
                    view.setTypeface(Fonts.medium());
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    // The plural form and the number inserted into it both come from
                    // participantsCount.
                    view.setText(getResources().getQuantityString(R.plurals.__member_s, room.location.header.participantsCount, room.location.header.participantsCount));
                    view.setPadding(Utils.dp(16), Utils.dp(8), Utils.dp(16), 0);
                    ViewGroup.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(layoutParams);
                    view.setMaxLines(1);
                    view.setEllipsize(TextUtils.TruncateAt.END);
                    view.setSingleLine();
                    return new ItemViewHolder(view);
                } else if (viewType == 5 || viewType == 6) {
                    // Member tiles and the "+N" tile share a square cell. The circle is inset 16dp
                    // on both sides and 20dp at the bottom, which leaves room for the name label
                    // on member tiles.
                    SquareFrameLayout frame = new SquareFrameLayout(parent.getContext());
                    View view;
                    if (viewType == 5) {
                        CircleImageView circleImageView = new CircleImageView(parent.getContext());
                        view = circleImageView;
                        // A plain colour fill stands in until onBindViewHolder sets the avatar.
                        circleImageView.setImageResource(R.color.amber_300);
                    } else {
                        TextView textView = new TextView(frame.getContext());
                        textView.setGravity(Gravity.CENTER);
                        textView.setTypeface(Fonts.bold());
                        textView.setTextColor(0xffffffff);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView.setBackground(ThemeColors.createCircleDrawable(0xffffffff, ThemeColors.getColor(ThemeColors.accent)));
                        view = textView;
                    }
                    frame.addView(view, LayoutParamsFactory.createFrameWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER, Utils
                            .dp(16), Utils.dp(12), Utils.dp(16), Utils.dp(20)));

                    // Only member tiles get the name label. onBindViewHolder finds it as child 1
                    // and the image as child 0.
                    if (viewType == 5) {
                        TextView textView = new TextView(frame.getContext());
                        frame.addView(textView, LayoutParamsFactory.createFrameWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL |
                                Gravity.BOTTOM, Utils.dp(16), 0, Utils.dp(16), Utils.dp(6)));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        textView.setSingleLine();
                        textView.setTypeface(Fonts.regular());
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
                    }
                    return new ItemViewHolder(frame);
                } else if (viewType == 7) {
                    // Join button: accent text inside a rounded accent outline, 40dp high with
                    // 16dp margins on all sides.
                    TextView view = new TextView(parent.getContext());
                    view.setText(R.string.brivovia_item_join_now);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    view.setGravity(Gravity.CENTER);
                    view.setAllCaps(true);
                    view.setTypeface(Fonts.bold());
                    view.setTextColor(ThemeColors.getColor(ThemeColors.accent));
                    view.setBackground(ThemeColors.createStrokeDrawable(Utils.dp(16), ThemeColors.getColor(ThemeColors.accent), Utils.dp
                            (2)));
                    FrameLayout frame = new FrameLayout(parent.getContext());
                    frame.addView(view, LayoutParamsFactory.createFrame(LayoutParams.MATCH_PARENT, Utils.dp(40), Gravity.CENTER));
                    ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp(40));
                    params.bottomMargin = Utils.dp(16);
                    params.leftMargin = Utils.dp(16);
                    params.rightMargin = Utils.dp(16);
                    params.topMargin = Utils.dp(16);
                    frame.setLayoutParams(params);
                    return new RecyclerAdapters.SectionViewHolder(frame);
                } else {
                    // Divider row: a 36x5dp rounded bar centred in a 17dp-high row.
                    View view = new View(parent.getContext());
                    // The mask keeps the colour's RGB and cuts its alpha to at most 0x30, so an
                    // opaque text colour becomes roughly 19% opaque.
                    view.setBackground(ThemeColors.createRoundRectDrawable(Utils.dp(6), 0x30ffffff & ThemeColors.getColor(ThemeColors.textPrimary)));
                    FrameLayout frame = new FrameLayout(parent.getContext());
                    frame.addView(view, LayoutParamsFactory.createFrame(Utils.dp(36), Utils.dp(5), Gravity.CENTER));
                    frame.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, Utils
                            .dp(17)));
                    return new RecyclerAdapters.SectionViewHolder(frame);
                }
            }

            // The error row's button only tells the presenter to cancel. Any closing of the sheet
            // is left to the presenter.
            private void onUnderstoodClick(View view) {
                presenter.onCancel();
            }
        });
        return recyclerView;
    }

    /**
     * Positions are the ones set by the last getItemCount call. Only the join button and member
     * tiles react, which matches isSelectable. The "+N" tile does nothing.
     */
    private void onItemClick(View view, int position) {
        if (position == joinButtonPosition) {
            presenter.join();
        } else if (position >= memberStart && position < memberEnd) {
            int index = position - memberStart;
            // The index is the tile's offset within the loaded participants list, the same index
            // onBindViewHolder used to draw it.
            presenter.onParticipantSelected(index);
        }
    }

    /**
     * Runs when the dialog is shown, and only does anything if the bottom sheet container is
     * found. In dark theme it tints the sheet background and, from Lollipop on, colours the
     * navigation bar to match. In every case it opens the sheet fully expanded.
     */
    private static void onSheetShown(Dialog dialog, DialogInterface dialogInterface) {
        FrameLayout layout = dialog.findViewById(R.id
                .design_bottom_sheet);
        if (layout != null) {
            if (!DataManager.getInstance().isLightThemeEnabled() && dialogInterface != null) {
                int color = ThemeColors.getColor(ThemeColors.sheetBackground);
                layout.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setNavigationBarColor(color);
                        KeyboardUtils.applyNavigationBarStyle(dialog.getWindow());
                        KeyboardUtils.applyStatusBarStyle(dialog.getWindow());
                    }
                }
            }
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(layout);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Only positive ids and non-null hashes are stored, so onCreate sees its defaults (-1 and
     * null) for anything left out.
     */
    public static RoomSheetFragment newInstance(long id, String linkHash, boolean autoJoin) {
        Bundle args = new Bundle();
        if (id > 0)
            args.putLong("id", id);
        if (linkHash != null)
            args.putString("link_hash", linkHash);
        args.putBoolean("auto_join", autoJoin);
        RoomSheetFragment fragment = new RoomSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A non-positive id opens nothing. If the active group call is for this same id, the call
     * screen opens instead of the sheet.
     */
    public static void showForRoom(final FragmentActivity activity, long id, boolean autoJoin) {
        if (id <= 0)
            return;
        if (VoIPService.getInstance() != null && VoIPService.getInstance().groupCall != null && VoIPService.getInstance().groupCall.chatId == id) {
            GroupCallFragment.launch(activity);
            return;
        }
        final RoomSheetFragment fragment = newInstance(id, null, autoJoin);
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * A blank hash opens nothing. The id of 0 passed here is never stored, so onCreate reads -1
     * and autoJoin is false.
     */
    public static void showForLink(final FragmentActivity activity, String linkHash) {
        if (Utils.isBlank(linkHash))
            return;
        final RoomSheetFragment fragment = newInstance(0, linkHash, false);
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Before onCreateView the adapter is null and the call is ignored. After it, getItemCount runs
     * again and rebuilds every row position from presenter state.
     */
    @Override
    public void refreshContent() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void close() {
        dismiss();
    }

    /**
     * Notifies the parent through DismissListener only. It does not itself close the sheet.
     */
    @Override
    public void reportJoinFailed() {
        if (dismissListener != null)
            dismissListener.onSheetDismissed();
    }

    /**
     * The show listener must be set before the dialog is shown so that onSheetShown runs. The join
     * request starts only after the list view exists, so refreshContent callbacks have an adapter
     * to update.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Dialog dialog = getDialog();
        dialog.setOnShowListener(dialogInterface -> onSheetShown(dialog, dialogInterface));
        presenter.onJoinRequested();
    }

    /**
     * Opens the chat detail screen for that user, passing the id under "recipient_id".
     */
    @Override
    public void showParticipantProfile(int userId) {
        Bundle args = new Bundle();
        args.putInt("recipient_id", userId);
        Navigator.navigateWithArgs(getActivity(), new ChatDetailFragment(), args);
    }

    @Override
    public void showOwnProfile() {
        Navigator.navigate(getActivity(), new ProfileFragment());
    }

    /**
     * The cast requires the hosting activity to be a BaseActivity, or it throws a
     * ClassCastException.
     */
    @Override
    public BaseActivity getCallHandle() {
        return (BaseActivity) getActivity();
    }

    /**
     * Implemented by a parent fragment that wants to hear when joining fails.
     */
    public interface DismissListener {
        void onSheetDismissed();
    }
}
