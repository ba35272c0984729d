/*
 * Screen contract that StoryViewersPresenter drives: shows the viewer list and title count,
 * reports picks and forwards count changes.
 */
package app.brirovik;

import java.util.ArrayList;

import app.base.BaseView;
import app.story.StoryEntry;

interface StoryViewersView extends BaseView {
    void showViewers(ArrayList<StoryEntry> entries);

    void showSeenCount(int total, int mode, boolean reload);

    void onItemSelected(StoryEntry viewer);

    void onSeenChanged(int total, long messageId, boolean forViews);
}
