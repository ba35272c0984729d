/*
 * Builds one vertical feed list from a Feed. The list can hold created, invited and social
 * sections, each a header plus one horizontally scrolling row, followed by the paged feed cards,
 * with either an empty placeholder or a trailing loading slot. rebuildPositions turns the host's
 * current data into fixed adapter positions, and getItemViewType and onBindViewHolder read those
 * positions back. Each section row hosts a BrivoviaRowAdapter that pulls its items from the same
 * host by section index and asks the host to load more when scrolled to its end. Clicks and
 * actions on any card go back to the host as the bound Profile.
 */
package app.voip.ui;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import java.util.ArrayList;

import app.ui.LiveRoomView;
import app.widget.InviteView;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import brivovia.Feed;
import brivovia.Profile;

/**
 * Holds no data of its own. Counts and items are read from host on each rebuild or bind, and the
 * slot fields below only cache where each part landed in the last rebuild.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The values 5, 6 and 7 double as section indexes. The row adapter is built with the view type
     * as its section, and refreshSection maps 5 and 6 the same way.
     */
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_LOADING = 2;
    private static final int TYPE_HEADER = 3;
    private static final int TYPE_FEED_ITEM = 4;
    private static final int TYPE_CREATED_ROW = 5;
    private static final int TYPE_INVITED_ROW = 6;
    private static final int TYPE_SOCIAL_ROW = 7;

    /**
     * Supplies the feed and section data and receives user actions. The adapter calls getFeed,
     * isEmptyHidden and isEndReached on every rebuild, and the section methods from the row
     * adapters and their scroll listeners.
     */
    public interface FeedHost {
        Feed getFeed();

        void onRetry();

        boolean isEmptyHidden();

        boolean isEndReached();

        void onItemClick(Profile item);

        void onItemAction(Profile item);

        /**
         * The section value is one of the row view types, 5, 6 or 7, as handed to
         * BrivoviaRowAdapter.
         */
        ArrayList<Profile> getSectionItems(int section);

        boolean hasMoreSection(int section);

        void loadSection(int section);
    }

    private final FeedHost host;

    /**
     * These are slot positions filled by rebuildPositions, and an absent slot holds
     * RecyclerView.NO_POSITION. feedStart is inclusive and feedEnd exclusive.
     */
    private int itemCount;
    private int emptyPos;
    private int loadingPos;
    private int createdHeaderPos;
    private int invitedHeaderPos;
    private int socialHeaderPos;
    private int feedHeaderPos;
    private int feedStart;
    private int feedEnd;
    private int createdPos;
    private int invitedPos;
    private int socialPos;

    public FeedAdapter(FeedHost host) {
        this.host = host;
    }

    private void onRetryClick(View v) {
        host.onRetry();
    }

    /**
     * Reports the Profile currently set on the card's LiveRoomView, so a recycled card reports
     * whatever onBindViewHolder last bound into it. Views of any other shape are ignored.
     */
    private void onCardClick(View v) {
        if (v instanceof CardView) {
            CardView card = (CardView) v;
            if (card.getChildCount() > 0) {
                View child = card.getChildAt(0);
                if (child instanceof LiveRoomView) {
                    host.onItemClick(((LiveRoomView) child).getBrivovia());
                }
            }
        }
    }

    // Recomputes the adapter position of every header, section row and feed item.
    private void rebuildPositions() {
        // Every slot starts at NO_POSITION, so an absent section never matches a position in getItemViewType.
        // Example with 2 created, 0 invited, 3 social, 4 feed entries and more to load: created
        // header 0, created row 1, social header 2, social row 3, feed header 4, feed 5 to 8
        // (feedEnd 9), loading 9, itemCount 10.
        itemCount = 0;
        emptyPos = RecyclerView.NO_POSITION;
        createdHeaderPos = RecyclerView.NO_POSITION;
        createdPos = RecyclerView.NO_POSITION;
        invitedHeaderPos = RecyclerView.NO_POSITION;
        invitedPos = RecyclerView.NO_POSITION;
        socialHeaderPos = RecyclerView.NO_POSITION;
        socialPos = RecyclerView.NO_POSITION;
        feedHeaderPos = RecyclerView.NO_POSITION;
        feedStart = RecyclerView.NO_POSITION;
        feedEnd = RecyclerView.NO_POSITION;
        loadingPos = RecyclerView.NO_POSITION;

        Feed feed = host.getFeed();
        // With no feed, or an empty one, the list holds at most the empty slot. No loading slot is
        // added here, whatever isEndReached says.
        if (feed == null || feed.isEmpty()) {
            if (!host.isEmptyHidden()) {
                emptyPos = itemCount++;
            }
            return;
        }

        int selfCount = feed.selfCreated.size();
        int inviteCount = feed.inviteToBrivovia.size();
        int socialCount = feed.socialBrivovia.size();
        int feedCount = feed.feed.size();

        if (selfCount != 0) {
            createdHeaderPos = itemCount++;
            createdPos = itemCount++;
        }

        if (inviteCount != 0) {
            invitedHeaderPos = itemCount++;
            invitedPos = itemCount++;
        }

        if (socialCount != 0) {
            socialHeaderPos = itemCount++;
            socialPos = itemCount++;
        }

        if (feedCount != 0) {
            // The feed header appears only when some section sits above the feed. A feed with no
            // sections starts at position 0 with no header.
            if (selfCount != 0 || inviteCount != 0 || socialCount != 0) {
                feedHeaderPos = itemCount++;
            }

            feedStart = itemCount;
            itemCount += feedCount;
            feedEnd = itemCount;
        }

        // The loading slot is always last, so getItemCount() - 1 points at it while the host reports more to
        // load.
        if (!host.isEndReached()) {
            loadingPos = itemCount++;
        }
    }

    public void refreshSection(int section) {
        // Any section other than 5 or 6 maps to the social row. The position is read before the
        // rebuild, from the current slots, and an absent row means nothing is notified.
        int pos = section == 5 ? createdPos : section == 6 ? invitedPos : socialPos;
        if (pos != RecyclerView.NO_POSITION) {
            rebuildAndNotifyItemChanged(pos);
        }
    }

    /**
     * Stays 0 until a notify wrapper has run rebuildPositions.
     */
    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in a fixed order against the cached slots. With no feed entries, feedStart
        // and feedEnd are both NO_POSITION (-1), so the feed range test can match nothing. Any
        // position outside every slot throws AssertionError.
        if (position == emptyPos) return TYPE_EMPTY;
        if (position == loadingPos) return TYPE_LOADING;
        if (position == createdHeaderPos || position == invitedHeaderPos || position == socialHeaderPos || position == feedHeaderPos) {
            return TYPE_HEADER;
        }
        if (position >= feedStart && position < feedEnd) return TYPE_FEED_ITEM;
        if (position == createdPos) return TYPE_CREATED_ROW;
        if (position == invitedPos) return TYPE_INVITED_ROW;
        if (position == socialPos) return TYPE_SOCIAL_ROW;
        throw new AssertionError("Fail to get viewType at position " + position);
    }

    /**
     * Each notify wrapper rebuilds positions before delegating, so getItemCount and getItemViewType describe
     * the current feed when the superclass call runs. A notify path that skips the rebuild leaves
     * stale positions behind.
     */
    public void rebuildAndNotifyDataSetChanged() {
        rebuildPositions();
        notifyDataSetChanged();
    }

    public void rebuildAndNotifyItemChanged(int position) {
        rebuildPositions();
        notifyItemChanged(position);
    }

    public void rebuildAndNotifyItemRangeChanged(int positionStart, int itemCount) {
        rebuildPositions();
        notifyItemRangeChanged(positionStart, itemCount);
    }

    public void rebuildAndNotifyItemRangeInserted(int positionStart, int itemCount) {
        rebuildPositions();
        notifyItemRangeInserted(positionStart, itemCount);
    }

    public void rebuildAndNotifyItemRemoved(int position) {
        rebuildPositions();
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder's view type instead of recomputing it from position.
        int type = holder.getItemViewType();
        if (type == TYPE_EMPTY) {
            // The empty container built in onCreateViewHolder holds the InviteView as its only
            // child.
            InviteView view = (InviteView) ((ViewGroup) holder.itemView).getChildAt(0);
            view.applyLightTheme();
        } else if (type == TYPE_HEADER) {
            TextView text = (TextView) holder.itemView;
            text.setTextColor(ThemeColors.getColor(ThemeColors.HEADER_TEXT));
            // The header text is picked by comparing position with the header slots. feedHeaderPos
            // is the remaining case and gets the feed title.
            text.setText(position == createdHeaderPos ? R.string.brivovia_section_created_by_you : position == invitedHeaderPos ? R.string.brivovia_section_invited : position == socialHeaderPos ? R.string.brivovia_section_social : R.string.brivovia_section_feed);
        } else if (type == TYPE_FEED_ITEM) {
            CardView card = (CardView) holder.itemView;
            card.setCardBackgroundColor(ThemeColors.getColor(ThemeColors.CARD_BACKGROUND));
            LiveRoomView view = (LiveRoomView) card.getChildAt(0);
            // Feed entries are indexed from feedStart. In the rebuildPositions example, where
            // feedStart is 5, position 7 binds feed.get(2).
            view.setBrivovia(host.getFeed().feed.get(position - feedStart));
        } else if (holder.itemView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) holder.itemView;
            if (recyclerView.getAdapter() instanceof BrivoviaRowAdapter) {
                ((BrivoviaRowAdapter) recyclerView.getAdapter()).rebuildAndNotifyDataSetChanged();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            InviteView inviteView = new InviteView(parent.getContext());
            inviteView.getTitle().setText(R.string.no_brivovia);
            inviteView.getSubtitle().setText(R.string.no_brivovia_desc);
            inviteView.getImage().setImageResource(R.drawable.outline_hub_black_48);
            inviteView.getButton().setVisibility(View.VISIBLE);
            inviteView.getButton().setText(R.string.refresh);
            inviteView.getButton().setOnClickListener(this::onRetryClick);
            // Asking the parent not to intercept touches keeps gestures that reach this container
            // from being taken over by the outer list's scrolling.
            FrameLayout containerEmpty = new FrameLayout(parent.getContext()) {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    return super.onTouchEvent(event);
                }
            };
            // The values -2 and -1 are WRAP_CONTENT and MATCH_PARENT. The placeholder is centred
            // with a 24 dp bottom margin, while the container fills the list.
            containerEmpty.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
            containerEmpty.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
            return new RecyclerAdapters.SectionViewHolder(containerEmpty);
        }

        if (viewType == TYPE_LOADING) {
            FrameLayout loadingContainer = new FrameLayout(parent.getContext());
            ProgressBar progressBar = new ProgressBar(loadingContainer.getContext());
            loadingContainer.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32), Utils.dpToPxRounded(32), Gravity.CENTER, 0, Utils.dpToPxRounded(4), 0, Utils.dpToPxRounded(4)));
            loadingContainer.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new RecyclerAdapters.SectionViewHolder(loadingContainer);
        }

        if (viewType == TYPE_HEADER) {
            AppCompatTextView title = new AppCompatTextView(parent.getContext());
            // This fixed colour is replaced on every bind by the themed header colour.
            title.setTextColor(0xFF979D9F);
            title.setTypeface(Fonts.getTitleTypeface());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // These params extend RecyclerView.LayoutParams, which is the type a RecyclerView
            // child needs.
            title.setLayoutParams(new androidx.recyclerview.widget.GridLayoutManager.LayoutParams(-1, -2));
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setSingleLine();
            return new ItemViewHolder(title);
        }

        if (viewType == TYPE_FEED_ITEM) {
            CardView card = new CardView(parent.getContext());
            card.setClickable(true);
            card.setFocusable(true);
            card.setForeground(KeyboardUtils.getSelectableForeground(parent.getContext()));
            int paddingHor = Utils.dpToPxRounded(16);
            card.setContentPadding(paddingHor, paddingHor, paddingHor, paddingHor);
            card.setUseCompatPadding(true);
            card.setCardElevation(Utils.dpToPxRounded(6));
            card.setRadius(Utils.dpToPxRounded(12));
            // A tap on the card body reports the item through onItemClick, while the
            // LiveRoomView's own onLiveClick reports onItemAction instead.
            card.setOnClickListener(this::onCardClick);

            card.addView(new LiveRoomView(card.getContext(), false) {
                @Override
                protected void onLiveClick(LiveRoomView view) {
                    host.onItemAction(view.getBrivovia());
                }
            }, LayoutParamsFactory.createFrameParams(-1, -1));

            card.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new ItemViewHolder(card);
        } else {
            RecyclerView recyclerView = new RecyclerView(parent.getContext());
            // Orientation 0 is LinearLayoutManager.HORIZONTAL. With the LinearSnapHelper attached
            // below, a fling settles with the card nearest the centre snapped to it.
            LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getContext(), 0, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(false);
            // Without an item animator, the full data set changes sent on every rebind redraw the
            // row without animation.
            recyclerView.setItemAnimator(null);
            recyclerView.setClipChildren(false);
            recyclerView.setClipToPadding(false);
            recyclerView.setFocusable(true);
            recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            new LinearSnapHelper().attachToRecyclerView(recyclerView);
            // These callbacks forward to the host unchanged, so the row adapter only needs to know
            // its section index.
            BrivoviaRowAdapter adapter = new BrivoviaRowAdapter(new BrivoviaRowAdapter.RowCallbacks() {

                @Override
                public ArrayList<Profile> getSectionItems(int section) {
                    return host.getSectionItems(section);
                }

                @Override
                public boolean hasMoreSection(int section) {
                    return host.hasMoreSection(section);
                }

                @Override
                public void onItemClick(Profile item) {
                    host.onItemClick(item);
                }

                @Override
                public void onItemAction(Profile item) {
                    host.onItemAction(item);
                }
            }, viewType);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView v, int dx, int dy) {
                    // Asks the host for the next page of this section once the last inner position
                    // is visible, which is the loading footer while more remain.
                    if (host.hasMoreSection(BrivoviaRowAdapter.getSectionIndex(adapter)) && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1 && host.hasMoreSection(BrivoviaRowAdapter.getSectionIndex(adapter))) {
                        host.loadSection(BrivoviaRowAdapter.getSectionIndex(adapter));
                    }
                }
            });
            recyclerView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new ItemViewHolder(recyclerView);
        }
    }

    /**
     * Lays out one section as cards followed by a loading footer while the host has more.
     * Positions are recomputed from the host in each rebuild wrapper. itemCount stays 0 until the
     * first rebuild, which the outer onBindViewHolder triggers.
     */
    private static class BrivoviaRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int sectionIndex;
        private final RowCallbacks callbacks;
        private int loadingPos;
        private int startPos;
        private int endPos;
        private int itemCount;

        public interface RowCallbacks {
            ArrayList<Profile> getSectionItems(int section);

            void onItemClick(Profile item);

            void onItemAction(Profile item);

            boolean hasMoreSection(int section);
        }

        public BrivoviaRowAdapter(RowCallbacks callbacks, int section) {
            this.callbacks = callbacks;
            this.sectionIndex = section;
        }

        private void onCardClick(View v) {
            if (v instanceof CardView) {
                CardView card = (CardView) v;
                if (card.getChildCount() > 0) {
                    View child = card.getChildAt(0);
                    if (child instanceof LiveRoomView) {
                        callbacks.onItemClick(((LiveRoomView) child).getBrivovia());
                    }
                }
            }
        }

        /**
         * Cards always start at 0. With 3 items and more available: cards 0 to 2, endPos 3,
         * loading 3, itemCount 4. With nothing more to load the footer is dropped and itemCount is
         * 3.
         */
        private void recalcPositions() {
            this.itemCount = 0;
            ArrayList<Profile> items = callbacks.getSectionItems(sectionIndex);
            startPos = itemCount;
            itemCount += items.size();
            endPos = itemCount;
            this.loadingPos = callbacks.hasMoreSection(sectionIndex) ? this.itemCount++ : RecyclerView.NO_POSITION;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a card and type 2 the footer. Any other position throws
            // IllegalArgumentException.
            if ((position >= startPos) && (position < endPos)) return 1;
            if (position == loadingPos) return 2;
            throw new IllegalArgumentException();
        }

        public void rebuildAndNotifyDataSetChanged() {
            recalcPositions();
            notifyDataSetChanged();
        }

        public void rebuildAndNotifyItemChanged(int position) {
            recalcPositions();
            notifyItemChanged(position);
        }

        public void rebuildAndNotifyItemRangeChanged(int positionStart, int itemCount) {
            recalcPositions();
            notifyItemRangeChanged(positionStart, itemCount);
        }

        public void rebuildAndNotifyItemRangeInserted(int positionStart, int itemCount) {
            recalcPositions();
            notifyItemRangeInserted(positionStart, itemCount);
        }

        public void rebuildAndNotifyItemRemoved(int position) {
            recalcPositions();
            notifyItemRemoved(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only cards are bound, since the footer holds nothing that changes.
            // items.get(position) works because startPos is always 0.
            if (holder.itemView instanceof CardView) {
                CardView card = (CardView) holder.itemView;
                ArrayList<Profile> items = callbacks.getSectionItems(sectionIndex);
                card.setCardBackgroundColor(ThemeColors.getColor(ThemeColors.CARD_BACKGROUND));
                LiveRoomView view = (LiveRoomView) card.getChildAt(0);
                view.setBrivovia(items.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                CardView card = new CardView(parent.getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                        int width = parentWidth * 9 / 10;
                        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        super.onMeasure(widthSpec, heightMeasureSpec);
                    }
                };
                int padding = Utils.dpToPxRounded(16);
                card.setContentPadding(padding, padding, padding, padding);
                card.setUseCompatPadding(true);
                card.setCardElevation(Utils.dpToPxRounded(6));
                card.setClickable(true);
                card.setFocusable(true);
                card.setForeground(KeyboardUtils.getSelectableForeground(parent.getContext()));
                card.setRadius(Utils.dpToPxRounded(12));
                card.setOnClickListener(this::onCardClick);
                // This matches the outer feed card but builds LiveRoomView with true. Its click
                // and action still route to the same host callbacks.
                card.addView(new LiveRoomView(card.getContext(), true) {
                    @Override
                    protected void onLiveClick(LiveRoomView view) {
                        callbacks.onItemAction(view.getBrivovia());
                    }
                }, LayoutParamsFactory.createFrameParams(-1, -1));

                card.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new ItemViewHolder(card);
            } else {
                FrameLayout footer = new FrameLayout(parent.getContext());
                ProgressBar progressBar = new ProgressBar(parent.getContext());
                footer.addView(progressBar, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(32), Utils.dpToPxRounded(32),
                        Gravity.START | Gravity.CENTER_VERTICAL));

                // The footer is 56 dp wide and as tall as the row, with its 32 dp spinner at the
                // start edge, vertically centred.
                footer.setLayoutParams(new RecyclerView.LayoutParams(Utils.dpToPxRounded(56), -1));
                return new ItemViewHolder(footer);
            }
        }

        /**
         * The scroll listener in the outer onCreateViewHolder reads this to pick which section to
         * load.
         */
        static int getSectionIndex(BrivoviaRowAdapter value) {
            return value.sectionIndex;
        }
    }
}
