/*
 * Callbacks that StoriesPresenter uses on StoriesFragment: opening story screens, reading the row
 * count, and switching between list and empty states.
 */
package app.share;

import java.util.ArrayList;

import app.base.BaseView;

interface StoriesView extends BaseView {
    void openStoryViewer(ArrayList<Integer> ids, int index);

    void openMyStories();

    void showStoriesList();

    void openSingleStory(int uid);

    int getStoryCount();

    void showEmptyView();
}
