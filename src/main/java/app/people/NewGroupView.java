package app.people;

import java.io.File;

import app.base.BaseView;

/**
 * What NewGroupPresenter calls on its screen, implemented by NewGroupFragment.
 */
interface NewGroupView extends BaseView {
    void onGroupNameChanged(String str, int i);

    void clearGroupPicture();

    void showGroupPicture(File file);

    void updateColor(int i);

    void openChat(long j);

    void showProgressDialog();

    void pickGroupIcon(int i, boolean z);

    void hideProgressDialog();
}
