/*
 * Loads the language list by RPC and tracks the selection for LanguageFragment. The "current" and
 * "multi" arguments choose the mode: single mode marks the one current code and returns a tapped
 * language at once, while multi mode keeps a set of codes toggled by taps and returns them
 * comma-joined. The loading flag tells the adapter whether to show its loading row.
 */
package language;

import android.os.Bundle;
import android.text.TextUtils;

import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.lordatro.schema.CallCountRequest;
import net.lordatro.schema.StringArray;

import rpc.RpcError;

class LanguagePresenter extends BasePresenter<LanguageView> {
    private final String selectedCode;
    private final boolean multiSelect;
    private final Set<String> selected;
    private boolean loading;
    private StringArray languages;

    public LanguagePresenter(LanguageView view, Bundle args) {
        super(view);
        selectedCode = args == null ? null : args.getString("current");
        boolean isMulti = args != null && args.getBoolean("multi", false);
        multiSelect = isMulti;
        // The set exists only in multi mode and stays null otherwise.
        selected = isMulti ? new HashSet<>() : null;
    }

    private void onLanguagesLoaded(RpcError error, StringArray response) {
        if (error != null) {
            // On failure loading stays true, so the list keeps its loading row.
            getView().showErrorCode(R.string.error_when_process);
            getView().refresh();
        } else {
            this.languages = response;
            loading = false;
            getView().notifyItemChanged(-1);
        }
    }

    private void handleResult(StringArray response, RpcError error) {
        // The view is touched only after the result is passed through Utils.post.
        Utils.post(() -> onLanguagesLoaded(error, response));
    }

    private void updateDoneVisibility() {
        // multiSelect is checked first, so the null set of single mode is never read.
        getView().setDoneVisible(multiSelect && !selected.isEmpty());
    }

    public void refreshDoneButton() {
        updateDoneVisibility();
    }

    public void loadLanguages() {
        // With no current code in single mode nothing is marked, but the list loads all the same.
        if (multiSelect)
            getView().setLanguagesTitle();
        loading = true;
        getView().notifyItemChanged(-1);
        bindRequest(getDataManager().performRPCRequest(new CallCountRequest(), this::handleResult));
        if (multiSelect && !Utils.isBlank(selectedCode)) {
            String[] selectedArray = selectedCode.split(",");
            // "en,fr" adds "en" and "fr" to the set.
            Collections.addAll(selected, selectedArray);
        }
    }

    public void onItemClicked(int position) {
        // The position is already a list index, with the adapter offset removed.
        String code = languages.codes.get(position);
        String name = languages.names.get(position);
        if (multiSelect) {
            if (selected.contains(code))
                selected.remove(code);
            else
                selected.add(code);
            getView().notifyItemChanged(position);
            updateDoneVisibility();
        } else {
            getView().returnResult(code, name);
        }
    }

    public void submitSelection() {
        // Reached through the done item, which shows only in multi mode with a non-empty set; a
        // HashSet has no fixed order, so the joined order may vary.
        String result = TextUtils.join(",", selected);
        getView().returnResult(result, null);
    }

    public StringArray getLanguages() {
        return languages;
    }

    public boolean isSelected(String code) {
        return multiSelect ? selected.contains(code) : code.equals(selectedCode);
    }

    public boolean isLoading() {
        return loading;
    }
}
