/*
 * Feeds a RecyclerView with two sections of call rows: one card with a join button per chat id
 * from the source's id list, and one contact row per ActiveCall. getItemCount lays out these
 * sections, their headers, a single empty-state row and a loading footer by storing each position
 * in fields. getItemViewType, onBindViewHolder and the join click handler all read those fields,
 * so getItemCount must run after each data change before any of them. View type numbers tie the
 * methods together: 1 no-call invite, 2 ActiveCall row, 3 chat-id card, 4 header, 5 loading view,
 * 6 footer.
 */
package app.calllog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import app.chat.message.ActiveCall;
import app.chat.message.Chat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.session.ChatManager;
import app.ui.ContactRowView;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.widget.InviteView;
import app.widget.LoadingView;

import java.util.ArrayList;

import static app.util.Utils.dpToPxRounded;
import static app.util.Utils.isBlank;

public class CallListAdapter extends RecyclerAdapters.AdapterDelegate {

    /**
     * Supplies both lists and the flags that decide which extra rows appear; it is read on every
     * layout pass, and the lists themselves are not kept here.
     */
    private final CallListSource source;
    /**
     * Total from the last getItemCount call, which getTotalCount returns without recomputing.
     */
    private int itemCount;

    /**
     * Starts are inclusive and ends exclusive. No adapter position is -1, so an absent row never
     * matches in getItemViewType, and an absent range (-1 to -1) is empty.
     */
    private int activeHeaderPos;
    private int ongoingHeaderPos;
    /**
     * activeStart/End bracket the chat-id rows from getCallIds; historyStart/End bracket the
     * ActiveCall rows from getActiveCalls.
     */
    private int activeStartPos;
    private int activeEndPos;
    private int historyStartPos;
    private int historyEndPos;
    private int footerPos;
    private int emptyActivePos;
    private int emptyHistoryPos;

    CallListAdapter(CallListSource source) {
        this.source = source;
    }

