/*
 * Uses a plain ListView as the content view, with no row divider, a vertical scroll bar and fast
 * scrolling. createContentView is not final here, so subclasses may build a different view.
 */
package app.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ListFragment extends AppBarFragment {

    protected ListView listView;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        listView = new ListView(parent.getContext());
        // A null divider means no separator is drawn between rows.
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollBarStyle(33554432);
        listView.setFastScrollEnabled(true);
        return listView;
    }
}
