/*
 * Shows languages loaded by LanguagePresenter and hands the choice to the caller through
 * dispatchResult. In single mode a tap returns that language's code and name at once; in multi
 * mode taps toggle codes, and the done item, visible only while something is selected, returns
 * them comma-joined. The adapter shows one loading row until data arrives, then one row per code,
 * and the presenter calls notifyItemChanged to redraw rows. Back returns a failed result and
 * closes.
 */
package language;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.RecyclerFragment;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.LoadingView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DividerDecoration;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

public class LanguageFragment extends RecyclerFragment implements LanguageView, BackHandler {
    private LanguagePresenter presenter;
    private LanguageAdapter adapter;
    private MenuItem doneItem;

    /**
     * Returning true marks the click as handled.
     */
    private boolean onDoneClicked(MenuItem menuItem) {
        presenter.submitSelection();
        return true;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The arguments carry the current selection and the multi flag, which the presenter reads
        // only here.
        presenter = new LanguagePresenter(this, getArguments());
        setTitleRes2(R.string.language);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        doneItem = menu.add(R.string.done)
                .setIcon(R.drawable.ic_done_white_24dp)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // mutate gives this item its own drawable, so the tint does not reach other uses of the
        // same icon.
        doneItem.getIcon().mutate().setColorFilter(ThemeColors.getColor(ThemeColors.KEY_TOOLBAR_ICON), PorterDuff.Mode.SRC_IN);
        doneItem.setOnMenuItemClickListener(this::onDoneClicked);
        // Hidden by default; the presenter shows it only in multi mode with at least one code
        // selected.
        doneItem.setVisible(false);
        presenter.refreshDoneButton();
    }

