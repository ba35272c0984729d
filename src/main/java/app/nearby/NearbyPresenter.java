/*
 * Holds the nearby-profile list and paging state for NearbyView. start reads the last known
 * location, and loadPlaces sends a Location2 request with its coordinates and a paging label, null
 * for the first page. The posted reply reaches applyPlaces, which clears the list for a first
 * page, hands the users to ChatManager, appends the entries and keeps note as the next cursor. The
 * loading flag stops overlapping requests, and taps go through openPlaceOrCall.
 */
package app.nearby;

import android.location.Location;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import app.session.ChatManager;

import rpc.RpcError;

import brivovia.Location2;
import brivovia.Group;
import brivovia.Profile;

import app.util.Utils;

public class NearbyPresenter extends BasePresenter<NearbyView> {
    private final ArrayList<Profile> places = new ArrayList<>();
    private String cursor;
    private Location lastLocation;
    private boolean hasMore, loading, noLocation;

    public NearbyPresenter(NearbyView nearbyView) {
        super(nearbyView);
    }

    /**
     * A blank label marks a first-page reply, so the list is replaced; otherwise the entries are
     * appended. On error the list is kept and the view refreshed.
     */
    private void applyPlaces(RpcError error, Location2 request, Group response) {
        loading = false;
        if (error != null) {
            getView().showErrorCode(R.string.error_when_process);
            getView().refresh();
        } else {
            if (Utils.isBlank(request.label)) places.clear();
            ChatManager.getInstance().putUsers(response.items, false);
            // True when this page came back non-empty. The fragment asks for more pages only while
            // it is true.
            hasMore = !response.entries.isEmpty();
            cursor = response.note;
            places.addAll(response.entries);
            getView().updateAdapter(-1);
        }
    }

    private void loadPlaces(String cursor) {
        if (lastLocation == null) {
            getView().refresh();
            return;
        }
        // A call made while a request runs is dropped, and this includes reload and retry.
        if (loading) return;
        loading = true;
        // Redraws before sending so an empty list shows the spinner row.
        getView().updateAdapter(-1);
        Location2 request = new Location2();
        request.latitude = lastLocation.getLatitude();
        request.longitude = lastLocation.getLongitude();
        request.label = cursor;
        int requestId = getDataManager().performRPCRequest(request,
                (response, error) -> Utils.post(() -> applyPlaces(error, request, response)));
        bindRequest(requestId);
    }

    private void openPlaceOrCall(Profile place, boolean invoke) {
        // When the running group call's chat id equals place.created, the group call screen opens
        // instead of the profile.
        if (VoIPService.getInstance() != null && VoIPService.getInstance().groupCall != null && VoIPService.getInstance().groupCall.chatId == place.created)
            getView().openLocationSettings();
        else getView().openPlace(place.created, invoke);
    }

    public void start() {
        if (Utils.isLocationEnabled() && getView().hasLocationPermission()) {
            lastLocation = getView().getLastKnownLocation();
            // When true, the fragment shows the waiting row and asks for updates in onResume.
            noLocation = lastLocation == null;
            if (lastLocation != null) loadPlaces(null);
            else getView().updateAdapter(-1);
        } else getView().refresh();
    }

    public boolean hasNoLocation() {
        return noLocation;
    }

    public ArrayList<Profile> getPlaces() {
        return places;
    }

    public void loadMore() {
        // Needs a first page to be loaded before more pages are requested.
        if (places.isEmpty()) return;
        loadPlaces(cursor);
    }

    public void reload() {
        loadPlaces(null);
    }

    public void onLocationChanged(Location location) {
        noLocation = false;
        lastLocation = location;
        loadPlaces(null);
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void retry() {
        loadPlaces(null);
    }

    public void onPlaceClick(Profile place) {
        openPlaceOrCall(place, false);
    }

    public void onPlaceCallClick(Profile place) {
        openPlaceOrCall(place, true);
    }

    public boolean isLoading() {
        return loading;
    }
}
