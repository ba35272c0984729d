package app.chat;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Contract a suggestion list uses to query its state, resolve touches and icons, and report item
 * changes and loading to an implementer.
 */
public interface ListCallback {
    boolean hasNext();
    boolean hasPrevious();
    boolean onTouchTarget(Suggestion item, int touchSlop, Rect touchTargetRect, int[] location, Rect touchRect);
    Drawable getIcon(Suggestion item, int position);
    boolean isDismissible();
    boolean isEmpty();
    boolean isLoading();
    CharSequence getTitle();
    void onClear();
    void onItemChanged(Suggestion item, int position, boolean isCloseable);
    void onItemRemoved(Suggestion item, int position);
    void onItemUpdated(int position, Suggestion item);
    void onItemSelected(Suggestion item);
    void onItemsRangeChanged(int positionStart, List<Suggestion> items);
    /**
     * Hands over a whole new item list, as opposed to the ranged update above.
     */
    void onItemsReplaced(List<Suggestion> items);
    void setLoading(boolean loading);
}
