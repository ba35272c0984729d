/*
 * Implements the list callback partly with fixed defaults and partly by forwarding to static
 * SuggestionHelper methods. Each forwarded call passes this instance along, so the helper can act
 * on it. Touch handling returns false, icons are null and dismissal is always allowed, while
 * onClear, onItemChanged and setLoading do nothing. The state queries and the item change events
 * are answered by the helper, so their results depend on it.
 */
package app.chat;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

public class DefaultListCallback implements ListCallback {

    @Override
    public boolean hasNext() {
        return SuggestionHelper.isHighlighted(this);
    }

    @Override
    public boolean hasPrevious() {
        return SuggestionHelper.isSelectable(this);
    }

    @Override
    public boolean onTouchTarget(Suggestion item, int position, Rect touchTargetRect, int[] location, Rect errorRect) {
        // Returning false leaves the touch unclaimed by this callback.
        return false;
    }

    @Override
    public Drawable getIcon(Suggestion item, int position) {
        return null;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness here is whatever the helper's isLoading reports for this instance.
        return SuggestionHelper.isLoading(this);
    }

    @Override
    public boolean isLoading() {
        return SuggestionHelper.isEnabled(this);
    }

    @Override
    public CharSequence getTitle() {
        return SuggestionHelper.getSearchText(this);
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onItemChanged(Suggestion item, int position, boolean isCloseable) {
    }

    @Override
    public void onItemRemoved(Suggestion item, int position) {
        // A removal reaches the helper as a suggestion click with the same item and position.
        SuggestionHelper.onSuggestionClick(this, item, position);
    }

    @Override
    public void onItemUpdated(int position, Suggestion item) {
        SuggestionHelper.setSuggestionAt(this, position, item);
    }

    @Override
    public void onItemSelected(Suggestion item) {
        // Selection is passed on to the helper's bind step with only the item and no position.
        SuggestionHelper.bindSuggestion(this, item);
    }

    @Override
    public void onItemsRangeChanged(int positionStart, List<Suggestion> items) {
        SuggestionHelper.bindPayloads(this, positionStart, items);
    }

    @Override
    public void onItemsReplaced(List<Suggestion> payloads) {
        SuggestionHelper.bindAll(this, payloads);
    }

    @Override
    public void setLoading(boolean loading) {
    }
}
