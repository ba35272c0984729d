/*
 * Hosts the privacy list. It creates the presenter in onCreate, then in onViewCreated builds the
 * adapter with the presenter as both actions and values and asks it to reload settings. The
 * presenter drives refreshes and navigation through the PrivacyView methods.
 */
package app.privacy;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.R;

import app.base2.RecyclerFragment;
import app.blockedcontacts.BlockedContactsFragment;
import privacy.PrivacySettingsFragment;

public class PrivacyFragment extends RecyclerFragment implements PrivacyView {
    private PrivacyAdapter adapter;
    private PrivacyPresenter presenter;

    private void refreshAll() {
        adapter.notifyDataSetChanged();
    }

    /**
     * A negative index, such as the -1 the presenter sends after a rules update, redraws every
     * row.
     */
    private void refreshItem(int index) {
        if (index < 0)
            adapter.notifyDataSetChanged();

        else adapter.notifyItemChanged(index);
    }

    @Override
    public void onCreate(Bundle extras) {
        super.onCreate(extras);

        presenter = new PrivacyPresenter((this));
        setTitleRes2(R.string.privacy);
    }

    @Override
    public void openRuleEditor(byte type) {
        Bundle extras = new Bundle();
        extras.putByte("type",type);

        openFragmentWithArgs(new PrivacySettingsFragment(), extras);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Redraws every row on each resume so summaries changed in the rule editor are re-read;
        // the redraw is posted to the list's message queue.
        recyclerView.post(this::refreshAll);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(null);

        adapter = new PrivacyAdapter(presenter, presenter);
        recyclerView.setAdapter(adapter);

        presenter.reloadSettings();
    }

    @Override
    public void notifyItemChanged(int index) {
        // Calls arriving before onViewCreated has set up the list and adapter are dropped.
        if (recyclerView != null && adapter != null) {
            recyclerView.post(() -> refreshItem(index));
        }
    }

    @Override
    public void openBlockedContacts() {
        openFragment(new BlockedContactsFragment());
    }
}
