/*
 * Keeps the map screen's location and venue-search state and pushes every change to a MapView.
 * Device fixes arrive in onLocationUpdate and are saved in the background. The camera follows them
 * until showLocationFound ends follow mode, and recenterOnMyLocation turns it back on. Each camera
 * move updates targetLocation, the map centre. A move of at least 1 km from the last searched
 * point starts a nearby search, and searchPlace runs a text search around the same centre. Each
 * request id is kept so a newer request can cancel an older one. Replies are posted through
 * Utils.post to onNearbyResult or onFilterResult, which reset the matching id.
 */
package app.map;

import android.location.Location;
import android.location.LocationManager;

import net.tl.GeoPoint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;
import java.util.Locale;

import app.net.venues.LocationText;
import app.net.venues.Venue;
import app.net.venues.VenueList;

import rpc.RpcError;

import sessionmanager.NetworkManager;

import app.util.Utils;

class MapPresenter<V extends MapView> extends BasePresenter<V> {
    /**
     * Picker positions map to GoogleMap type constants by index, and mapTypeIndex holds the chosen
     * position in this array.
     */
    private final int[] mapTypeIds = new int[]{GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_SATELLITE};
    /**
     * The map centre, created once in the constructor and changed in place by onMapMoved and
     * restoreLastLocation rather than replaced.
     */
    private final Location targetLocation;
    /**
     * currentLocation is the latest device fix or the restored saved one, and stays null until one
     * of those arrives; lastSearchLocation is the centre of the last nearby search that succeeded.
     */
    private Location currentLocation, lastSearchLocation;
    /**
     * A request id of 0 means no request of that kind is running; any other value is the id
     * returned by sendRequest and is used to cancel it.
     */
    private int mapTypeIndex, searchRequestId, filterRequestId;
    /**
     * firstFix makes the first device fix move the camera even when follow mode is already off;
     * followingLocation means the camera tracks the device.
     */
    private boolean firstFix, followingLocation;

    MapPresenter(V view) {
        super(view);
        firstFix = followingLocation = true;
        // Starts the picker on the normal map type.
        mapTypeIndex = Utils.indexOfInt(GoogleMap.MAP_TYPE_NORMAL, mapTypeIds);
        targetLocation = new Location(LocationManager.FUSED_PROVIDER);
    }

    // Stored as "latitude;longitude;accuracy"
    private void persistLocation(double latitude, double longitude, double accuracy) {
        // For example 52.1, 4.3 and 12.0 are saved as "52.1;4.3;12.0", which restoreLastLocation
        // later splits on ';'.
        getDataManager().saveLastLocation(latitude + ";" + longitude + ";" + accuracy);
    }

    /**
     * Only a successful reply updates lastSearchLocation, so after a failed search the next move
     * triggers a new search even within 1 km.
     */
    private void onNearbyResult(RpcError error, VenueList response, Location location) {
        searchRequestId = 0;
        getView().hideSearchProgress();
        if (error == null) {
            ArrayList<Venue> places = response.venues;
            lastSearchLocation = location;
            getView().showSearchResults(places);
        } else {
            getView().showError(R.string.error_occur);
        }
    }

    private void onFilterResult(RpcError error, VenueList response) {
        // Cleared first so hideSearchBar and searchPlace do not try to cancel a request that has
        // already finished.
        filterRequestId = 0;
        getView().hideFilterProgress();
        if (error == null) {
            ArrayList<Venue> places = response.venues;
            getView().showPlaces(places);
        } else {
            getView().showFilterError(R.string.error_occur);
        }
    }

    public void showLocationFound() {
        // Runs once per follow session: it leaves follow mode and swaps the icon, and later calls
        // do nothing until recenterOnMyLocation.
        if (followingLocation) {
            followingLocation = false;
            getView().setLocationIcon(R.drawable.ic_place_white_24dp);
        }
    }

    public void showCoordinates(LatLng latLng) {
        if (followingLocation) return;
        // Shown only outside follow mode; Locale.ENGLISH keeps '.' as the decimal separator, e.g.
        // 52.123456 and 4.5 give "52.12346, 4.50000".
        getView().showCoordinatesText(String.format(Locale.ENGLISH, "%.5f, %.5f", latLng.latitude, latLng.longitude));
    }

    public void showPlaceInfo(Venue place) {
        GeoPoint data = new GeoPoint();
        data.latitude = place.latitude;
        data.longitude = place.longitude;
        String location = place.title;
        String address = place.address;
        // "0" prefix: a picked place; title and address are joined with "~~"
        data.text = "0" + (!Utils.isBlank(address) ? location + "~~" + address : location);
        getView().showMarkerData(data);
    }

    public void showCurrentLocation() {
        // Needs a device fix or a restored location first.
        if (currentLocation == null || targetLocation == null) {
            getView().showErrorCode(R.string.error_when_process);
            return;
        }
        GeoPoint data = new GeoPoint();
        // In follow mode the device coordinates are sent; otherwise the map centre is sent.
        data.latitude = (followingLocation ? currentLocation : targetLocation).getLatitude();
        data.longitude = (followingLocation ? currentLocation : targetLocation).getLongitude();
        // "1" when the device location is sent, "0" for the map center
        data.text = followingLocation ? "1" : "0";
        getView().showMarkerData(data);
    }

