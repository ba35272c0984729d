/*
 * Declares the calls a group invite preview presenter makes on its screen: show loading, info or
 * errors, open a chat, or dismiss.
 */
package app.groupjoin;

import app.base.BaseView;

interface GroupPreviewContract extends BaseView {
    void openChat(Long chatId);

    void showGroupInfo(int membersCount, String groupName, String photo, String creatorName);

    void showError(String title, String content, int icon);

    void showLoading();

    void dismiss();

    boolean isAttached();
}
