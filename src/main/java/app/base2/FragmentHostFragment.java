/*
 * Gives the base frame the fragment_container resource id, so lookups by that id find this frame;
 * nothing is added to it here.
 */
package app.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class FragmentHostFragment extends ContainerBaseFragment {

    @Override
    protected void populateLayout(FrameLayout container, Bundle savedInstanceState, LayoutInflater inflater) {
        container.setId(com.cyvevo.ondjoss.R.id.fragment_container);
    }
}
