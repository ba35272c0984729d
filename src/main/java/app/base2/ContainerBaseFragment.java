/*
 * Builds the content view as a FrameLayout, stores it in the protected container field and passes
 * it to the subclass's populateLayout before returning it. createContentView is final, so
 * subclasses fill or configure the frame instead of replacing it.
 */
package app.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class ContainerBaseFragment extends AppBarFragment {

    protected FrameLayout container;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(parent.getContext()) {
            // Returning false lets the framework skip an offscreen buffer when alpha is applied to
            // the frame.
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        populateLayout(container, savedInstanceState, inflater);
        return container;
    }

    protected abstract void populateLayout(FrameLayout frameLayout, Bundle bundle, LayoutInflater layoutInflater);
}
