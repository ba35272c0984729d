/*
 * Turns list taps into onCallAction requests on the view; both handlers ignore the position
 * argument.
 */
package call;

import app.contacts.Contact;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

class CallAddPresenter extends BasePresenter<CallAddView>
{
	CallAddPresenter(CallAddView view)
	{
		super(view);
	}

	// requested action 2
	void onDecline(Contact contact,int position)
	{
		getView().onCallAction(contact,2);
	}

	// requested action 1
	void onAccept(Contact contact,int position)
	{
		getView().onCallAction(contact,1);
	}

}