    @Override
    public void setLanguagesTitle() {
        // Sets both the toolbar title and the stored title; the presenter calls this only in multi
        // mode.
        toolbar2.setTitle(R.string.languages);
        setTitleRes2(R.string.languages);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter = new LanguageAdapter());
        // The divider drawable is chosen by the presenter's theme flag.
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), presenter.isDarkTheme() ? R.drawable.divider : R.drawable.divider_dark, 0, 0));
        // Started after the adapter is attached, so the loading row can appear at once.
        presenter.loadLanguages();
    }

    @Override
    public void setDoneVisible(boolean visible) {
        // doneItem is null until the options menu exists, so earlier calls are ignored.
        if (doneItem != null)
            doneItem.setVisible(visible);
    }

    @Override
    public void notifyItemChanged(int position) {
        if (recyclerView != null && adapter != null) {
            // -1 asks for a full refresh, as at load start and end; any other value redraws just
            // that row.
            if (position == -1)
                adapter.notifyDataSetChanged();
            else
                adapter.notifyItemChanged(position);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Dispatches an unsuccessful result with no data; returning true stops further back
        // handling.
        dispatchResult(false, null);
        Navigator.close(this);
        return true;
    }

    @Override
    public void returnResult(String code, String name) {
        Intent data = new Intent();
        // In multi mode name is null and code holds the comma-joined codes.
        data.putExtra("lang_name", name);
        data.putExtra("lang_code", code);
        dispatchResult(true, data.getExtras());
        Navigator.close(this);
    }

    class LanguageAdapter extends RecyclerAdapters.AdapterDelegate {
        /**
         * Position of the loading row, or -1 once loaded.
         */
        private int headerPosition;
        /**
         * Subtracted from an adapter position to get an index into the presenter's lists.
         */
        private int offset;
        /**
         * First position after the last language row.
         */
        private int endPosition;

        class LanguageViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView subtitleView;
            private final ImageView checkIcon;
            /**
             * Whether the row shows as selected; such rows report themselves not selectable.
             */
            private boolean checked;

            public LanguageViewHolder(FrameLayout frameLayout, TextView title, TextView subtitle, ImageView checkIcon) {
                super(frameLayout);
                titleView = title;
                subtitleView = subtitle;
                this.checkIcon = checkIcon;
                frameLayout.setClickable(true);
                frameLayout.setForeground(KeyboardUtils.createSelectorDrawable(frameLayout.getContext()));
                frameLayout.setOnClickListener(this::onRowClicked);
            }

            private void onRowClicked(View view) {
                // Turns the adapter position into an index into the presenter's parallel lists.
                presenter.onItemClicked(getAdapterPosition() - offset);
            }

            public void bind(String name, String subtitle, boolean ok) {
                checked = ok;
                titleView.setText(name);
                subtitleView.setText(subtitle);
                checkIcon.setVisibility(ok ? View.VISIBLE : View.GONE);
                titleView.setTextColor(ok ? ThemeColors.accent : ThemeColors.getColor(ThemeColors.KEY_TEXT_PRIMARY));
                // Masking with 0xa0ffffff keeps the accent's colour but caps its alpha at 0xa0, so
                // an opaque accent shows at about 63% opacity.
                subtitleView.setTextColor(ok ? ThemeColors.accent & 0xa0ffffff : ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY));
            }
        }

        @Override
        public boolean isSelectable(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof LanguageViewHolder)
                return !((LanguageViewHolder) viewHolder).checked;
            return false;
        }

        @Override
        public int getItemCount() {
            // While loading only a single progress row is shown
            if (presenter.isLoading()) {
                // While loading, position 0 is the loading row, and an offset and end of -1 leave
                // no position for a language row.
                headerPosition = 0;
                offset = -1;
                endPosition = -1;
                return 1;
            } else {
                this.headerPosition = -1;
                this.offset = 0;
                // Once loaded, positions map straight to list indices; with 5 codes, positions 0
                // to 4 are all type 2.
                int size = 0 + presenter.getLanguages().codes.size();
                this.endPosition = size;
                return size;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == this.headerPosition)
                return 1;
            if (position < this.offset || position >= this.endPosition)
                throw new AssertionError("Unknown view type for position " + position);
            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof LanguageViewHolder) {
                // names, nativeNames and codes are read at the same index, so they must be
                // parallel lists of equal length.
                int pos = position - offset;
                String name = presenter.getLanguages().names.get(pos);
                String native_ = presenter.getLanguages().nativeNames.get(pos);
                String code = presenter.getLanguages().codes.get(pos);
                ((LanguageViewHolder) viewHolder).bind(name, native_, presenter.isSelected(code));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
            // Type 1 is the loading row: a LoadingView centred in a frame that fills the list.
            if (n == 1) {
                LoadingView loadingView = new LoadingView(viewGroup.getContext());
                FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
                frameLayout.addView(loadingView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 17, 0, 0, 0, Utils.dpToPxRounded(24.0f)));
                frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                return new RecyclerAdapters.SectionViewHolder(frameLayout);
            }
            // Any other type builds a 64 dp row: the name, the native name beneath it, and an
            // accent-tinted check icon at the end.
            FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
            TextView icon = new TextView(frameLayout.getContext());
            frameLayout.addView(icon, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 16, Utils.dpToPxRounded(16.0f), 0, Utils.dpToPxRounded(12.0f), Utils.dpToPxRounded(8.0f)));
            icon.setTypeface(Fonts.heading());
            icon.setTextSize(1, 16.0f);
            icon.setTextColor(ThemeColors.getColor(ThemeColors.KEY_TEXT_PRIMARY));
            icon.setSingleLine();
            TextView subtitle = new TextView(frameLayout.getContext());
            frameLayout.addView(subtitle, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 16, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(12.0f), Utils.dpToPxRounded(12.0f), 0));
            subtitle.setTypeface(Fonts.body());
            subtitle.setTextSize(1, 14.0f);
            subtitle.setTextColor(ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY));
            subtitle.setSingleLine();
            ImageView imageView = new ImageView(frameLayout.getContext());
            frameLayout.addView(imageView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 8388629, 0, 0, Utils.dpToPxRounded(16.0f), 0));
            imageView.setImageResource(R.drawable.ic_done_white_24dp);
            imageView.setColorFilter(ThemeColors.accent);
            frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(64.0f)));
            return new LanguageViewHolder(frameLayout, icon, subtitle, imageView);
        }
    }
}
