/*
 * Screen contract that GroupEditPresenter drives: it receives the name, photo, group info,
 * permission rows and flags, and enables or disables saving.
 */
package app.groupedit;

import java.io.File;
import java.util.List;

import app.base.BaseView;

interface GroupEditView extends BaseView {
    void showName(String newText, int type);

    void showPhoto(File photoFile);

    void resetPhoto();

    void showFlags(int newItem);

    void showIconOption(int groupIcon, boolean enabled);

    void showGroupInfo(String name, String description, int type);

    void showPermissions(List<MemberEntry> permissions, boolean canManage);

    void setSaveEnabled(boolean enabled);
}
