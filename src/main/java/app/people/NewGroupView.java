/*
 * Callbacks NewGroupPresenter uses to drive the new-group screen: name feedback, group picture,
 * progress, icon picking and opening the created chat.
 */
package app.people;

import java.io.File;

import app.base.BaseView;

interface NewGroupView extends BaseView {
    void onGroupNameChanged(String name, int color);

    void clearGroupPicture();

    void showGroupPicture(File file);

    void updateColor(int color);

    void openChat(long chatId);

    void showProgressDialog();

    void pickGroupIcon(int titleRes, boolean hasPic);

    void hideProgressDialog();
}
