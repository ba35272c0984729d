/*
 * Lets the presenter share the link, build the list and rebind rows.
 */
package invitelink;

import app.base.BaseView;

interface InviteLinkView extends BaseView
{
    void shareLink(String link);

    void setupAdapter();

    void notifyItemsChanged(int... positions);
}
