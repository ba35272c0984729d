/*
 * Shows a paged, scrollable list of sticker sets whose data, paging state and install actions all
 * come from a parent fragment implementing Listener. The fragment hosts a bare ODRecyclerView, and
 * its Adapter reads listener.getSets() on every count and bind. The parent therefore owns the list
 * and only asks for redraws, through refreshPosition or a STICKERS_UPDATED event. Scrolling near
 * the end calls loadMore, a tap on a set row calls onSetSelected, and the row buttons report
 * install or uninstall with the row's current adapter position. StickerSetItemView draws each set
 * as a fixed layout of name, count, action buttons and up to five previews.
 */
package sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import java.util.ArrayList;

import app.base.BaseFragment;
import app.dispatch.ChatSyncManager;
import net.tl.MessageMedia;
import app.chat.message.MessageItem;
import app.protocol.GroupData;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.LoadingView;

/**
 * Listens for STICKERS_UPDATED only while the view exists and the fragment is not paused; changes
 * made while paused are picked up by the full redraw in onResume.
 */
public class StickerSetListFragment extends BaseFragment implements EventBus.EventListener {

    private ODRecyclerView recyclerView;
    private Adapter adapter;
    /**
     * Taken from the parent fragment in onCreate; every adapter, scroll and click callback goes
     * through it, so it must be set before the view is created.
     */
    private Listener listener;

    /**
     * Header and footer rows are other view classes, so only a tap on a set row reaches the
     * listener; position goes unused because the row holds its own set.
     */
    private void onItemClick(View view, int position) {
        if (view instanceof StickerSetItemView) {
            listener.onSetSelected(((StickerSetItemView)view).getSet());
        }
    }

