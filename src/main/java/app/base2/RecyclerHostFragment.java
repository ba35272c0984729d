/*
 * Places a RecyclerView that reports no overlapping rendering inside the base frame and exposes it
 * through recyclerView. populateLayout is final, so subclasses get this one list and configure it
 * through the field.
 */
package app.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.util.LayoutParamsFactory;

public class RecyclerHostFragment extends ContainerBaseFragment {

    protected RecyclerView recyclerView;

    @Override
    protected final void populateLayout(FrameLayout container, Bundle savedInstanceState, LayoutInflater inflater) {
        RecyclerView rv = new RecyclerView(container.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // The field is assigned before the view is added, so it is set for anything that runs
        // after this method.
        recyclerView = rv;
        container.addView(rv, LayoutParamsFactory.createFrameParams(-1, -1));
        // Scroll bar settings are applied after the view is in the frame.
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setScrollBarStyle(33554432);
    }
}
