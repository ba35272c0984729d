package ui.search;

import androidx.fragment.app.Fragment;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.base.Navigator;
import app.contacts.Contact;

import ixleza.IxlezaLauncher;

class ContactSearchPresenter extends BasePresenter<ContactSearchView> {

    ContactSearchPresenter(ContactSearchView view) {
        super(view);
    }

    private void dismissSearch() {
        Navigator.close((Fragment) getView());
    }

    /**
     * Passes the contact's user to IxlezaLauncher with dismissSearch as the callback, which
     * closes the view.
     */
    void toggleContact(Contact contact) {
        // The cast requires the view to be a Fragment.
        IxlezaLauncher.requestIxleza(((Fragment) getView()).requireActivity(), contact.user, this::dismissSearch);
    }

}
