/*
 * Contract through which the presenter reports the contact and the requested action.
 */
package call;

import app.base.BaseView;
import app.contacts.Contact;

interface CallAddView extends BaseView
{
	void onCallAction(Contact contact,int action);
}
