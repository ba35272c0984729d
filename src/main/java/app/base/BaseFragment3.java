package app.base;

import app.base2.RecyclerFragment;

/**
 * Screen under an app bar whose content is one RecyclerView, recyclerView.
 */
public abstract class BaseFragment3 extends RecyclerFragment {
}