    private boolean isNullOrEmpty(ArrayList<Long> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Only the two kinds of data row can be swiped: ActiveCall rows (2) and chat-id cards (3).
     * Headers, placeholders and the footer cannot.
     */
    public boolean isSwipeable(RecyclerView.ViewHolder holder) {
        return holder.getItemViewType() == 2 || holder.getItemViewType() == 3;
    }

    /**
     * The index is into the ActiveCall list, not an adapter position; subtract getHistoryStart
     * from an adapter position first.
     */
    public ActiveCall getItem(int index) {
        return source.getActiveCalls().get(index);
    }

    public int getTotalCount() {
        return itemCount;
    }

    /**
     * First adapter position of the ActiveCall rows as of the last getItemCount, or -1 when that
     * list is empty.
     */
    public int getHistoryStart() {
        return historyStartPos;
    }

    @Override
    public int getItemCount() {

        // Recomputes the section positions; -1 marks an absent section.
        activeHeaderPos = -1;
        activeStartPos = -1;
        activeEndPos = -1;
        ongoingHeaderPos = -1;
        historyStartPos = -1;
        historyEndPos = -1;
        footerPos = -1;
        emptyActivePos = -1;
        emptyHistoryPos = -1;

        // Example: 2 chat ids, 3 active calls and incomplete history give header 0, ids at 1..2
        // (start 1, end 3), second header 3, calls at 4..6 (start 4, end 7), footer 7, and a count
        // of 8.
        int count = 0;

        // With both lists empty, exactly one placeholder row is shown: the loading view when an
        // active group exists, otherwise the no-call invite view.
        if (isNullOrEmpty(source.getCallIds()) && source.getActiveCalls().isEmpty()) {

            if (source.hasActiveGroup()) {

                emptyActivePos = count++;

            } else {
                emptyHistoryPos = count++;
            }

        } else {

            // A null id list counts as empty, so the header and id rows are skipped rather than
            // calling size() on null.
            if (!isNullOrEmpty(source.getCallIds())) {
                activeHeaderPos = count++;
                activeStartPos = count;
                count += source.getCallIds().size();
                activeEndPos = count;
            }

            if (!source.getActiveCalls().isEmpty()) {

                // The second header appears only when the first one does, so a list with only
                // ActiveCall rows starts directly with them.
                if (activeHeaderPos != -1) {

                    ongoingHeaderPos = count++;
                }

                historyStartPos = count;
                count += source.getActiveCalls().size();
                historyEndPos = count;

                // A footer with a progress bar is added while the source reports that history is
                // not complete.
                if (!source.isHistoryComplete()) {
                    footerPos = count++;
                }

            } else if (source.hasActiveGroup()) {

                // No ActiveCall rows but an active group: a second header followed directly by the
                // footer, with no rows between them.
                ongoingHeaderPos = count++;

                footerPos = count++;
            }
        }

        itemCount = count;
        return itemCount;
    }

    /**
     * Depends on the fields set by the latest getItemCount. Single rows are tested before ranges,
     * and the ranges never include those rows.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == activeHeaderPos ||
                position == ongoingHeaderPos)
            return 4;

        if (position == emptyHistoryPos)
            return 1;

        if (position == emptyActivePos)
            return 5;

        if (position == footerPos)
            return 6;

        if (position >= activeStartPos && position < activeEndPos)
            return 3;

        if (position >= historyStartPos && position < historyEndPos)
            return 2;


        // Reached only for a position outside the layout computed by the last getItemCount.
        throw new AssertionError("Fail to find viewType for  position " + position);
    }

    /**
     * Binds by view type. Types 5 and 6 have fixed content and need no binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        View v = holder.itemView;
        // Only type 2 rows are ContactRowViews, so this branch handles the ActiveCall rows and
        // turns the adapter position into a list index. For example, with historyStartPos 4,
        // position 6 shows the third active call.
        if (v instanceof ContactRowView) {
            ((ContactRowView) v).setData(new CallRowData(source.getActiveCalls().get(position - historyStartPos)));
            return;
        }


        // The empty row's frame holds the InviteView as its only child. Headers share type 4 and
        // choose their text by comparing the position with activeHeaderPos. Chat-id cards get a
        // divider on every row except the last one, at activeEndPos - 1.
        if (holder.getItemViewType() == 1) {

            ((InviteView) ( (FrameLayout) holder.itemView).getChildAt(0)).applyLightTheme();
        } else if (holder.getItemViewType() == 4) {

            ((ElidedTextView) holder.itemView).setText(
                    position == activeHeaderPos ? R.string.active_group_brivovia : R.string.call_history);

        } else if (holder.getItemViewType() == 3) {

            ((CallItemView) holder.itemView).bind(source.getCallIds().get(position -  activeStartPos), position != activeEndPos - 1);
        }



    }

    /**
     * Builds one view per type. Any type not matched below, which in practice is type 1, falls
     * through to the no-call invite view at the end.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {

            ContactRowView contactRow = new ContactRowView(parent.getContext());
            return new RecyclerAdapters.SectionViewHolder(contactRow);

        } else if (viewType == 5) {

            // Centred in a frame that fills the RecyclerView, with a 24dp bottom margin, so the
            // placeholder takes up the whole list area.
            LoadingView loadingView = new LoadingView(parent.getContext());

            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.addView(loadingView,
                    LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER, 0, 0, 0, dpToPxRounded(24)));

            frame.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return new RecyclerAdapters.SectionViewHolder(frame);

        } else if (viewType == 4) {

            ElidedTextView etv = new ElidedTextView(parent.getContext(), dpToPxRounded(16));
            return new RecyclerAdapters.SectionViewHolder(etv);

        } else if (viewType == 6) {

            // Footer: a 32dp progress bar with 4dp above and below, inside a full-width,
            // wrap-height frame.
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.addView(new ProgressBar(frame.getContext()),
                    LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(32), dpToPxRounded(32),
                            Gravity.CENTER, 0, dpToPxRounded(4), 0, dpToPxRounded(4)));
            frame.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return new RecyclerAdapters.SectionViewHolder(frame);

        } else if (viewType == 3) {

            CallItemView item = new CallItemView(parent.getContext());
            return new RecyclerAdapters.SectionViewHolder(item) {
                {
                    // Reads the holder's adapter position at click time, so the index follows the
                    // current layout even after rows move. Subtracting activeStartPos turns it
                    // into an index into getCallIds.
                    item.joinButton.setOnClickListener(view ->
                            source.onCallClicked(getAdapterPosition() - activeStartPos));
                }
            };
        }

        // Empty state built like the loading placeholder, a centred child in a full-size frame.
        // The invite button is hidden, so only the image, title and subtitle show.
        InviteView inviteView = new InviteView(parent.getContext());
        inviteView.getTitle().setText(R.string.no_call);
        inviteView.getSubtitle().setText(R.string.no_call_desc);
        inviteView.getImage().setImageResource(R.drawable.outline_call_end_black_48);
        inviteView.getButton().setVisibility(View.GONE);

        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.addView(inviteView,
                LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER, 0, 0, 0, dpToPxRounded(24)));

        frame.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return new RecyclerAdapters.SectionViewHolder(frame);
    }

    /**
     * Backing data and callbacks for the adapter. getCallIds may return null and is treated as
     * empty, while getActiveCalls is used without a null check.
     */
    public interface CallListSource {
        ArrayList<Long> getCallIds();
        ArrayList<ActiveCall> getActiveCalls();
        boolean hasActiveGroup();
        boolean isHistoryComplete();
        /**
         * Receives an index into getCallIds, not an adapter position.
         */
        void onCallClicked(int position);
    }

    /**
     * Row for one chat id: an avatar at the start, a title over a subtitle beside it, and a join
     * button at the end, drawn over a rounded tinted background with an optional 1px bottom
     * divider. onMeasure fixes the height, and FrameLayout places the children from their gravity
     * and margins.
     */
    public static class CallItemView extends FrameLayout {


        private long chatId;
        private boolean showDivider;

        /**
         * Holds the bounds set by the most recent onSizeChanged of this row.
         */
        private final RectF clipRect = new RectF();

        /**
         * Shared by every row. Its colour is primary text at alpha 30, read once when the class
         * loads.
         */
        private static final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
            {
                setColor(ColorUtils.withAlpha(ThemeColors.PRIMARY_TEXT, 30));
            }
        };

        private final MaterialButton joinButton;
        private final TextView titleView, subtitleView;
        private final ImageView avatar;

        public CallItemView(Context context) {
            super(context);

            avatar = new ImageView(context);
            addView(avatar, LayoutParamsFactory.createFrameParamsWithMargins(
                    dpToPxRounded(54), dpToPxRounded(54), Gravity.START | Gravity.CENTER_VERTICAL,
                    dpToPxRounded(14), 0, 0, 0));

            // Title and subtitle are both vertically centred; the title's 12dp bottom margin and
            // the subtitle's 12dp top margin push them apart around the middle. Both start at
            // 82dp, which is the 14dp margin plus the 54dp avatar plus a 14dp gap.
            titleView = new TextView(context);
            addView(titleView, LayoutParamsFactory.createFrameParamsWithMargins(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL, dpToPxRounded(82), 0, 0, dpToPxRounded(12)));
            titleView.setTypeface(Fonts.medium());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(ThemeColors.PRIMARY_TEXT);

            subtitleView = new TextView(context);
            addView(subtitleView, LayoutParamsFactory.createFrameParamsWithMargins(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL, dpToPxRounded(82), dpToPxRounded(12), 0, 0));
            subtitleView.setTypeface(Fonts.regular());
            subtitleView.setSingleLine();
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);

            // Sits at the end edge with a 14dp margin. The adapter attaches its click listener.
            joinButton = new MaterialButton(context);
            addView(joinButton, LayoutParamsFactory.createFrameParamsWithMargins(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.END, 0, 0, dpToPxRounded(14), 0));
            joinButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            joinButton.setTextSize(12);
            joinButton.setAllCaps(false);
            joinButton.setTypeface(Fonts.bold());
            joinButton.setCornerRadius(dpToPxRounded(50));
            joinButton.setMinWidth(0);
            joinButton.setText(R.string.join);
        }