    public void onLocationUpdate(Location location) {
        currentLocation = location;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double accuracy = location.getAccuracy();

        // The coordinates are copied into locals, and saving is queued on Utils.globalQueue
        // instead of running inside this callback.
        Utils.globalQueue.postRunnable(() -> persistLocation(latitude, longitude, accuracy));

        // firstFix still moves the camera once when the user panned before any fix arrived;
        // accuracy is shown with two decimals, e.g. 7.5 gives "7.50".
        if (firstFix || followingLocation) {
            firstFix = false;
            getView().animateCamera(new LatLng(latitude, longitude), true);
            getView().showAccuracy(String.format(Locale.ENGLISH, "%.2f", accuracy));
        }
    }

    public void onMapMoved(LatLng target) {
        // The selection and the centre are updated on every move, before the distance check.
        getView().clearSelection();
        targetLocation.setLatitude(target.latitude);
        targetLocation.setLongitude(target.longitude);
        // Skip the search while the map stays within 1 km of the last searched point
        if (lastSearchLocation != null && lastSearchLocation.distanceTo(targetLocation) < 1000) {
            return;
        }
        getView().clearMap();
        // Cancels the nearby search still running, so only the search for the newest centre is
        // pending.
        if (searchRequestId != 0) {
            NetworkManager.getInstance().postCancelRequest(searchRequestId, false);
        }
        app.net.venues.GeoPoint request = new app.net.venues.GeoPoint();
        request.latitude = target.latitude;
        request.longitude = target.longitude;
        // A copy is made because targetLocation keeps changing with later moves, while the reply
        // must be recorded against the centre that was searched.
        Location location = new Location(targetLocation);
        // In this callback the second argument is the RpcError, which is passed to onNearbyResult
        // as its first parameter.
        searchRequestId = NetworkManager.getInstance().sendRequest(request, (response, result) -> Utils.post(() -> {
            onNearbyResult(result, response, location);
        }));
        bindRequest(searchRequestId);
    }

    public void onMapDragStarted() {
        getView().hideInfoCard();
    }

    public void recenterOnMyLocation() {
        if (currentLocation != null) {
            // Restores the follow icon and mode only when they were off; the camera recentres
            // either way.
            if (!followingLocation) {
                getView().setLocationIcon(R.drawable.ic_my_location_white_24dp);
                followingLocation = true;
            }
            getView().animateCamera(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), false);
            getView().showAccuracy(String.format(Locale.ENGLISH, "%.2f", currentLocation.getAccuracy()));
        }
    }

    public void restoreLastLocation(LatLng defaultPoint) {
        // The default centre is set before the saved value is read, so searches have a centre even
        // when nothing was saved.
        targetLocation.setLatitude(defaultPoint.latitude);
        targetLocation.setLongitude(defaultPoint.longitude);
        String lastLocation = getDataManager().getLastLocation();
        // With nothing saved, currentLocation is left unchanged and the camera does not move.
        if (lastLocation == null) return;
        String[] parts = lastLocation.split(";");
        float latitude = Float.parseFloat(parts[0].trim());
        float longitude = Float.parseFloat(parts[1].trim());
        // Values are parsed as float, which keeps about seven significant digits; a two-part
        // string gives accuracy 0, and a malformed string throws from parseFloat or from the array
        // access.
        float accuracy = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 0.0f;
        currentLocation = new Location(LocationManager.FUSED_PROVIDER);
        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);
        currentLocation.setAccuracy(accuracy);
        getView().moveCamera(latitude, longitude);
        getView().showAccuracy(String.format(Locale.ENGLISH, "%.2f", accuracy));
    }

    public void setMapType(int position) {
        mapTypeIndex = position;
        // position must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
        getView().setMapTypeIndex(mapTypeIds[position]);
    }

    public void showMapTypePicker() {
        getView().showMapTypePicker(R.array.map_types, mapTypeIndex);
    }

    public void showSearchBar() {
        getView().setSearchVisible(true);
    }

    public void hideSearchBar() {
        getView().setSearchVisible(false);
        if (filterRequestId != 0) {
            NetworkManager.getInstance().postCancelRequest(filterRequestId, false);
            // Reset so that a later searchPlace does not cancel the same request again.
            filterRequestId = 0;
        }
    }

    public void searchPlace(String query) {
        // At least three characters after trimming are needed, so "ab  " is ignored; the query is
        // still sent untrimmed.
        if (!Utils.isBlank(query) && query.trim().length() >= 3) {
            if(filterRequestId != 0){
                NetworkManager.getInstance().postCancelRequest(filterRequestId, false);
            }
            LocationText request = new LocationText();
            request.text = query;
            request.latitude = targetLocation.getLatitude();
            request.longitude = targetLocation.getLongitude();
            getView().showFilterProgress();
            filterRequestId = NetworkManager.getInstance().sendRequest(request, (result, error) ->
                    Utils.post(() -> onFilterResult(error, result)));
            bindRequest(filterRequestId);
        }
    }
}
