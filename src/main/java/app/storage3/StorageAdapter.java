/*
 * Drives a ten-row list for a storage and network settings screen: two section headers, a storage
 * pie chart row, four clickable setting rows and three description rows. The position constants
 * are chained by +1, so their order fixes the row order, and getItemViewType maps each position to
 * one of four view types that onCreateViewHolder builds. Row text and chart sizes come from a
 * UsageSource, and taps go out through an ActionListener. onBindViewHolder leaves the chart row
 * untouched, so its ChartViewHolder.bindChart must be called separately, and only after the source
 * has finished calculating will the slices be added.
 */
package app.storage3;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPreferences;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.PieChart;
import com.cyvevo.ondjoss.widget.ActionRowView;
import com.cyvevo.ondjoss.widget.MessageBar;

import app.ui.SectionHeaderView;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;

class StorageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each position is defined from the one before it, so inserting a row means re-pointing the
     * next constant; every later position then shifts by one. The presenter matches on the
     * package-visible ones, so both files follow any change.
     */
    private static final int POS_STORAGE_HEADER = 0;
    static final int POS_CHART = POS_STORAGE_HEADER + 1;
    private static final int POS_CLEAR_DESC = POS_CHART + 1;

    private static final int POS_NETWORK_HEADER  = POS_CLEAR_DESC+1;
    static final int POS_NETWORK_USAGE = POS_NETWORK_HEADER + 1;
    static final int POS_SENT_IMAGE_QUALITY = POS_NETWORK_USAGE + 1;
    static final int POS_SENT_VIDEO_QUALITY = POS_SENT_IMAGE_QUALITY + 1;
    private static final int POS_MEDIA_QUALITY_DESC= POS_SENT_VIDEO_QUALITY + 1;
    static final int POS_CALL_DATA = POS_MEDIA_QUALITY_DESC + 1;

    private static final int POS_LOW_CALL_DATA_DESC = POS_CALL_DATA+1;
    /**
     * One past the last position, which works out to 10 rows (positions 0 to 9).
     */
    private static int itemCount = POS_LOW_CALL_DATA_DESC+1;

    private final UsageSource source;
    private final ActionListener listener;
    /**
     * Index 0 colours the app's own data, 1 other used space and 2 free space. The legend, the
     * slices, the size indicators and the placeholder circle all index into this array by that
     * meaning.
     */
    private final int[] chartColors = {ThemeColors.getColor(ThemeColors.KEY_ACCENT),
            ColorUtils.getColor(R.color.light_blue_400),
            ColorUtils.getColor(R.color.light_green_500)};

    StorageAdapter(UsageSource source, ActionListener listener){
        this.source = source;
        this.listener = listener;
    }
    @Override
    public int getItemViewType(int position) {
        if(position == POS_STORAGE_HEADER || position == POS_NETWORK_HEADER)
            return 1;

        if(position == POS_CHART)
            return 4;

        if(position == POS_NETWORK_USAGE
                || position == POS_SENT_VIDEO_QUALITY
                ||position == POS_SENT_IMAGE_QUALITY
                ||position == POS_CALL_DATA)
            return 2;

        if(position == POS_CLEAR_DESC
                ||position == POS_MEDIA_QUALITY_DESC
                ||position == POS_LOW_CALL_DATA_DESC)
            return 3;

        throw new AssertionError();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type rather than the position, then uses the position
        // only to pick text and icon within that type.
        switch (holder.getItemViewType()){
            case 1:{
                ((MessageBar)holder.itemView)
                        .setText(position == POS_STORAGE_HEADER ? R.string.storage
                                : R.string.network);
                break;
            }
            case 2:{
                ActionRowView a = ((ActionRowView)holder.itemView);
                int title, icon;
                if(position == POS_SENT_IMAGE_QUALITY){
                    title = R.string.sent_image_quality;
                    icon = R.drawable.baseline_compare_black_24;
                } else if(position == POS_SENT_VIDEO_QUALITY){
                    title = R.string.sent_video_quality;
                    icon = com.cyvevo.ondjoss.R.drawable.outline_videocam_black_24;
                } else if(position == POS_CALL_DATA){
                    title = R.string.use_less_data_for_calls;
                    icon = com.cyvevo.ondjoss.R.drawable.outline_call_black_24;
                } else {
                    title = R.string.network_usage;
                    icon = com.cyvevo.ondjoss.R.drawable.outline_show_chart_black_24;
                }
                // The final flag is false only for the video-quality (6) and call-data (8) rows,
                // the two rows directly followed by a description row. The subtitle is fetched
                // from the source on every bind, so refreshing a row picks up a newly saved
                // preference.
                a.bind(icon, AppShell.str(title),
                        source.getItemSubtitle(position), !(position == POS_CALL_DATA
                                || position == POS_SENT_VIDEO_QUALITY));
                break;
            }
            case 3:{
                SectionHeaderView a = (SectionHeaderView) holder.itemView;
                // Any position other than the low-call-data and media-quality descriptions falls
                // to the disk-clear text, which in practice is POS_CLEAR_DESC.
                a.setText(AppShell.str(position == POS_LOW_CALL_DATA_DESC?
                        R.string.low_call_data_desc
                        :position == POS_MEDIA_QUALITY_DESC?
                        R.string.media_quality_setting_desc
                        : R.string.disk_clear_setting_desc));
                break;
            }
            // Type 4, the chart row, gets no data here; its contents are filled through
            // ChartViewHolder.bindChart.
            default:{
            }
        }
    }

    /**
     * The clicked view is ignored; the listener only asks for the storage view to be updated,
     * which in the presenter forwards the per-category byte counts.
     */
    private void onClearClicked(View v){
        listener.updateStorageView();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        switch (i)
        {
            case 1:{
                return new ItemViewHolder(new MessageBar(parent.getContext()));
            }
            case 2:{
                // An anonymous holder whose instance initializer wires the click. The position is
                // read with getAdapterPosition at click time, so the reported position reflects
                // the current list and not the one at creation.
                return new ItemViewHolder
                        (new ActionRowView(parent.getContext()))
                {
                    {
                        itemView.setOnClickListener(v ->
                                onRowClicked(v));
                    }
                    private void onRowClicked(View v){
                        listener.onItemClicked(getAdapterPosition());
                    }
                };
            }
            case 3:{
                return new ItemViewHolder(new SectionHeaderView
                        (parent.getContext()));
            }
            case 4:{
                // The chart row stacks, in drawing order, a placeholder circle, the pie chart at
                // the same margins, a colour legend along the bottom and a details column; the
                // chart and details are sized in a pre-draw pass below.
                FrameLayout v = new FrameLayout(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Turning clipping off on the container lets its children draw past their own
                // bounds and the padding.
                v.setClipChildren(false);
                v.setClipToPadding(false);

                View placeholder = new View(v.getContext());
                // Given the same layout parameters as the pie chart so the two overlap exactly; it
                // stands in for the chart while sizes are still being calculated.
                v.addView(placeholder,
                        LayoutParamsFactory.createFrameWithMargins
                                (Utils.dp(10),
                                        Utils.dp(10), 8388611, Utils.dp(16), Utils.dp(8), 0,
                                        Utils.dp(44)));
                PieChart pc = new PieChart(v.getContext())
                {
                    @Override
                    public boolean onTouchEvent(MotionEvent ev){
                        parent.requestDisallowInterceptTouchEvent(true);
                        return super.onTouchEvent(ev);
                    }
                };
                // A stronger highlight (1.3) is used on the dark theme than on the light theme
                // (0.6).
                pc.setHighlightStrength(!AppPreferences.getInstance().isUseLightTheme() ? 1.3f : 0.6f);
                v.addView(pc,
                        LayoutParamsFactory.createFrameWithMargins
                                (Utils.dp(10),
                                        Utils.dp(10),
                                        8388611, Utils.dp(16),Utils.dp(8),0, Utils.dp(44)));
                pc.setShowText(true);

                LinearLayout pcLegend = new LinearLayout(v.getContext());
                v.addView(pcLegend, LayoutParamsFactory.createFrameWithMargins(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        Utils.dp(24),
                        8388691, Utils.dp(16), 0, 0, Utils.dp(12)));
                pcLegend.setOrientation(LinearLayout.HORIZONTAL);

                // Paired by index with chartColors; the loop runs chartColors.length times (3), so
                // this array needs at least as many entries.
                int[] txt = new int[]{R.string.ondjoss_data,
                        R.string.others, R.string.free_space};
                for(int j = 0; j < chartColors.length; j++){
                    View b = new View(pcLegend.getContext());
                    pcLegend.addView(b, LayoutParamsFactory.createLinearWithGravity(Utils.dp(10),
                            Utils.dp(10), Gravity.CENTER_VERTICAL));
                    b.setBackgroundColor(chartColors[j]);
                    TextView c = new TextView(pcLegend.getContext());
                    pcLegend.addView(c, LayoutParamsFactory.createLinearWithMargins
                            (android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    Gravity.CENTER_VERTICAL,
                                    Utils.dp(4), 0, Utils.dp(14), 0));
                    c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    c.setTextColor(
                            ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY)
                    );
                    c.setTypeface(Fonts.regular());
                    c.setText(txt[j]);
                }

                LinearLayout storageDataContainer
                        = new LinearLayout(v.getContext());
                // Starts with no left margin; the pre-draw pass moves it to the right half once
                // the row width is known.
                v.addView(storageDataContainer,
                        LayoutParamsFactory.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER_VERTICAL,
                                0, 0, 0, Utils.dp
                                        (20)));
                storageDataContainer.setOrientation(LinearLayout.VERTICAL);
                storageDataContainer.setClipChildren(false);
                storageDataContainer.setClipToPadding(false);

                TextView usedBy  = new TextView(storageDataContainer.getContext());
                storageDataContainer.addView(usedBy,
                        LayoutParamsFactory.createLinear(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
                usedBy.setTypeface(Fonts.medium());
                usedBy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                // Coloured like slice 0 so the big app-data figure matches its slice.
                usedBy.setTextColor(chartColors[0]);

                TextView label = new TextView(storageDataContainer.getContext());
                storageDataContainer.addView(label, LayoutParamsFactory.createLinear
                        (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                label.setText(R.string.used_by_od);
                label.setTypeface(Fonts.regular());
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
                label.setTextColor(ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY));

                MaterialButton clear = new MaterialButton(storageDataContainer.getContext());

                storageDataContainer.addView(clear,
                        LayoutParamsFactory.createLinearWithMargins
                                (ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                0, 0, Utils.dp(12), Utils.dp(4), Utils.dp(8)));
                clear.setText(R.string.clear_data);
                clear.setTypeface(Fonts.medium());
                clear.setAllCaps(false);
                clear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                clear.setCornerRadius(Utils.dp(6));

                clear.setOnClickListener((clrI) -> onClearClicked(clrI));
                clear.setMaxLines(1);
                clear.setEllipsize(TextUtils.TruncateAt.END);
                clear.setSingleLine();

                // Two labels: index 0 shows other used space and index 1 free space. Each gets the
                // colour chartColors[j+1], so j+1 stays within 1 and 2.
                final TextView[] sizeLabels = new TextView[2];
                for(int j = 0; j < sizeLabels.length; j++){
                    FrameLayout indicator = new FrameLayout(storageDataContainer.getContext());
                    storageDataContainer.addView(indicator,
                            LayoutParamsFactory.createFrameWithMargins(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    0, 0, 0, 0, Utils.dp(4)
                            ));

                    View colorInd = new View(indicator.getContext());
                    indicator.addView(colorInd,
                            LayoutParamsFactory.createFrame(Utils.dp(10), Utils.dp(10), Gravity.START | Gravity.CENTER_VERTICAL));
                    colorInd.setBackground(ThemeColors.createCircle(Utils.dp(10),
                            chartColors[j+1]));

                    TextView sL = new TextView(indicator.getContext());
                    indicator.addView(sL, LayoutParamsFactory.createFrameWithMargins(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.START | Gravity.CENTER_VERTICAL,
                            Utils.dp(14), 0, 0, 0));
                    sizeLabels[j] = sL;
                    sL.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                    sL.setTextColor(ThemeColors.getColor(
                            ThemeColors.KEY_TEXT_SECONDARY));
                    sL.setTypeface(Typeface.MONOSPACE);
                }

                // Once laid out, size the chart to the left half and move the details to the right half
                ViewTreeObserver vt = v.getViewTreeObserver();
                // The row width is only known after layout, so the chart diameter and the details
                // offset are computed on the first pre-draw.
                vt.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener first makes this run once per view; returning
                        // false skips the current frame so the new sizes apply before anything is
                        // shown. Example: if the row is 1080 px wide and dp(32) is 96 px, halfW is
                        // 540 and the chart becomes 444 px square.
                        v.getViewTreeObserver().removeOnPreDrawListener(this);
                        int halfW = v.getWidth()/2;
                        int diaM = halfW - Utils.dp(32);
                        FrameLayout.LayoutParams p = ((FrameLayout.LayoutParams)pc.getLayoutParams());
                        p.width = diaM;
                        p.height = diaM;
                        pc.setLayoutParams(p);

                        FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) placeholder.getLayoutParams();
                        p1.width = diaM;
                        p1.height = diaM;
                        placeholder.setLayoutParams(p1);
                        // The placeholder becomes a circle of the same diameter in the free-space
                        // colour.
                        placeholder.setBackground(ThemeColors.createCircle(diaM,
                                chartColors[2]));

                        FrameLayout.LayoutParams pds = (FrameLayout.LayoutParams) storageDataContainer.getLayoutParams();

                        // Puts the details column just past the midpoint; with halfW 540 and dp(8)
                        // of 24 px the left margin is 564.
                        pds.leftMargin = halfW + Utils.dp(8);
                        storageDataContainer.setLayoutParams(pds);

                        return false;
                    }
                });

                // The holder keeps direct references to the views bindChart updates, so no lookup
                // is needed later.
                return new ChartViewHolder(v,pc, placeholder, usedBy,
                        sizeLabels);
            }
        }

        throw new AssertionError();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public interface ActionListener{
        void updateStorageView();
        void onItemClicked(int position);
    }

    /**
     * Inner (non-static) class, because bindChart reads the adapter's source and chartColors.
     */
    public class ChartViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set once the slices have been added; PieChart.addSlice is called once per slice per
         * holder, so without this flag each rebind would add three more slices.
         */
        private boolean chartDrawn = false;
        private final PieChart pieChart;
        private final View placeholderView;
        private final TextView usedLabel;
        private final TextView[] legendLabels;

        public ChartViewHolder (View v, PieChart pieChart,
                               View placeholder, TextView usedLabel,
                                TextView[] sizeLabels){
            super(v);
            this.pieChart = pieChart;
            placeholderView = placeholder;
            this.usedLabel = usedLabel;
            this.legendLabels = sizeLabels;
        }

        /**
         * While the source is calculating, the placeholder shows and the chart is INVISIBLE, so it
         * keeps its space. After that the chart shows, and on the first such call only, the sizes
         * are read and the slices added; later calls only toggle visibility.
         */
        public void bindChart(){
            if(source.isCalculating()){
                placeholderView.setVisibility(View.VISIBLE);
                pieChart.setVisibility(View.INVISIBLE);
            } else{
                placeholderView.setVisibility(View.GONE);
                pieChart.setVisibility(View.VISIBLE);

                if(chartDrawn)
                    return;
                chartDrawn = true;

                long ts = source.getTotalSpace();
                long fs = source.getFreeSpace();
                long appDataS = source.getAppDataSize();
                // Used space not attributed to the app. Example: total 64 GB, free 20 GB and app
                // data 4 GB give 40 GB.
                long others = ts - fs - appDataS;
                usedLabel.setText(MediaFiles
                        .formatSize(appDataS));
                // The two size labels follow the same order as their colours: others, then free
                // space.
                legendLabels[0].setText(MediaFiles.formatSize
                        (others));
                legendLabels[1].setText(MediaFiles.formatSize
                        (fs));
                pieChart.addSlice(AppShell.str(R.string.app_name), appDataS, chartColors[0]);
                pieChart.addSlice(AppShell.str(R.string.others), others, chartColors[1]);
                pieChart.addSlice(AppShell.str(R.string.free_space), fs, chartColors[2]);
            }
        }
    }

    /**
     * Supplies the row subtitles and the sizes behind the chart; isCalculating decides whether
     * bindChart shows the placeholder or the chart.
     */
    public interface UsageSource{

        long getTotalSpace();
        long getFreeSpace();

        boolean isCalculating();

        long getAppDataSize();

        String getItemSubtitle(int pos);
    }
}
