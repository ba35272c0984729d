/*
 * Shows network data usage as a scrolling list: a header with a total, sent and received figures
 * and a pie chart, one row per usage category, a calls time section and a reset row. The fragment
 * creates a UsagePresenter in onCreate, passing itself as the UsageView along with the "net_type"
 * argument. The nested adapter then reads the numbers and strings it shows from that presenter
 * through getViewModel. The presenter calls back through selectPeriod, which shows a choice
 * dialog, and through setSelectedTab, which replaces this fragment with a fresh one for the chosen
 * tab. Each onResume rebinds the rows so they show the presenter's current figures.
 */
package app.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base2.RecyclerFragment;
import app.settings.AppPreferences;
import app.ui.DividerView;
import app.ui.SectionHeaderView;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.PieChart;
import com.cyvevo.ondjoss.widget.IconListItemView;
import com.cyvevo.ondjoss.widget.MessageBar;

import java.util.function.Consumer;

/**
 * The presenter must exist before the adapter binds, and the adapter must exist before onResume
 * posts a refresh. The lifecycle order onCreate, onViewCreated, onResume provides both.
 */
public class NetworkUsageFragment extends RecyclerFragment implements UsageView {
    /**
     * Created in onCreate. The adapter reads it through getViewModel for the values it shows.
     */
    private UsagePresenter viewModel;
    /**
     * Created in onViewCreated; refreshAdapter relies on it being set.
     */
    private UsageAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tab falls back to -1 when there are no arguments or the "net_type" key is absent.
        // setHasOptionsMenu(true) is what makes onCreateOptionsMenu get called.
        int tab = -1;
        if (getArguments() != null) {
            tab = getArguments().getInt("net_type", -1);
        }

