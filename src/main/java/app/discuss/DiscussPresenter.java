/*
 * Presenter for the discuss screen. It turns header option ids into navigation calls on its
 * DiscussView and passes a picked contact back to the view. It also logs each lifecycle callback
 * while loggingEnabled is set, and onDestroy always cancels pending requests.
 */
package app.discuss;

import app.contacts.Contact;
import app.util.AppLog;
import com.cyvevo.ondjoss.ui.base.BasePresenter;
import sessionmanager.NetworkManager;

class DiscussPresenter extends BasePresenter<DiscussView> {
    /**
     * Starts as true and nothing here changes it, so every lifecycle callback logs the view's
     * string form.
     */
    private boolean loggingEnabled=true;

    DiscussPresenter(DiscussView view) { super(view); }

    void onOptionSelected(int itemId) {
        // 0 opens the contact picker and 1 opens a new discussion; any other id is ignored.
        if(itemId == 0) {
            getView().openContactPicker();
        } else if(itemId == 1) {
            getView().openNewDiscussion();
        }
    }

    @Override
    public void onStart() {
        if(loggingEnabled) {
            AppLog.logMessage("ON COMPONENT STARTED " + getView());
        }
    }

    @Override
    public void onCreate() {
        if(loggingEnabled) {
            AppLog.logMessage("ON COMPONENT CREATED " + getView());
        }
    }

    @Override
    public void onResume() {
        if(loggingEnabled) {
            AppLog.logMessage("ON COMPONENT RESUMED " + getView());
        }
    }

    @Override
    public void onDestroy() {
        if(loggingEnabled) {
            AppLog.logMessage("ON COMPONENT DESTROYED " + getView());
        }
        // Runs whether or not logging is on, and cancels pending network requests tagged with
        // requestGuid.
        NetworkManager.getInstance().postCancelRequestsForGuid(requestGuid);
    }

    @Override
    public void onStop() {
        if(loggingEnabled) {
            AppLog.logMessage("ON COMPONENT STOPPED " + getView());
        }
    }

    @Override
    public void onPause() {
        if(loggingEnabled) {
            AppLog.logMessage("ON COMPONENT PAUSED " + getView());
        }
    }

    void pickUser(Contact contact) {
        // Hands the contact straight back to the view, which completes the pick.
        getView().onUserPicked(contact);
    }
}
