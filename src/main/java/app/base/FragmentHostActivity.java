package app.base;

import androidx.fragment.app.Fragment;

/**
 * An activity that hosts screens and is told when one comes back from saved state.
 */
public interface FragmentHostActivity {

    void onFragmentRestored(Fragment fragment);
}