        viewModel = new UsagePresenter(this, tab);
        setTitleRes2(R.string.network_usage);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The icon drawable is mutated before tinting, so the color filter changes only this
        // item's copy and not other users of the same resource. SHOW_AS_ACTION_ALWAYS keeps the
        // item in the action bar rather than the overflow menu.
        menu.add(R.string.network)
                .setIcon(R.drawable.baseline_tune_black_24)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(this::onNetworkMenuClick)
                .getIcon().mutate()
                .setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ACTION_BAR_ICON), PorterDuff.Mode.SRC_IN));
    }

    private boolean onNetworkMenuClick(MenuItem item) {
        // The presenter's boolean becomes the handled flag returned to the menu system.
        return viewModel.onPeriodMenuClick();
    }

    /**
     * Builds a fixed list of twelve rows. Rows are known only by position, and each position maps
     * to one view type in getItemViewType. Usage rows read their icon, title and color from
     * parallel arrays indexed by the offset from photosPosition.
     */
    private class UsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Row positions, in display order
        int detailsPosition = 0;
        /**
         * Each position is derived from the one before it, so inserting a row into this chain
         * shifts every later position by one. Positions run from 0 for details to 11 for reset.
         */
        int detailsHeaderPosition = this.detailsPosition + 1;
        int sentReceivedPosition = this.detailsHeaderPosition + 1;
        int chartPosition = this.sentReceivedPosition + 1;
        int photosPosition = this.chartPosition + 1;
        int videosPosition = this.photosPosition + 1;
        int audiosPosition = this.videosPosition + 1;
        int documentsPosition = this.audiosPosition + 1;
        int othersPosition = this.documentsPosition + 1;
        int callsPosition = this.othersPosition + 1;
        int legendPosition = this.callsPosition + 1;
        int resetPosition = this.legendPosition + 1;
        /**
         * With twelve rows this ends at 12, which getItemCount returns as is.
         */
        int itemCount = this.resetPosition + 1;

        /**
         * These three arrays are parallel, with six entries each, in the order photos, videos,
         * audios, documents, others, calls. That matches photosPosition through callsPosition, and
         * a row's index is its position minus photosPosition.
         */
        private final int[] icons = {
                R.drawable.outline_image_black_24,
                R.drawable.outline_videocam_black_24,
                R.drawable.ic_music_note_white_24dp,
                R.drawable.outline_file_present_black_24dp,
                R.drawable.ic_message_white_24dp,
                R.drawable.outline_call_black_24,
        };
        private final int[] titles = {
                R.string.photos,
                R.string.videos,
                R.string.audios,
                R.string.documents,
                R.string.others,
                R.string.calls
        };
        /**
         * Colors are resolved once, when the adapter is constructed. The same index picks a row's
         * tint, its pie slice and its legend dot, so reordering this array recolors all three
         * together.
         */
        private final int[] colors = {
                ColorUtils.getResolvedColor(R.color.purple_500),
                ColorUtils.getResolvedColor(R.color.cyan_600),
                -21217,
                ColorUtils.getResolvedColor(R.color.indigo_500),
                ThemeColors.getColor(ThemeColors.ACCENT),
                ColorUtils.getResolvedColor(R.color.green_600),
        };

        private UsageAdapter() {
        }

        @Override
        public int getItemCount() {
            return this.itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the chart header, 2 the divider, 3 the reset row, 4 the calls section
            // header, 6 a MessageBar and 7 a usage row. For example, position 1 returns 1, and
            // position 6 (audios) matches none of the checks and falls through to 7.
            if (position == this.detailsHeaderPosition) {
                return 1;
            }

            if (position == this.sentReceivedPosition) {
                return 2;
            }

            if (position == this.resetPosition) {
                return 3;
            }

            if (position == this.legendPosition) {
                return 4;
            }

            // Positions 0 and 3 share type 6; onBindViewHolder tells them apart by position to
            // pick their text.
            if (position == this.chartPosition || position == this.detailsPosition) {
                return 6;
            }

            return 7;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only types 6, 7 and 4 are bound here. Types 1, 2 and 3 get all their content in
            // onCreateViewHolder, so rebinding an existing holder of those types leaves its text
            // as it was when created.
            int[] rowIcons = this.icons;
            int firstRow = this.photosPosition;
            if (holder.getItemViewType() == 6) {
                MessageBar boardAd = (MessageBar) holder.itemView;
                if (position == this.chartPosition) {
                    boardAd.setText(R.string.details);
                } else {
                    // Position 0 shows the presenter's header title; position 3 shows the fixed
                    // details string.
                    boardAd.setText(getViewModel(NetworkUsageFragment.this).getHeaderTitle());
                }
            } else if (holder.getItemViewType() == 7) {
                UsageRowView usageRowView = (UsageRowView) holder.itemView;
                // The index is the offset from photosPosition. Videos at position 5 gives index 1,
                // which selects the second icon, the videos title and the cyan color. The divider
                // flag is false only for the calls row, the last usage row before the section
                // header. getSpeedValue supplies the sent-side text and getTotalValue the
                // received-side text.
                usageRowView.bind(rowIcons[position - firstRow],
                        AppShell.getLocalizedString(this.titles[position - firstRow]),
                        this.getDataTitle(position),
                        position != this.callsPosition,
                        this.colors[position - this.photosPosition],
                        this.getSpeedValue(position),
                        this.getTotalValue(position)
                );
            } else if (holder.getItemViewType() == 4) {
                ((SectionHeaderView) holder.itemView).setText(getViewModel(NetworkUsageFragment.this).getCallsTimeText());
            }
        }

        /**
         * Maps each usage row to the presenter's category index: photos 4, videos 2, audios 3,
         * documents 5, others 1, calls 0. Any other position yields an empty string. The same
         * mapping is repeated in getSpeedValue, getTotalValue and the pie slice loop, so a change
         * has to be made in all four.
         */
        private String getDataTitle(int position) {
            if (position == this.photosPosition) {
                return getViewModel(NetworkUsageFragment.this).getCountsText(4);
            }

            if (position == this.videosPosition) {
                return getViewModel(NetworkUsageFragment.this).getCountsText(2);
            }

            if (position == this.audiosPosition) {
                return getViewModel(NetworkUsageFragment.this).getCountsText(3);
            }

            if (position == this.documentsPosition) {
                return getViewModel(NetworkUsageFragment.this).getCountsText(5);
            }

            if (position == this.callsPosition) {
                return getViewModel(NetworkUsageFragment.this).getCountsText(0);
            }

            if (position == this.othersPosition) {
                return getViewModel(NetworkUsageFragment.this).getCountsText(1);
            }

            return "";
        }

        /**
         * Passes true, the same flag the header uses for its sent figure, so this text fills the
         * row's sent view. The category index for each row matches getDataTitle.
         */
        private String getSpeedValue(int position) {
            if (position == this.photosPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(true, 4);
            }

            if (position == this.videosPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(true, 2);
            }

            if (position == this.audiosPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(true, 3);
            }

            if (position == this.documentsPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(true, 5);
            }

            if (position == this.callsPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(true, 0);
            }

            if (position == this.othersPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(true, 1);
            }

            return "";
        }

        /**
         * Passes false, the flag the header uses for its received figure, so this text fills the
         * row's received view. Indexes match getDataTitle.
         */
        private String getTotalValue(int position) {
            if (position == this.photosPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(false, 4);
            }

            if (position == this.videosPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(false, 2);
            }

            if (position == this.audiosPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(false, 3);
            }

            if (position == this.documentsPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(false, 5);
            }

            if (position == this.callsPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(false, 0);
            }

            if (position == this.othersPosition) {
                return getViewModel(NetworkUsageFragment.this).getFormattedBytes(false, 1);
            }

            return "";
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type builds its own view. Any type not matched below, including 7, falls
            // through to a new UsageRowView.
            if (viewType == 2) {
                return new ItemViewHolder(new DividerView(parent.getContext()));
            }

            if (viewType == 3) {
                IconListItemView iconListItemView = new IconListItemView(parent.getContext(), false);
                // Title and subtitle are filled once, at creation, with the presenter's since text
                // formatted into the subtitle string. Clicks open the presenter's reset dialog.
                iconListItemView.bindWithoutIcon(
                        parent.getResources().getString(R.string.reset_statistics),
                        getString(R.string.network_usage_since_s_, getViewModel(NetworkUsageFragment.this).getSinceText()),
                        false);
                iconListItemView.setOnClickListener(this::onResetClick);
                iconListItemView.setTitleColor(ThemeColors.getColor(ThemeColors.ACCENT));
                return new ItemViewHolder(iconListItemView);
            }

            if (viewType == 4) {
                return new ItemViewHolder(new SectionHeaderView(parent.getContext()));
            }

            if (viewType == 1) {
                // Chart header: a FrameLayout holding a details column on the left, a gray circle
                // with the pie chart on the right, and a legend strip at the bottom. Children
                // start at placeholder sizes and are resized from the measured width in the
                // pre-draw listener below.
                FrameLayout frameLayout = new FrameLayout(parent.getContext());
                frameLayout.setLayoutParams(
                        new RecyclerView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                );
                // Clipping is turned off down this tree so the arrow icons, placed with negative
                // margins, can draw outside their parents' bounds.
                frameLayout.setClipChildren(false);
                frameLayout.setClipToPadding(false);

                LinearLayout detailsLayout = new LinearLayout(frameLayout.getContext());
                // This column's width and height are overwritten in onPreDraw once the row width
                // is known.
                frameLayout.addView(detailsLayout,
                        LayoutParamsFactory.createFrame(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                                Gravity.BOTTOM, Utils.dp(16), 0, 0, Utils.dp(40)));

                detailsLayout.setOrientation(LinearLayout.VERTICAL);

                detailsLayout.setClipChildren(false);
                detailsLayout.setClipToPadding(false);

                TextView totalView = new TextView(detailsLayout.getContext());
                detailsLayout.addView(totalView, LayoutParamsFactory.createLinear(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                totalView.setTypeface(Fonts.bold());
                totalView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                // The total uses category index 6 and is formatted by MediaFiles.formatSize. The
                // sent and received figures below get already formatted text from the presenter
                // for the same index.
                totalView.setText(
                        MediaFiles.formatSize(getViewModel(NetworkUsageFragment.this).getUsageBytes(6))
                );
                totalView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));

                LinearLayout usageLayout = new LinearLayout(detailsLayout.getContext());
                detailsLayout.addView(usageLayout, LayoutParamsFactory.createLinear(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 0, Utils.dp(8), 0, 0));

                usageLayout.setOrientation(LinearLayout.HORIZONTAL);
                usageLayout.setClipChildren(false);
                usageLayout.setClipToPadding(false);

                LinearLayout sentContainer = new LinearLayout(usageLayout.getContext());
                LinearLayout.LayoutParams sentContainerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The sent and received containers each get weight 1 on zero width, which splits
                // the row's width evenly between them.
                sentContainerParams.weight = 1;
                usageLayout.addView(sentContainer, sentContainerParams);
                sentContainer.setOrientation(LinearLayout.VERTICAL);
                sentContainer.setClipChildren(false);
                sentContainer.setClipToPadding(false);

                LinearLayout sentTitleLayout = new LinearLayout(sentContainer.getContext());
                sentContainer.addView(sentTitleLayout, LayoutParamsFactory.createLinear(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                sentTitleLayout.setClipChildren(false);
                sentTitleLayout.setClipToPadding(false);

                ImageView sentButton = new ImageView(sentTitleLayout.getContext());
                sentTitleLayout.addView(sentButton, LayoutParamsFactory.createLinear(
                        Utils.dp(12),
                        Utils.dp(12),
                        Gravity.CENTER_VERTICAL, -Utils.dp(3), 0, Utils.dp(4), 0));
                sentButton.setImageResource(R.drawable.baseline_north_black_18);
                sentButton.setColorFilter(ThemeColors.getColor(ThemeColors.ICON),
                        PorterDuff.Mode.SRC_ATOP);

                TextView sentTitleView = new TextView(sentContainer.getContext());
                sentTitleLayout.addView(sentTitleView, LayoutParamsFactory.createLinear(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL, -Utils.dp(3), 0, 0, 0));
                sentTitleView.setTextColor(ThemeColors.getColor(ThemeColors.ACCENT));
                sentTitleView.setText(R.string.sent);
                sentTitleView.setTypeface(Fonts.regular());
                sentTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                TextView sentView = new TextView(sentContainer.getContext());
                sentContainer.addView(sentView, LayoutParamsFactory.createLinear(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                sentView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
                sentView.setTypeface(Fonts.medium());
                // true selects the sent figure; the received view below passes false.
                sentView.setText(getViewModel(NetworkUsageFragment.this).getFormattedBytes(true, 6));

                LinearLayout receivedContainer = new LinearLayout(usageLayout.getContext());
                LinearLayout.LayoutParams receivedContainerParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                receivedContainerParam.weight = 1;
                usageLayout.addView(receivedContainer, receivedContainerParam);
                receivedContainer.setOrientation(LinearLayout.VERTICAL);

                LinearLayout receivedTitleLayout = new LinearLayout(receivedContainer.getContext());
                receivedContainer.addView(receivedTitleLayout, LayoutParamsFactory.createLinear(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                ImageView receivedImageButton = new ImageView(receivedTitleLayout.getContext());
                receivedTitleLayout.addView(receivedImageButton, LayoutParamsFactory.createLinear(
                        Utils.dp(12),
                        Utils.dp(12),
                        Gravity.CENTER_VERTICAL, -Utils.dp(2), 0, Utils.dp(4), 0));
                receivedImageButton.setImageResource(R.drawable.baseline_south_black_18);
                receivedImageButton.setColorFilter(ThemeColors.getColor(ThemeColors.ICON),
                        PorterDuff.Mode.SRC_ATOP);

                TextView receivedTitle = new TextView(receivedContainer.getContext());
                receivedTitleLayout.addView(receivedTitle, LayoutParamsFactory.createLinear(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL, -Utils.dp(3), 0, 0, 0));
                receivedTitle.setTextColor(ThemeColors.getColor(ThemeColors.ACCENT));
                receivedTitle.setText(R.string.received);
                receivedTitle.setTypeface(Fonts.regular());
                receivedTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                TextView receivedView = new TextView(receivedContainer.getContext());
                receivedContainer.addView(receivedView, LayoutParamsFactory.createLinear(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                receivedView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
                receivedView.setTypeface(Fonts.medium());
                receivedView.setText(getViewModel(NetworkUsageFragment.this).getFormattedBytes(false, 6));

                // This weighted spacer takes the column's leftover height, so the legend entries
                // added after it sit at the bottom of the details column.
                View spaceView = new View(detailsLayout.getContext());
                LinearLayout.LayoutParams spaceParams = LayoutParamsFactory.createLinear(0, ViewGroup.LayoutParams.MATCH_PARENT);
                spaceParams.weight = 1;
                detailsLayout.addView(spaceView, spaceParams);

                // These entries use indexes 3 to 5 of colors and titles, and the bottom strip
                // below uses 0 to 2, so each category appears exactly once across the two legends.
                for (int i = 0; i < 3; i++) {
                    FrameLayout legendItemLayout = new FrameLayout(detailsLayout.getContext());
                    detailsLayout.addView(legendItemLayout,
                            LayoutParamsFactory.createFrame(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                    0, 0, Utils.dp(6), 0, 0));

                    View ovalView = new View(legendItemLayout.getContext());
                    legendItemLayout.addView(ovalView,
                            LayoutParamsFactory.createFrame(
                                    Utils.dp(10), Utils.dp(10),
                                    Gravity.START | Gravity.CENTER_VERTICAL));
                    ovalView.setBackgroundColor(colors[i + 3]);

                    TextView titleView = new TextView(legendItemLayout.getContext());
                    legendItemLayout.addView(titleView, LayoutParamsFactory.createFrame(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.START | Gravity.CENTER_VERTICAL, Utils.dp(14), 0, 0, 0));

                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    titleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
                    titleView.setTypeface(Fonts.regular());
                    titleView.setText(titles[i + 3]);
                }

                // A gray circle with the same size and left margin as the chart. It is added
                // before the chart, so it is drawn underneath. Its background is created only in
                // onPreDraw, once the diameter is known.
                View chartLoading = new View(frameLayout.getContext());
                frameLayout.addView(chartLoading, LayoutParamsFactory.createFrame(
                        Utils.dp(10), Utils.dp(10),
                        Gravity.START, Utils.dp(16), Utils.dp(8), 0, Utils.dp(36)
                ));

                // Touches on the chart ask the parent RecyclerView not to intercept, so drags over
                // the chart reach it instead of scrolling the list.
                PieChart pieChart = new PieChart(frameLayout.getContext()) {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        parent.requestDisallowInterceptTouchEvent(true);
                        return super.onTouchEvent(event);
                    }
                };
                // The light theme gets a stronger highlight (1.3) than other themes (0.6).
                pieChart.setHighlightStrength(
                        AppPreferences.getInstance().isUseLightTheme() ? 1.3f : 0.6f);

                frameLayout.addView(pieChart, LayoutParamsFactory.createFrame(
                        Utils.dp(10), Utils.dp(10),
                        Gravity.START, Utils.dp(16), Utils.dp(8), 0, Utils.dp(44)
                ));

                pieChart.setShowText(true);

                // Slice order i from 0 to 5 follows titles and colors, and each i maps to the same
                // presenter index as the matching row; for example, i 4 is others with index 1.
                // Categories with zero bytes get no slice, so the chart shows only non-empty
                // categories.
                for (int i = 0; i < 6; i++) {
                    String title = frameLayout.getResources().getString(titles[i]);
                    long value;
                    switch (i) {
                        case 0:
                            value = getViewModel(NetworkUsageFragment.this).getUsageBytes(4);
                            break;
                        case 1:
                            value = getViewModel(NetworkUsageFragment.this).getUsageBytes(2);
                            break;
                        case 2:
                            value = getViewModel(NetworkUsageFragment.this).getUsageBytes(3);
                            break;
                        case 3:
                            value = getViewModel(NetworkUsageFragment.this).getUsageBytes(5);
                            break;
                        case 4:
                            value = getViewModel(NetworkUsageFragment.this).getUsageBytes(1);
                            break;
                        case 5:
                            value = getViewModel(NetworkUsageFragment.this).getUsageBytes(0);
                            break;
                        default:
                            // Unreachable for i from 0 to 5. It satisfies Java's definite
                            // assignment rule, so value is always set before use.
                            throw new AssertionError();
                    }

                    if (value != 0) {
                        pieChart.addSlice(title, value, colors[i]);
                    }
                }

                // Bottom strip: a dot and title for photos, videos and audios, laid out
                // horizontally at the bottom start of the header.
                LinearLayout legendLayout = new LinearLayout(frameLayout.getContext());
                frameLayout.addView(legendLayout, LayoutParamsFactory.createFrame(
                        ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(24),
                        Gravity.START | Gravity.BOTTOM, Utils.dp(16), 0, 0, Utils.dp(12)
                ));

                legendLayout.setOrientation(LinearLayout.HORIZONTAL);

                for (int i = 0; i < 3; i++) {
                    View cView = new View(legendLayout.getContext());
                    legendLayout.addView(cView,
                            LayoutParamsFactory.createLinear(
                                    Utils.dp(10), Utils.dp(10), Gravity.CENTER_VERTICAL));
                    cView.setBackgroundColor(colors[i]);

                    TextView cTitleView = new TextView(legendLayout.getContext());
                    legendLayout.addView(cTitleView,
                            LayoutParamsFactory.createLinear(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, Utils.dp(4), 0, Utils.dp(14), 0));

                    cTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    cTitleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
                    cTitleView.setTypeface(Fonts.regular());
                    cTitleView.setText(titles[i]);
                }

                // Size the chart and the details column from the measured width
                frameLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener first makes this run only once for each created
                        // header. The chart and gray circle go in the right half, 16dp past the
                        // middle, with a diameter of halfWidth minus 32dp. The details column
                        // takes the left half minus 16dp, and the row height minus 28dp. For a
                        // width of 1080 with Utils.dp(16) of 48 and Utils.dp(32) of 96: halfWidth
                        // is 540, diameter 444, chart left margin 588 and details width 492.
                        frameLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        int halfWidth = frameLayout.getWidth() / 2;
                        int diameter = halfWidth - Utils.dp(32);
                        FrameLayout.LayoutParams dateParams = (FrameLayout.LayoutParams) pieChart.getLayoutParams();
                        dateParams.leftMargin = halfWidth + Utils.dp(16);
                        dateParams.width = diameter;
                        dateParams.height = diameter;
                        pieChart.setLayoutParams(dateParams);
                        dateParams = (FrameLayout.LayoutParams) chartLoading.getLayoutParams();
                        dateParams.leftMargin = halfWidth + Utils.dp(16);
                        dateParams.width = diameter;
                        dateParams.height = diameter;
                        chartLoading.setLayoutParams(dateParams);
                        chartLoading.setBackground(ThemeColors.createCircleDrawable(diameter, Color.GRAY));
                        dateParams = (FrameLayout.LayoutParams) detailsLayout.getLayoutParams();
                        dateParams.width = halfWidth - Utils.dp(16);
                        dateParams.height = frameLayout.getHeight() - Utils.dp(28);
                        // Returning false cancels this draw pass, so the frame is not shown at the
                        // 10dp placeholder sizes. The setLayoutParams calls above trigger a new
                        // layout and draw.
                        return false;
                    }
                });

                return new ItemViewHolder(frameLayout);
            }

            if (viewType == 5) {
                return new ItemViewHolder(new SectionHeaderView(parent.getContext()));
            }

            // A MessageBar whose text is chosen by position in onBindViewHolder.
            if (viewType == 6) {
                return new ItemViewHolder(new MessageBar(parent.getContext()));
            }

            return new ItemViewHolder(new UsageRowView(parent.getContext()));
        }

        private void onResetClick(View v) {
            getViewModel(NetworkUsageFragment.this).showResetDialog();
        }
    }

    /**
     * A fixed-height row with a 56dp icon at the start, a title and subtitle starting 72dp in, and
     * the sent and received figures with arrow icons in the top end corner. bind sets all content
     * and the tint. onMeasure and onDraw together reserve and paint a one-pixel divider when it is
     * requested.
     */
    private static class UsageRowView extends FrameLayout {
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageButton actionButton;
        private final TextView sentView;
        private final TextView receivedView;
        /**
         * Set in bind and read by onMeasure and onDraw, so bind must run before the row is
         * measured for the height to match the divider state.
         */
        private boolean showDivider;

        public UsageRowView(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
            setForeground(KeyboardUtils.getSelectableBackground(context));

            // button
            actionButton = new ImageButton(context);
            addView(actionButton, LayoutParamsFactory.createFrame(Utils.dp(56), Utils.dp(56)));
            // With clicking disabled and no background, the button acts as a plain icon, and taps
            // on it still reach the clickable row.
            actionButton.setClickable(false);
            actionButton.setBackground(null);
            // This theme tint is only a default; bind replaces it with the row's category color.
            actionButton.setColorFilter(ThemeColors.getColor(ThemeColors.ICON),
                    PorterDuff.Mode.SRC_ATOP);

            // texts
            LinearLayout contentView = new LinearLayout(context);
            addView(contentView, LayoutParamsFactory.createFrame(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL, Utils.dp(72), 0, Utils.dp(16), 0));
            contentView.setOrientation(LinearLayout.VERTICAL);

            // title
            titleView = new TextView(context);
            contentView.addView(titleView, LayoutParamsFactory.createLinear(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
            titleView.setTypeface(Fonts.regular());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            // subtitle
            subtitleView = new TextView(context);
            contentView.addView(subtitleView, LayoutParamsFactory.createLinear(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            subtitleView.setSingleLine();
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
            subtitleView.setTypeface(Fonts.regular());
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            // The traffic figures form a separate strip anchored to the top end corner,
            // independent of the text column.
            LinearLayout trafficView = new LinearLayout(context);
            addView(trafficView, LayoutParamsFactory.createFrame(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END, 0, Utils.dp(16), Utils.dp(16), 0));
            trafficView.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imageView = new ImageView(context);
            trafficView.addView(imageView, LayoutParamsFactory.createLinear(
                    Utils.dp(18), Utils.dp(12),
                    Gravity.CENTER_VERTICAL));
            imageView.setImageResource(R.drawable.baseline_north_black_24);
            imageView.setColorFilter(ThemeColors.getColor(ThemeColors.ICON),
                    PorterDuff.Mode.SRC_ATOP);

            sentView = new TextView(trafficView.getContext());
            trafficView.addView(sentView, LayoutParamsFactory.createLinear(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    0, 0, 0, Utils.dp(12), 0));
            sentView.setEllipsize(TextUtils.TruncateAt.END);
            sentView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
            sentView.setTypeface(Fonts.regular());
            sentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            ImageView downImgView = new ImageView(context);
            trafficView.addView(downImgView, LayoutParamsFactory.createLinear(
                    Utils.dp(18), Utils.dp(12),
                    Gravity.CENTER_VERTICAL));
            downImgView.setImageResource(R.drawable.baseline_south_black_24);
            downImgView.setColorFilter(ThemeColors.getColor(ThemeColors.ICON),
                    PorterDuff.Mode.SRC_ATOP);

            receivedView = new TextView(trafficView.getContext());
            trafficView.addView(receivedView, LayoutParamsFactory.createLinear(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            receivedView.setEllipsize(TextUtils.TruncateAt.END);
            receivedView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
            receivedView.setTypeface(Fonts.regular());
            receivedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }

        public void bind(int iconRes, String title, String subtitle, boolean divider, int color, String sentText, String receivedText) {
            // ViewGroups skip onDraw by default. Clearing willNotDraw only when a divider is
            // wanted lets onDraw paint it. The flag is stored here so onMeasure adds the divider
            // pixel. The category color tints the icon and both traffic figures.
            setWillNotDraw(!divider);
            showDivider = divider;
            titleView.setText(title);
            subtitleView.setText(subtitle);
            actionButton.setImageResource(iconRes);
            actionButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            sentView.setTextColor(color);
            receivedView.setTextColor(color);
            sentView.setText(sentText);
            receivedView.setText(receivedText);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (showDivider) {
                // The line runs from 72dp, in line with the text column, to the right edge, on the
                // last pixel row, which onMeasure adds when showDivider is true.
                canvas.drawLine(Utils.dp(72), getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.dividerPaint);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width keeps the parent's size but is forced exact. Height is always 64dp, plus one
            // pixel when a divider is shown, so the divider never overlaps the content. For
            // example, with Utils.dp(64) of 192, a row with a divider measures 193 and the calls
            // row measures 192.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.dp(64) + (showDivider ? 1 : 0), MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void refreshAdapter() {
        // notifyDataSetChanged makes every visible row rebind from the presenter's current values.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void selectPeriod(int selectedPeriod, Consumer<Integer> consumer) {
        // Maps the presenter's period to the dialog's checked row: 0 to 1 (mobile), 1 to 2 (wifi),
        // 2 to 3 (roaming), and any other value to 0 (global). For example, selectedPeriod 1
        // checks the wifi item. The consumer receives the raw dialog index from 0 to 3, not the
        // presenter's period value.
        int checkedItem = 0;
        if (selectedPeriod == 0) {
            checkedItem = 1;
        } else if (selectedPeriod == 1) {
            checkedItem = 2;
        } else if (selectedPeriod == 2) {
            checkedItem = 3;
        }

        // Copied into an effectively final local so the lambda can capture it; checkedItem is
        // reassigned above and cannot be captured.
        int initialItem = checkedItem;
        // Tapping an item goes through onStatsTypeSelected. Cancel is given no listener, so it
        // never reaches the consumer.
        DialogBuilder.create(getActivity()).setTitle(R.string.stats_for___).setSingleChoiceItems(new CharSequence[]{
                getString(R.string.global_data_usage),
                getString(R.string.mobile_data_usage),
                getString(R.string.wifi_data_usage),
                getString(R.string.roaming_data_usage)
        }, checkedItem, (dialogInterface, choice) -> onStatsTypeSelected(
                initialItem, consumer, dialogInterface, choice
        )).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Dismisses on every tap, and calls the consumer only when the choice differs from the item
     * checked at open. Reselecting the current type therefore does nothing beyond closing the
     * dialog.
     */
    private static void onStatsTypeSelected(int initialType, Consumer consumer, DialogInterface dialog, int choice) {
        dialog.dismiss();
        if (choice == initialType) {
            return;
        }

        consumer.accept(choice);
    }

    @Override
    public void setSelectedTab(int tab) {
        // Switches tabs by replacing this fragment with a new instance, which reads the "net_type"
        // argument back in onCreate, instead of updating this one in place. The loading state is
        // cleared afterward.
        Bundle args = new Bundle();
        args.putInt("net_type", tab);
        replaceFragment(new NetworkUsageFragment(), args, false);
        setLoadingState(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the refresh to the RecyclerView's message queue, after the current
        // lifecycle callback returns. The adapter exists by then because onViewCreated runs before
        // onResume.
        recyclerView.post(this::refreshAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Item animations are turned off, so refreshes through notifyDataSetChanged redraw rows
        // without change animations.
        recyclerView.setItemAnimator(null);
        adapter = new UsageAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Static accessor the inner adapter uses to reach the presenter. The field is still null if
     * this is called before onCreate.
     */
    static UsagePresenter getViewModel(NetworkUsageFragment fragment) {
        return fragment.viewModel;
    }
}
