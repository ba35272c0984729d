/*
 * Contract for scrollable content that reports whether it is at its top or bottom edge and accepts
 * window insets.
 */
package app.base;

import androidx.core.view.WindowInsetsCompat;

public interface ScrollableContent {
    boolean isAtTop();

    boolean isAtBottom();

    void applyInsets(WindowInsetsCompat windowInsets);
}
