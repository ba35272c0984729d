/*
 * Shows a story message's viewers or repliers as a list with a title count, driven by
 * StoryViewersPresenter. The message id, count and mode travel in the arguments bundle, and the
 * presenter is built from them in onCreate. onViewCreated looks up the views and calls
 * loadViewers, whose first showSeenCount call does the one-time setup and creates the adapter. The
 * adapter shows shimmer placeholders until showViewers hands it the loaded entries. Picks and
 * count changes go to the parent fragment through Listener, and a pick also dismisses the sheet.
 */
package app.brirovik;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import app.base.BaseActivity2;
import app.chat.message.User;
import app.session.ChatManager;
import app.story.StoryEntry;
import app.story.TimedStoryEntry;
import app.util.AvatarUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.ThemeColors;
import app.util.Utils;

import shimmer.ShimmerContainer;

import java.util.ArrayList;

public class StoryViewersSheet extends BaseActivity2 implements StoryViewersView {
    public static final String TAG = StoryViewersSheet.class.getName();
    /**
     * Runs in onViewCreated before the child views are looked up.
     */
    Runnable showListener;
    private TextView titleView;
    private ImageButton closeButton;
    private View shadowView;
    private ODRecyclerView sheetList;
    private ViewerAdapter adapter;
    private StoryViewersPresenter<StoryViewersView> presenter;
    private Listener listener;
    private Runnable dismissListener;

    public static StoryViewersSheet newInstance(final long messageId, final int count, final boolean forViews) {
        final Bundle bundle = new Bundle();
        bundle.putLong("mid", messageId);
        bundle.putInt("count", count);
        bundle.putBoolean("for_views", forViews);

        final StoryViewersSheet sheet = new StoryViewersSheet();

        sheet.setArguments(bundle);

        return sheet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = this.getArguments();
        // Without arguments the sheet dismisses itself and no presenter is created, which is why
        // onDestroy checks presenter for null.
        if (args == null) {
            this.dismiss();
            return;
        }

        final Fragment target = this.getParentFragment();

        // Picks and count updates are delivered only to the parent fragment. Any other parent
        // makes creation fail with IllegalArgumentException.
        if (!(target instanceof Listener)) {
            throw new IllegalArgumentException(this.getParentFragment() + " must implement contract");
        }

        this.listener = (Listener) target;

        this.presenter = new StoryViewersPresenter<>(this,
                args.getLong("mid"),
                args.getInt("count"),
                args.getBoolean("for_views"));
    }