    public static StickerSetListFragment newInstance() {
        Bundle args = new Bundle();
        StickerSetListFragment f = new StickerSetListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment is the only source of data, so attaching this fragment anywhere else
        // fails at once with an AssertionError rather than later with a null listener.
        if (getParentFragment() instanceof Listener) {
            listener = (Listener)getParentFragment();
        } else {
            throw new AssertionError(getParentFragment() + " must implements contract " + Listener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the container's context when there is one, else the fragment's; onViewCreated casts
        // the returned view back to ODRecyclerView, so it must stay that type.
        return new ODRecyclerView(container == null ? getContext() : container.getContext());
    }

    @Override
    public void onPause() {
        // Stops redraws while paused; onResume registers again and redraws every row to catch
        // changes made in between.
        EventBus.getInstance().unregister(this, EventBus.STICKERS_UPDATED);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before onViewCreated there is no adapter to refresh, so nothing is registered here until
        // the view exists.
        if (adapter != null && recyclerView != null) {
            EventBus.getInstance().register(this, EventBus.STICKERS_UPDATED);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEvent(int event, Object... args) {
        // Every event redraws all rows, whatever event and args it carries; the null check drops
        // events that arrive before the view exists.
        if (adapter != null && recyclerView != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (ODRecyclerView)view;
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // ask for the next page once scrolling down gets within 5 rows of the end
                if (dy > 0) {
                    if (!listener.isLoading() && !listener.isAllLoaded()) {
                        // Example: with 20 sets and a footer the count is 21, so once row 16 is
                        // the last visible one (16 >= 21 - 5) loadMore is called; the isLoading
                        // check keeps it from repeating while a page is pending.
                        final int position = layoutManager.findLastVisibleItemPosition();
                        final int itemCount = adapter.getItemCount();
                        if (position >= itemCount - 5) {
                            listener.loadMore();
                        }
                    }
                }
            }
        });
        recyclerView.setInstantClick(true);
        recyclerView.setOnItemClickListener((view1, position) -> onItemClick(view1, position));
        // listener.onListCreated is called last, so the first page request finds the adapter
        // already attached and registered for updates.
        EventBus.getInstance().register(this, EventBus.STICKERS_UPDATED);
        listener.onListCreated();
    }

    /**
     * A position of -1 redraws the whole list and any other value only that row; calls made before
     * the view exists are ignored.
     */
    public void refreshPosition(final int position) {
        if (adapter != null && recyclerView != null) {
            if (position == -1) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Implemented by the parent fragment; getSets must return the live list the adapter indexes,
     * because counts and binds read it directly on each call.
     */
    public interface Listener {
        void loadMore();
        boolean isLoading();
        boolean isAllLoaded();
        ArrayList<GroupData> getSets();
        void onInstallClick(GroupData set, int position);
        void onUninstallClick(GroupData set, int position);
        void onSetSelected(GroupData set);
        void onListCreated();
    }

    /**
     * Lays out either a single empty-state row or the sets followed by an optional loading footer.
     * The four position fields are recomputed in getItemCount and read by getItemViewType and
     * onBindViewHolder, so getItemCount has to run after any data change before those are used.
     */
    private class Adapter extends RecyclerAdapters.AdapterDelegate {

        private int headerPosition;
        private int firstSetPosition;
        private int endSetPosition;
        private int footerPosition;

        @Override
        public boolean isEnabled(final RecyclerView.ViewHolder holder) {
            // Only set rows (type 3) are enabled, so the empty-state row and the footer take no
            // clicks.
            return holder.getItemViewType() == 3;
        }

        @Override
        public int getItemCount() {
            headerPosition = -1;
            firstSetPosition = -1;
            endSetPosition = -1;
            footerPosition = -1;
            // a single empty-state row without sets, otherwise the sets and a loading row until all are loaded
            int count = 0;
            final ArrayList<GroupData> sets = listener.getSets();
            final int setsCount = sets.size();
            if (setsCount == 0) {
                // Example: no sets gives header 0 and count 1; 20 sets with more to come gives
                // sets at 0 to 19, endSetPosition 20, footer 20 and count 21; once all are loaded
                // the footer is dropped and the count is 20.
                headerPosition = count++;
            } else {
                firstSetPosition = count;
                count += setsCount;
                endSetPosition = count;
                if (!listener.isAllLoaded()) {
                    footerPosition = count++;
                }
            }
            return count;
        }

        @Override
        public int getItemViewType(final int position) {
            if (position == headerPosition) {
                return 1;
            } else if (position == footerPosition) {
                return 2;
            } else if (position < firstSetPosition || position >= endSetPosition) {
                throw new AssertionError("Unknown vt for pos " + position);
            } else {
                return 3;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Only set rows bind data. The index is offset by firstSetPosition, and the divider
            // flag is true for every set but the last: with 3 sets, row 2 tests 3 > 3, which is
            // false.
            if (holder.itemView instanceof StickerSetItemView) {
                final ArrayList<GroupData> sets = listener.getSets();
                ((StickerSetItemView) holder.itemView).bind(sets.get(position - firstSetPosition), sets.size() > position - firstSetPosition + 1);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Type 1, the empty-state row: a LoadingView centred with a 24dp bottom margin inside
            // a frame that fills the list.
            if (viewType == 1) {
                final LoadingView view = new LoadingView(parent.getContext());
                final FrameLayout frame = new FrameLayout(parent.getContext());
                frame.addView(view, LayoutParamsFactory.<FrameLayout.LayoutParams>createFrameParamsWithMargins(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                    0,
                    0,
                    0,
                    Utils.dpToPxRounded(24))
                );
                frame.setLayoutParams(new RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return new RecyclerAdapters.SectionViewHolder(frame);
            } else if (viewType == 2) {
                // Type 2, the paging footer: a 32dp spinner with 4dp of space above and below.
                final FrameLayout frame = new FrameLayout(parent.getContext());
                final ProgressBar progressBar = new ProgressBar(frame.getContext());
                frame.addView(progressBar, LayoutParamsFactory.<FrameLayout.LayoutParams>createFrameParamsWithMargins(Utils.dpToPxRounded(32), Utils.dpToPxRounded(32), Gravity.CENTER, 0, Utils.dpToPxRounded(4), 0, Utils.dpToPxRounded(4)));
                frame.setLayoutParams(new RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                return new RecyclerAdapters.SectionViewHolder(frame);
            } else {
                // Type 3 rows are built with showUninstall true, so getUninstallButton returns a
                // view here while the remove and forward buttons stay null.
                final StickerSetItemView item = new StickerSetItemView(parent.getContext(), true);
                item.setLayoutParams(new RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                return new RecyclerAdapters.SectionViewHolder(item) {
                    {
                        // Listeners are attached once per holder. Both the set and the position
                        // are read when the click happens, from the row and getAdapterPosition, so
                        // a recycled row reports its current set.
                        StickerSetItemView.getInstallButton(item).setOnClickListener(view -> onInstallClicked(item, view));
                        StickerSetItemView.getUninstallButton(item).setOnClickListener(view -> onUninstallClicked(item, view));
                    }

                    private void onInstallClicked(StickerSetItemView item, View view) {
                        listener.onInstallClick(item.getSet(), getAdapterPosition());
                    }

                    private void onUninstallClicked(StickerSetItemView item, View view) {
                        listener.onUninstallClick(item.getSet(), getAdapterPosition());
                    }
                };
            }
        }
    }

    @SuppressLint("ViewConstructor")
    public static class StickerSetItemView extends FrameLayout {

        private final TextView nameView;
        private final TextView countView;
        private final Button installButton;
        /**
         * Both public image buttons exist only when showUninstall is false; with it true they stay
         * null, and bind never touches them.
         */
        public ImageButton removeButton;
        public ImageButton forwardButton;
        private final ImageView[] previewViews;
        private final boolean showUninstall;
        /**
         * Created only when showUninstall is true, otherwise null.
         */
        private TextView uninstallButton;

        private GroupData set;
        /**
         * Set by bind; controls the divider line in onDraw and the extra pixel of height in
         * onMeasure.
         */
        private boolean showDivider;

        public StickerSetItemView(Context context, boolean showUninstall) {
            super(context);

            nameView = new TextView(context);
            this.showUninstall = showUninstall;
            addView(nameView, LayoutParamsFactory.<LayoutParams>createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP, Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), 0));
            nameView.setTypeface(Fonts.titleTypeface());
            nameView.setTextColor(ThemeColors.color(ThemeColors.TEXT_PRIMARY));
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            countView = new TextView(context);
            addView(countView, LayoutParamsFactory.<LayoutParams>createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP, Utils.dpToPxRounded(16), Utils.dpToPxRounded(36), Utils.dpToPxRounded(16), 0));
            countView.setTypeface(Fonts.bodyTypeface());
            countView.setTextColor(ThemeColors.color(ThemeColors.TEXT_SECONDARY));
            countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            installButton = new Button(context);
            addView(installButton, LayoutParamsFactory.<LayoutParams>createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP, 0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), 0));
            installButton.setText(R.string.install);
            installButton.setTypeface(Fonts.buttonTypeface());
            installButton.setAllCaps(false);
            // setOutlineProvider exists from API 21; clearing it drops the outline that the
            // elevation shadow is drawn from.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                installButton.setOutlineProvider(null);
            }
            installButton.setPadding(Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8), 0);
            final int sms = Utils.dpToPxRounded(60);
            // TextView.setMinWidth and View.setMinimumWidth are separate limits, so both are set
            // to 60dp; heights get the same pair of calls at 40dp.
            installButton.setMinWidth(sms);
            installButton.setMinimumWidth(sms);
            // SRC_IN keeps the background's shape and replaces its colours with the accent colour.
            installButton.getBackground().setColorFilter(ThemeColors.color(ThemeColors.ACCENT), PorterDuff.Mode.SRC_IN);
            installButton.setTextColor(0xFFF5F5F5);
            installButton.setMinHeight(Utils.dpToPxRounded(40));
            installButton.setMinimumHeight(Utils.dpToPxRounded(40));
            installButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Uninstall sits 8dp from the right edge; in the other variant Forward takes that spot
            // and Remove sits 48dp in, beside it.
            if (showUninstall) {
                uninstallButton = new TextView(context);
                addView(uninstallButton, LayoutParamsFactory.<LayoutParams>createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP, 0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(8), 0));
                uninstallButton.setText(R.string.uninstall);
                uninstallButton.setTypeface(Fonts.buttonTypeface());
                uninstallButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                uninstallButton.setTextColor(ThemeColors.color(ThemeColors.ACCENT));
                uninstallButton.setClickable(true);
                uninstallButton.setGravity(Gravity.CENTER);
                uninstallButton.setBackground(ThemeColors.roundedBackground(Utils.dpToPxRounded(6), 0, ThemeColors.color(ThemeColors.ACCENT)));
                uninstallButton.setMinHeight(Utils.dpToPxRounded(40));
                uninstallButton.setMinimumHeight(Utils.dpToPxRounded(40));
                uninstallButton.setMinWidth(sms);
                uninstallButton.setMinimumWidth(sms);
                uninstallButton.setPadding(Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8), 0);
            } else {
                removeButton = new ImageButton(context);
                addView(removeButton, LayoutParamsFactory.<LayoutParams>createFrameParamsWithMargins(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40), Gravity.END | Gravity.TOP, 0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(48), 0));
                removeButton.setImageResource(R.drawable.ic_delete_red_400_24dp);
                removeButton.setMinimumWidth(sms);
                removeButton.setBackground(ThemeColors.rippleBackground(Utils.dpToPxRounded(40), 0, ThemeColors.RIPPLE_COLOR));
                removeButton.setVisibility(GONE);
                forwardButton = new ImageButton(context);
                addView(forwardButton, LayoutParamsFactory.<LayoutParams>createFrameParamsWithMargins(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40), Gravity.END | Gravity.TOP, 0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(8), 0));
                forwardButton.setColorFilter(ThemeColors.color(ThemeColors.ICON_TINT));
                forwardButton.setImageResource(R.drawable.ic_action_forward);
                forwardButton.setMinimumWidth(sms);
                forwardButton.setBackground(ThemeColors.rippleBackground(Utils.dpToPxRounded(40), 0, ThemeColors.RIPPLE_COLOR));
                forwardButton.setVisibility(GONE);
            }

