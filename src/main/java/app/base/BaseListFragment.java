package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.ondjoss.components.ODRecyclerView;

import app.base2.AppBarFragment;

/**
 * Screen under an app bar whose content is one clickable list, listView; null until the view is
 * created.
 */
public abstract class BaseListFragment extends AppBarFragment {

    protected ODRecyclerView listView;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ODRecyclerView(container.getContext());
        listView.setVerticalScrollBarEnabled(true);
        return listView;
    }
}
