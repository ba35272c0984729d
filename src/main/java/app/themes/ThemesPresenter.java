/*
 * Holds the theme picker's state: the list fetched by RPC, a cache of themes by id, and the
 * ordered ids the user has selected. The constructor restores a prior selection from bytes, and
 * loadThemes redraws its chips and fetches the full list. The fragment reports clicks through
 * setThemeSelected and deselectTheme. Each change is pushed back through ThemesView, and
 * saveSelection turns the selection into bytes for the caller.
 */
package app.themes;

import android.os.Bundle;

import androidx.collection.LongSparseArray;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import theming.Theme;
import theming.ThemeList;
import theming.ThemeQuery;
import theming.ThemeRequest;

import rpc.RpcError;

import serialization.BinaryReader;

import app.util.Utils;

class ThemesPresenter extends BasePresenter<ThemesView> {
    /**
     * Every theme seen so far, both restored and loaded, so ids resolve even for themes absent
     * from the loaded list.
     */
    private final LongSparseArray<Theme> themesById;

    /**
     * Selection order is kept and reused in the saveSelection output.
     */
    private final ArrayList<Long> selectedIds;

    private ThemeList themeList;

    private boolean loading;

    public ThemesPresenter(ThemesView view, Bundle savedState) {
        super(view);
        themesById = new LongSparseArray<>();
        selectedIds = new ArrayList<>();
        byte[] serializedSelection = savedState == null ? null : savedState.getByteArray("current");
        // Missing or empty bytes mean nothing is preselected.
        if (serializedSelection != null && serializedSelection.length > 0) {
            // Load selection
            BinaryReader reader = new BinaryReader(serializedSelection);
            reader.readHeader(false);
            ThemeList selection = new ThemeList();
            selection.deserialize(reader, false);
            for (Theme th : selection.themes) {
                selectedIds.add(th.id);
                themesById.put(th.id, th);
            }
        }
    }

    private void onRpcResult(ThemeList result, RpcError error) {
        // Hands the RPC outcome to onThemesLoaded via Utils.post, with the argument order swapped.
        Utils.post(() -> onThemesLoaded(error, result));
    }

    private void onThemesLoaded(RpcError error, ThemeList result) {
        if (error != null) {
            getView().showErrorCode(R.string.error_when_process);
            getView().refresh();
        } else {
            // On success the list replaces any earlier one, the cache is extended, and the refresh
            // swaps the loading row for theme rows.
            themeList = result;
            for (Theme th : result.themes) {
                themesById.put(th.id, th);
            }
            loading = false;
            getView().notifyAdapter(-1);
        }
    }

    public boolean canSelectMore() {
        // At most five themes may be selected.
        if (selectedIds.size() >= 5) {
            // Tell the user that no more themes can be selected
            getView().showErrorCode(R.string.theme_max_reach_msg);
            return false;
        } else {
            return true;
        }
    }

    public void setThemeSelected(int index, boolean select) {
        // Update the selection and its chip
        Theme theme = themeList.themes.get(index);
        if (select) {
            // Repeated calls with the same state do nothing, so chips are never duplicated.
            if (selectedIds.contains(theme.id)) {
                return;
            }

            // Add new selection
            selectedIds.add(theme.id);
            getView().updateChip(true, theme.id);
        } else {
            if (!selectedIds.contains(theme.id)) {
                return;
            }

            // Remove
            selectedIds.remove(theme.id);
            getView().updateChip(false, theme.id);
        }
        // The FAB is shown only while the selection is non-empty.
        getView().setFabVisible(!selectedIds.isEmpty(), true);
    }

    public void saveSelection() {
        ThemeList serialized = new ThemeList();
        for (Long id : selectedIds) {
            Theme theme = themesById.get(id);
            // Ids come from the cache, which holds every restored or loaded theme.
            serialized.themes.add(theme);
        }
        BinaryReader writer = new BinaryReader();
        serialized.serialize(writer);
        byte[] selected = writer.toByteArray();
        // The bytes are copied out before the writer is released.
        writer.release();

        getView().returnThemes(selected);
    }

    public void loadThemes() {
        getView().setFabVisible(!selectedIds.isEmpty(), false);
        // Chips for restored themes are drawn before the list arrives.
        if (!selectedIds.isEmpty()) {
            for (Long val : selectedIds) {
                getView().updateChip(true, val);
            }
        }
        // Setting loading before the refresh makes the adapter show the single loading row.
        loading = true;
        getView().notifyAdapter(-1);
        ThemeRequest req = new ThemeRequest();
        req.query = new ThemeQuery();
        bindRequest(getDataManager().performRPCRequest(req, this::onRpcResult));
    }

    public Theme getTheme(long tid) {
        return themesById.get(tid);
    }

    public ThemeList getThemeList() {
        return themeList;
    }

    public boolean isSelected(Theme check) {
        return selectedIds.contains(check.id);
    }

    public boolean isLoading() {
        return loading;
    }

    public void deselectTheme(Theme deselect) {
        if (selectedIds.contains(deselect.id)) {
            selectedIds.remove(deselect.id);
            getView().setFabVisible(!selectedIds.isEmpty(), true);
            getView().syncCheckStates();
        }
    }
}
