/*
 * Screen for storage usage, driven by a StoragePresenter that is created in onCreate and given
 * this fragment as its StorageView. The presenter also fills both constructor slots of the
 * adapter. Through the StorageView methods it can ask the screen to rebuild rows, open dialogs, or
 * replace itself with a fresh instance once clearing is done. updateStats turns five byte counts
 * into a multi-choice delete dialog whose checked array goes back to the presenter. onViewCreated
 * must attach the adapter before loadStatsAsync, because those methods use recyclerView and
 * adapter.
 */
package app.storage3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;

import java.util.function.Consumer;

import app.base2.RecyclerFragment;
import app.network.NetworkUsageFragment;
import app.util.MediaFiles;

public class StorageFragment extends RecyclerFragment implements StorageView
{
    private StorageAdapter adapter;
    private StoragePresenter presenter;

    /**
     * The raw Consumer receives the chosen index boxed as an Integer; the dialog closes only after
     * the callback has run.
     */
    private static void onOptionChosen(Consumer consumer, DialogInterface dialog, int which) {
        consumer.accept(which);
        dialog.dismiss();
    }

    /**
     * Writes into the same array the dialog was built with, so the array read on delete reflects
     * every toggle the user made.
     */
    private static void onCheckChanged(boolean[] checked, DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    private void onDeleteConfirmed(boolean[] checked, DialogInterface dialog, int which) {
        dialog.dismiss();
        // The array is indexed like the options: 0 photos, 1 videos, 2 audios, 3 documents, 4
        // cache.
        this.presenter.clearSelected(checked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created before the view exists, so the presenter is ready when onViewCreated builds the
        // adapter.
        this.presenter = new StoragePresenter(this);
        setTitleRes2(R.string.data_usage);
    }

    @Override
    public void showDone() {
        // Swaps in a new instance of this screen, which builds a new presenter and loads the stats
        // again, then turns off the loading state.
        replaceFragment(new StorageFragment(), null, false);
        setLoadingState(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Posted, so the full refresh runs after the RecyclerView has finished its current pass;
        // the adapter was already attached in onViewCreated.
        this.recyclerView.post(() -> refreshAdapter());
    }

    /**
     * Whatever the name suggests, this opens NetworkUsageFragment.
     */
    @Override
    public void showClearDataConfirm() { openFragment(new NetworkUsageFragment()); }

    @Override
    public void refreshItems(int... itemIndexes)
    {
        // Each index gets its own posted notifyItemChanged; calling with no indexes does nothing.
        for (int index : itemIndexes) {
            this.recyclerView.post(() -> updateItemAt(index));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without an item animator, notifyItemChanged redraws a row at once, with no change
        // animation.
        this.recyclerView.setItemAnimator(null);

        this.adapter = new StorageAdapter(this.presenter, this.presenter);
        this.recyclerView.setAdapter(this.adapter);

        // Stats are requested only after the adapter is attached, so the results have rows to
        // update.
        this.presenter.loadStatsAsync();
    }

    private void refreshAdapter() { this.adapter.notifyDataSetChanged(); }

    private void updateItemAt(int i) { this.adapter.notifyItemChanged(i); }

    @Override
    public void showOptionsDialog(int titleRes, CharSequence[] choices, int selectedPosition, Consumer<Integer> callback)
    {
        DialogBuilder.create(getActivity())
            .setTitle(titleRes)
            .setSingleChoiceItems(choices, selectedPosition, (dialog, which) -> onOptionChosen(callback, dialog, which))
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(true)
            .show();
    }

    @Override
    public void updateStats(long photos, long videos, long audios, long documents, long cache)
    {
        int i;

        // Each label reads as the category name followed by its formatted size in parentheses; the
        // cache label is a fixed English word.
        CharSequence[] options = new CharSequence[5];
        options[0] = getString(R.string.photos).concat(" (").concat(MediaFiles.formatSize(photos)).concat(")");
        options[1] = getString(R.string.videos).concat(" (").concat(MediaFiles.formatSize(videos)).concat(")");
        options[2] = getString(R.string.audios).concat(" (").concat(MediaFiles.formatSize(audios)).concat(")");
        options[3] = getString(R.string.documents).concat(" (").concat(MediaFiles.formatSize(documents)).concat(")");
        options[4] = "Cache".concat(" (").concat(MediaFiles.formatSize(cache)).concat(")");
        // All five start checked, so pressing delete without changing anything asks to clear every
        // category.
        final boolean[] checked = new boolean[5];
        for (i = 0; i < 5; i++) {
            checked[i] = true;
        }
        DialogBuilder.create(getActivity())
            .setMultiChoiceItems(options, checked, (dialog, which, isChecked) -> onCheckChanged(checked, dialog, which, isChecked))
            .setTitle(R.string.clear_data)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete, (dialog, which) -> onDeleteConfirmed(checked, dialog, which))
            .show();
    }

    @Override
    public void hideLoading6()
    {
        // Runs only after dh has set up the view and adapter, and only while isHostFinishing() is
        // false.
        if (this.recyclerView != null && this.adapter != null && !isHostFinishing()) {
            // Only the chart row is re-bound. If that row is not on screen the lookup returns
            // null, the instanceof test fails and nothing happens.
            RecyclerView.ViewHolder vh = this.recyclerView.findViewHolderForAdapterPosition(StorageAdapter.POS_CHART);
            if (vh instanceof StorageAdapter.ChartViewHolder) {
                ((StorageAdapter.ChartViewHolder) vh).bindChart();
            }
        }
    }
}