    @Override
    public void onDestroy() {
        if (this.presenter != null) this.presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_story_seen, container, false);
    }

    @Override
    public void showSeenCount(int total, int mode, boolean reload) {
        // Mode 1 uses the views plural and any other mode the replies plural. total both picks the
        // plural form and fills in the number.
        if (mode == 1) {
            titleView.setText(this.getResources().getQuantityString(R.plurals.d_views, total, total));
        } else {
            titleView.setText(this.getResources().getQuantityString(R.plurals.d_reply, total, total));
        }

        // Only the first call, from loadViewers with reload false, runs the setup below. A later
        // reload only changes the title text.
        if (reload) return;

        titleView.setTypeface(Fonts.getTitleTypeface());
        titleView.setTextColor(ThemeColors.getColor(ThemeColors.primaryText));

        shadowView.setBackgroundColor(ThemeColors.getColor(ThemeColors.shadow));

        closeButton.setOnClickListener(this::onCloseClicked);
        closeButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.closeIcon), PorterDuff.Mode.SRC_IN));

        sheetList.setLayoutManager(new LinearLayoutManager(this.getContext()));
        sheetList.setHasFixedSize(true);
        sheetList.setItemAnimator(null);
        // The adapter is created here with the initial count as its placeholder size. showViewers
        // relies on it existing, and later reloads keep this adapter.
        sheetList.setAdapter(this.adapter = new ViewerAdapter(total));
        sheetList.setInstantClick(true);
        sheetList.setOnItemClickListener(this::onItemClicked);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.showListener != null) this.showListener.run();
        // These lookups must come before loadViewers, because that call reaches showSeenCount
        // synchronously and uses all four views.
        this.sheetList = view.findViewById(R.id.sheet_list);
        this.shadowView = view.findViewById(R.id.shadow_view);
        this.titleView = view.findViewById(R.id.sheet_title);
        this.closeButton = view.findViewById(R.id.sheet_close_btn);
        this.presenter.loadViewers();
    }

    private void onCloseClicked(View view) {
        this.dismiss();
    }

    @Override
    public void onItemSelected(StoryEntry viewer) {
        // The listener is told first, then the sheet closes.
        this.listener.onViewerPicked(viewer);
        this.dismiss();
    }

    @Override
    public void showViewers(ArrayList<StoryEntry> items) {
        this.adapter.setItems(items);
    }

    private void onItemClicked(View itemView, int position) {
        this.presenter.onItemTapped(position);
    }

    @Override
    public void onSeenChanged(int total, long messageId, boolean forViews) {
        this.listener.onSeenUpdate(total, messageId, forViews);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base dismissal handling, and only if a listener was set.
        if (this.dismissListener != null) this.dismissListener.run();
    }

    public void setDismissListener(Runnable dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setShowListener(Runnable showListener) {
        this.showListener = showListener;
    }

    public interface Listener {
        void onViewerPicked(StoryEntry sender);

        void onSeenUpdate(int total, long messageId, boolean forViews);
    }

    /**
     * While items is empty there is a single loading row. After setItems there is one content row
     * per entry. isEnabled lets only content rows take clicks, so taps never index into an empty
     * list.
     */
    public static class ViewerAdapter extends RecyclerAdapters.AdapterDelegate {
        private final int loadingType = 1;
        private final int contentType = 2;
        /**
         * Number of shimmer cards stacked inside the loading row.
         */
        private final int count;
        private ArrayList<StoryEntry> items = new ArrayList<>();


        public ViewerAdapter(int count) {
            this.count = count;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder viewHolder) {
            return viewHolder.getItemViewType() == contentType;
        }

        public static class ViewerHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final TextView firstText;
            private final TextView secondText;

            public ViewerHolder(View itemView) {
                super(itemView);

                this.imageView = itemView.findViewById(R.id.image_view);
                this.firstText = itemView.findViewById(R.id.first_tv);
                this.secondText = itemView.findViewById(R.id.second_tv);

                firstText.setTypeface(Fonts.getTextTypeface());
                firstText.setTextColor(ThemeColors.getColor(ThemeColors.primaryText));

                secondText.setTypeface(Fonts.getTextTypeface());
                secondText.setTextColor(ThemeColors.getColor(ThemeColors.secondaryText));
            }

            public void bind(StoryEntry item) {
                final User user = ChatManager.getInstance().getUser(item.userId);
                // If ChatManager has no such user, the row is left as it was bound before.
                if (user == null) return;
                final Bitmap avatar = AvatarUtils.createAvatar(user.getDisplayName(), user.color, Utils.dpToPxRounded(40));
                // Clearing any Glide request still pending on this recycled ImageView keeps an
                // earlier load from replacing the avatar set next.
                Glide.with(this.itemView).clear(imageView);
                imageView.setImageBitmap(avatar);

                // The remote picture loads only for a non-blank URL. The generated letter avatar
                // serves as its thumbnail until the circle-cropped picture arrives.
                if (!Utils.isBlank(user.getPictureUrl()))
                    Glide.with(this.itemView)
                            .load(user.getPictureUrl())
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .thumbnail(Glide.with(this.itemView).load(avatar))
                            .circleCrop()
                            .into(imageView);

                firstText.setText(user.getDisplayName());

                if (item instanceof TimedStoryEntry) {
                    // A timed entry with lastMessageId 0 or less shows the deleted-message warning
                    // in place of a time.
                    if (((TimedStoryEntry) item).lastMessageId <= 0) {
                        secondText.setTextColor(ThemeColors.getColor(ThemeColors.warningText));
                        secondText.setText(R.string.message_deleted);

                        return;
                    }

                    // Holders are reused, so the color is reset here; a row that once showed the
                    // warning would otherwise keep the warning color.
                    secondText.setTextColor(ThemeColors.getColor(ThemeColors.secondaryText));
                }

                // unreadCount is read as seconds. It is cast to long before multiplying, because
                // int would overflow for any value above 2,147,483.
                secondText.setText(RelativeTimeUtils.formatDateWithTime((long) item.unreadCount * 1000L));
            }
        }

        public void setItems(ArrayList<StoryEntry> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // An empty list still yields one row, the loading placeholder.
            return this.items.isEmpty() ? 1 : this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, so every row of a given state
            // has the same type.
            return items.isEmpty() ? loadingType : contentType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The loading row's holder is a SectionViewHolder, so it is skipped and nothing is
            // bound.
            if (holder instanceof ViewerHolder) {
                final StoryEntry item = this.items.get(position);
                ((ViewerHolder) holder).bind(item);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == loadingType) return createLoadingVH(parent);

            return createViewerVH(parent);
        }

        private RecyclerView.ViewHolder createViewerVH(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_common_group_card_item, parent, false);

            return new ViewerHolder(view);
        }

        private RecyclerView.ViewHolder createLoadingVH(ViewGroup parent) {
            // The shimmer runs only while the placeholder is attached to a window.
            final ShimmerContainer container = new ShimmerContainer(parent.getContext()) {
                @Override
                public void onAttachedToWindow() {
                    super.onAttachedToWindow();

                    this.startShimmer();
                }

                @Override
                public void onDetachedFromWindow() {
                    super.onDetachedFromWindow();

                    this.stopShimmer();
                }

                // Children are stacked from top 0, each at its measured height and across the full
                // l to r width. The shimmer drawable is then sized to the whole container.
                @Override
                public void onLayout(boolean changed, int l, int t, int r, int b) {
                    final int count = this.getChildCount();
                    int top = 0;

                    // stack the placeholder cards vertically
                    for (int i = 0; i < count; ++i) {
                        final View child = this.getChildAt(i);
                        final int cr = top + child.getMeasuredHeight();

                        child.layout(l, top, r, cr);
                        top = cr;
                    }

                    final int width = this.getWidth();
                    final int height = this.getHeight();

                    this.shimmerDrawable.setBounds(0, 0, width, height);
                }
            };

            // Sum of card heights. Example: a count of 3 gives three 64dp cards, 192dp in pixels.
            int total = 0;

            for (int i = 0; i < count; ++i) {
                final FrameLayout card = (FrameLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_shimmer_common_group_card_item, container, false);
                final int h = Utils.dpToPxRounded(64);
                total += h;

                for (int idx = 0; idx < card.getChildCount(); ++idx) {
                    // mutate gives each child its own drawable state, so this tint doesn't spread
                    // to other users of the same background.
                    card.getChildAt(idx).getBackground().mutate()
                            .setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.secondaryText), PorterDuff.Mode.SRC_IN));
                }

                container.addView(card, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
            }

            // The single row is made exactly as tall as its stacked cards. A count of 0 gives it
            // zero height.
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, total));

            return new RecyclerAdapters.SectionViewHolder(container);
        }


    }
}
