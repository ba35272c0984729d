/*
 * Uses a RecyclerAdapters instance built from the fragment's context as the whole content view and
 * keeps it in customView for subclasses; createContentView is final.
 */
package app.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.ondjoss.components.RecyclerAdapters;

public class CustomViewFragment extends AppBarFragment {

    protected RecyclerAdapters customView;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        customView = new RecyclerAdapters(requireContext());
        return customView;
    }
}