        public long getChatId() {
            return chatId;
        }

        /**
         * Looks the chat up in ChatManager on every bind, so the chat must already be loaded
         * there; a missing chat would fail at chat.title.
         */
        public void bind(long chatId, boolean showDivider) {

            this.chatId = chatId;
            Chat chat = ChatManager.getInstance().getChat(chatId);

            titleView.setText(chat.title);
            subtitleView.setText(R.string.ongoing_brivovia);
            subtitleView.setTextColor(ThemeColors.resolve(ThemeColors.ONGOING_COLOR));

            Bitmap photo = AvatarUtils.createAvatar(chat.title, chat.colorIndex, dpToPxRounded(54));
            // Clearing cancels any Glide load started for an earlier chat on this recycled row, so
            // an old photo cannot arrive after the new avatar is set.
            Glide.with(this).clear(avatar);
            avatar.setImageBitmap(photo);

            // With a photo URL, the generated avatar stays as the placeholder until the image
            // loads; without one, the generated avatar is final.
            if (!isBlank(chat.getPhotoUrl())) {

                Glide.with(this)
                        .load(chat.getPhotoUrl())
                        .placeholder(avatar.getDrawable())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .centerCrop()
                        .into(avatar);

            }

            // onDraw is skipped unless a divider is needed. dispatchDraw, which paints the
            // background, still runs.
            setWillNotDraw(!showDivider);
            this.showDivider = showDivider;
        }


        /**
         * Paints the rounded background before the children so they appear on top of it, filling
         * the rect set in onSizeChanged with 8dp corners.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {

            canvas.drawRoundRect(clipRect, dpToPxRounded(8), dpToPxRounded(8), dividerPaint);
            super.dispatchDraw(canvas);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The divider is the last pixel row, which onMeasure adds to the height only when
            // showDivider is set.
            if (showDivider) canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.DIVIDER_PAINT);
        }

        /**
         * Ignores the height spec and sets a fixed height, then measures each child itself without
         * calling super.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dpToPxRounded(76) + (showDivider ? 1 : 0));

            int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            // The 28dp covers the 14dp start margin and the 14dp end margin.
            contentWidth -= dpToPxRounded(28);

            int joinFlags = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
            joinButton.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), joinFlags);

            int avatarSpec = MeasureSpec.makeMeasureSpec(dpToPxRounded(54), MeasureSpec.EXACTLY);
            avatar.measure(avatarSpec, avatarSpec);

            int titleFlags = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
            // Example at density 3 on a 1080px row with no padding: content is 1080 - 84 = 996px.
            // With a 162px avatar and a 200px button, the title gets at most 996 - 162 - 200 - 84
            // = 550px and ellipsizes beyond that.
            int titleWidth = contentWidth - avatar.getMeasuredWidth() - joinButton.getMeasuredWidth() - dpToPxRounded(28);
            titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), titleFlags);
            subtitleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), titleFlags);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            int margin = dpToPxRounded(4);
            // Inset 4dp on every side, so at density 3 a 1080x229 row gets a background from
            // (12,12) to (1068,217).
            clipRect.set(margin, margin, w - margin, h - margin);
        }
    }
}
