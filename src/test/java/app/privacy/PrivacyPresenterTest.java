package app.privacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contacts.AppDataStore;
import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;

/** The privacy screen's presenter against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPresenterTest {

    private final RecordingView<PrivacyView> view = new RecordingView<>(PrivacyView.class);

    @After
    public void signOut() {
        view.destroy();
        AppOnServer.signOut();
    }

    @Test
    public void relayCallsRuleIsSavedThenReloadedFromTheServer() throws Exception {
        AppOnServer.signIn("+237650930001", "Me");
        PrivacyPresenter presenter = new PrivacyPresenter(view.resumed());
        int relay = PrivacyAdapter.ALWAYS_RELAY_CALLS;
        assertFalse(presenter.isChecked(relay));

        presenter.setToggle(relay, true);
        AppOnServer.waitFor(() -> presenter.isChecked(relay));

        // Forgotten here, the rule comes back from the server.
        AppDataStore.getInstance().setPrivacyRules(null, (byte) 6);
        assertFalse(presenter.isChecked(relay));
        presenter.reloadSettings();
        AppOnServer.waitFor(() -> presenter.isChecked(relay));
        assertTrue(AppDataStore.getInstance().getPrivacyRules((byte) 6).get(0) instanceof app.wire.schema.EmptyIdListC);
    }
}