            // Always five slots; bind shows as many as the set has items, and onMeasure divides
            // the width by this length.
            previewViews = new ImageView[5];
            for (int i = 0; i < previewViews.length; ++i) {
                previewViews[i] = new ImageView(context);
                addView(previewViews[i]);
            }
        }

        public void bind(final GroupData set, final boolean showDivider) {
            this.set = set;
            this.showDivider = showDivider;
            // Skips onDraw entirely when no divider is needed.
            setWillNotDraw(!showDivider);
            nameView.setText(set.host);
            countView.setText(getResources().getString(R.string._d_stickers, set.stickerCount));
            // Installed state, looked up by set id, decides the buttons. Installed sets hide
            // Install and show Uninstall, or Forward and Remove in the other variant; sets not
            // installed show only Install.
            if (ChatSyncManager.getInstance().hasSticker(set.id)) {
                installButton.setVisibility(GONE);
                if (showUninstall) {
                    uninstallButton.setVisibility(VISIBLE);
                } else {
                    forwardButton.setVisibility(VISIBLE);
                    removeButton.setVisibility(VISIBLE);
                }
            } else {
                installButton.setVisibility(VISIBLE);
                if (showUninstall) {
                    uninstallButton.setVisibility(GONE);
                } else {
                    forwardButton.setVisibility(GONE);
                    removeButton.setVisibility(GONE);
                }
            }
            int i = 0;
            for (final MessageMedia item : set.items) {
                // When the sticker is already downloaded, the local file is loaded and fitted to
                // the slot; otherwise the remote media URL is loaded.
                final boolean soundOnly = ChatSyncManager.getInstance().isStickerDownloaded(item.getDocumentId());
                final ImageView imageView = previewViews[i];
                imageView.setVisibility(VISIBLE);
                if (!soundOnly) {
                    com.bumptech.glide.Glide.with(this).load(MessageItem.getMediaUrl(item)).into(imageView);
                } else {
                    com.bumptech.glide.Glide.with(this).load(MediaFiles.getFileFor(item, true, true)).fitCenter().into(imageView);
                }
                ++i;
                // Stops after five items even when the set has more.
                if (i >= previewViews.length) {
                    break;
                }
            }
            // Hides slots left visible by an earlier bind of this recycled view; a 3-item set
            // hides slots 3 and 4.
            if (i < previewViews.length) {
                for (int z = i; z < previewViews.length; ++z) {
                    previewViews[z].setVisibility(GONE);
                }
            }
        }

        public GroupData getSet() {
            return set;
        }

        static Button getInstallButton(StickerSetItemView view) {
            return view.installButton;
        }

        static TextView getUninstallButton(StickerSetItemView view) {
            return view.uninstallButton;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!showDivider) {
                return;
            }
            // The line runs along the bottom pixel row, which onMeasure adds to the height
            // whenever showDivider is set.
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.DIVIDER_PAINT);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Previews start 16dp from the left and 64dp from the top, below the name and count,
            // with a 16dp gap after each; 52dp previews sit at x = 16, 84, 152, 220 and 288dp.
            int x = Utils.dpToPxRounded(16);
            int y = Utils.dpToPxRounded(56) + Utils.dpToPxRounded(8);
            for (final View imageView : previewViews) {
                final int w = imageView.getMeasuredWidth();
                final int h = imageView.getMeasuredHeight();
                imageView.layout(x, y, x + w, y + h);
                x += w + Utils.dpToPxRounded(16);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is first fixed at 138dp, plus one pixel for the divider, so that the measured
            // width is known when sizing the previews.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(138) + (showDivider ? 1 : 0), MeasureSpec.EXACTLY));
            // Preview side is the width left after a 16dp left margin, split five ways, minus a
            // 16dp gap, capped at 66dp. At one pixel per dp, a 360dp row gives 344 / 5 = 68, minus
            // 16 = 52; a 500dp row gives 80, capped to 66.
            final int size = Math.min((getMeasuredWidth() - Utils.dpToPxRounded(16)) / previewViews.length - Utils.dpToPxRounded(16), Utils.dpToPxRounded(66));
            // Below the cap the row shrinks to 16dp + size + 56dp, so 52dp previews give 124dp; at
            // the cap, 16 + 66 + 56 already equals 138dp.
            if (size + Utils.dpToPxRounded(16) < Utils.dpToPxRounded(82)) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(16) + size + Utils.dpToPxRounded(56) + (showDivider ? 1 : 0), MeasureSpec.EXACTLY));
            }
            for (final View view : previewViews) {
                // Every preview, shown or hidden, is measured as an exact square so that onLayout
                // can place it at its measured size.
                view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            }
        }
    }
}
