/*
 * Hosts the about list in a RecyclerHostFragment. onCreate makes the AboutPresenter, onViewCreated
 * builds the adapter with that presenter as both header source and click listener, and onResume
 * queues a full refresh. The presenter must exist before onViewCreated, and the fragment lifecycle
 * ensures this because onCreate runs first.
 */
package about;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.base2.RecyclerHostFragment;
import app.util.ThemeColors;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

public class AboutFragment extends RecyclerHostFragment implements AboutView {
    private AboutAdapter adapter;
    private AboutPresenter presenter;

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        presenter = new AboutPresenter(this);
        setTitleRes2(R.string.about);
    }

    @Override
    public void openRateLink() {
        showError(AppShell.getRateUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh is posted to the view's queue so it runs after the current pass; the adapter
        // already exists because onViewCreated runs before onResume.
        recyclerView.post(() -> refreshList());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.LIST_BACKGROUND));
        recyclerView.setItemAnimator(null);
        adapter = new AboutAdapter(presenter, presenter);
        recyclerView.setAdapter(adapter);
    }
}
