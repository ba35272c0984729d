/*
 * Uses a bare RecyclerView built from the fragment's context as the content view and keeps it in
 * recyclerView; no layout manager or adapter is set, so a subclass must supply them before items
 * appear.
 */
package app.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerFragment extends AppBarFragment {

    protected RecyclerView recyclerView;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(requireContext());
        return recyclerView;
    }
}
