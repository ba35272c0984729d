package com.cyvevo.ondjoss.components;

import android.view.View;

import app.util.AppLog;

/**
 * Holds one view created on first get; hide, isVisible and isShown never force creation.
 */
public class LazyView<V extends View> {
    private final Factory<V> factory;
    private V value;

    public LazyView(Factory<V> factory) {
        this.factory = factory;
    }

    public V get() {
        if (value == null) {
            AppLog.logMessage("RESOLVE CALLED");
            // If the factory returns null, the next get calls it again.
            value = factory.create();
        }
        return value;
    }

    public void hide() {
        // An unresolved view is left uncreated, not created just to be hidden.
        if (isResolved()) value.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return isResolved() && value.getVisibility() == View.VISIBLE;
    }

    public boolean isShown() {
        return isVisible();
    }

    public boolean isResolved() {
        return value != null;
    }

    public interface Factory<V> {
        V create();
    }
}
