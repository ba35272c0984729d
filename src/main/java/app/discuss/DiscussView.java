/*
 * Navigation and picked-user callbacks that DiscussPresenter calls on its screen.
 */
package app.discuss;

import app.base.BaseView;
import app.contacts.Contact;

interface DiscussView extends BaseView {
    void openContactPicker();
    void openNewDiscussion();
    void onUserPicked(Contact contact);
}
