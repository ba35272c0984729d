package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.server.AppOnServer.waitFor;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.net.venues.Venue;
import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;

@RunWith(RobolectricTestRunner.class)
public class VenueSearchOnServerTest {

    private final RecordingView<MapView> view = new RecordingView<>(MapView.class);

    @After
    public void close() {
        view.destroy();
        AppOnServer.signOut();
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(Object[] args) {
        List<String> titles = new ArrayList<>();
        for (Venue venue : (List<Venue>) args[0]) {
            titles.add(venue.title);
        }
        return titles;
    }

    @Test
    public void nearbyAndTextSearchAnswerNearestFirst() throws Exception {
        AppOnServer.signIn("+237650820001", "Walker");
        MapPresenter<MapView> presenter = new MapPresenter<>(view.resumed());

        // Moving the map searches around its centre; the places of another city stay out.
        presenter.onMapMoved(new LatLng(3.8668, 11.5168));
        waitFor(() -> view.calls.containsKey("showSearchResults"));
        assertEquals(List.of("Central Market", "Main Post Office", "City Hall", "Mfoundi Market"),
                titles(view.calls.remove("showSearchResults")));

        // Within 1 km of the searched point nothing is asked again.
        presenter.onMapMoved(new LatLng(3.8700, 11.5170));
        AppOnServer.idle();
        assertFalse(view.calls.containsKey("showSearchResults"));

        // A text under 3 characters sends nothing; a longer one matches names and addresses.
        presenter.searchPlace(" po ");
        presenter.searchPlace("post office");
        waitFor(() -> view.calls.containsKey("showPlaces"));
        assertEquals(List.of("Main Post Office", "Akwa Post Office"), titles(view.calls.get("showPlaces")));
        assertFalse(view.calls.containsKey("showFilterError"));
    }
}
