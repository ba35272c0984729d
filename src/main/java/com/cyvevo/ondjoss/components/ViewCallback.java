/*
 * Contract for checking item positions, picking their view types and binding item views.
 */
package com.cyvevo.ondjoss.components;

import android.view.View;

public interface ViewCallback {

    public abstract boolean isValidPosition(int position);

    public abstract int getViewType(int position);

    public abstract void bindItemView(View view, int position);

}
