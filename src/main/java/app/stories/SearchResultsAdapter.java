/*
 * Shows the share picker's search results as RecyclerView rows, reading the state held by the
 * shared SharePresenter. When the result list is empty it shows a single status row instead: a
 * spinner while a search runs, otherwise a "no result" message. getItemCount recomputes the row
 * positions each time it runs, and getItemViewType and onBindViewHolder read those positions, so
 * they match the data only as of the last count. Only result rows are enabled for clicks.
 */
package app.stories;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import app.ui.ConversationItemView;

/**
 * Lists the search results, or a progress row while searching, or a no-result row.
 * View types: 1 progress, 2 search result, 3 no result.
 */

public class SearchResultsAdapter extends RecyclerAdapters.AdapterDelegate {

    /**
     * Presenter state this adapter only reads: searchResults, searchResultLabels, searching and
     * searchQuery.
     */
    private final SharePresenter<SearchCallback> state;

    /**
     * Row positions rebuilt by getItemCount; NO_POSITION (-1) means the row is absent.
     * firstResultRow is inclusive and resultsEnd is exclusive.
     */
    private int
        progressRow = RecyclerView.NO_POSITION,
        noResultRow = RecyclerView.NO_POSITION,
        firstResultRow = RecyclerView.NO_POSITION,
        resultsEnd = RecyclerView.NO_POSITION;

    public SearchResultsAdapter(SharePresenter<SearchCallback> state) {
        this.state = state;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Progress and no-result rows return false here, so only result rows are enabled.
        return holder.getItemViewType() == 2;
    }

    @Override
    public int getItemCount() {
        // Reset first so that a position left over from an earlier count cannot match a row that
        // no longer exists.
        noResultRow = progressRow = firstResultRow = resultsEnd = RecyclerView.NO_POSITION;

        int offset = 0;

        // Example: with no results and searching true, progressRow is 0 and the count is 1; with
        // searching false, noResultRow is 0 instead.
        if (state.searchResults.size() == 0) {
            if (state.searching)
                progressRow = offset;
            else
                noResultRow = offset;

            offset += 1;
        }
        // Example: 3 results give firstResultRow 0, resultsEnd 3 and a count of 3. The status row
        // and the result rows never appear together.
        if (state.searchResults.size() > 0) {
            firstResultRow = offset;
            offset += state.searchResults.size();
            resultsEnd = offset;
        }

        return offset;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == progressRow)
            return 1;

        if (position == noResultRow)
            return 3;

        // With no results both bounds are -1, so this range is empty and cannot match any
        // position.
        if (position >= firstResultRow && position < resultsEnd)
            return 2;

        // Reached only for a position outside the layout computed by the last getItemCount call.
        throw new AssertionError("Unknown row type at position " + position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        int type = getItemViewType(pos);

        switch (type) {
            case 2:
                ConversationItemView view = (ConversationItemView)holder.itemView;
                // pos - firstResultRow turns a row into a list index; the label list is read at
                // the same index, so it needs at least as many entries as searchResults.
                view.setItem(state.searchResults.get(pos - firstResultRow),
                             state.searchResultLabels.get(pos - firstResultRow));
                break;
            case 3:
                FrameLayout descriptor = (FrameLayout)holder.itemView;
                TextView text = (TextView)descriptor.getChildAt(0);
                // The color is set on every bind rather than once when the row is created.
                text.setTextColor(ThemeColors.color(ThemeColors.TEXT_SECONDARY));

                // A blank query hides the message with INVISIBLE, so the row keeps its height but
                // shows no text.
                if (Utils.isBlank(state.searchQuery))
                    text.setVisibility(View.INVISIBLE);
                else {
                    text.setVisibility(View.VISIBLE);
                    text.setText(descriptor.getResources().getString(R.string.no_result_for,
                            state.searchQuery));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                // The progress row is a 32dp spinner centered in a full-width row, with 4dp
                // margins above and below.
                FrameLayout progressContainer = new FrameLayout(parent.getContext());

                progressContainer.addView(new ProgressBar(progressContainer.getContext()),
                        LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32),
                                Utils.dpToPxRounded(32), Gravity.CENTER, 0, Utils.dpToPxRounded(4),
                                0, Utils.dpToPxRounded(4)));
                view = progressContainer;
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
            case 2:
                view = new ConversationItemView(parent.getContext(), true);
                break;
            case 3:
                // The no-result row is a centered text with 16dp side margins and 20dp top margin.
                // Its text is filled in during binding.
                FrameLayout noResults = new FrameLayout(parent.getContext());

                TextView text = new TextView(noResults.getContext());
                noResults.addView(text, LayoutParamsFactory.createFrameParamsWithMargins(
                        RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL, Utils.dpToPxRounded(16),
                        Utils.dpToPxRounded(20), Utils.dpToPxRounded(16), 0));
                view = noResults;
                text.setGravity(Gravity.CENTER);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
            default:
                // getItemViewType only returns types 1 to 3.
                throw new AssertionError();
        }

        return new ItemViewHolder(view);
    }

}
