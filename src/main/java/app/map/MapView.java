/*
 * Defines the screen operations MapPresenter calls: camera moves, map type, search bar and
 * progress, venue lists, marker data, accuracy and coordinate text, and errors.
 */
package app.map;

import java.util.ArrayList;

import app.base.BaseView;

import app.net.venues.Venue;

import com.google.android.gms.maps.model.LatLng;

import net.tl.GeoPoint;

interface MapView extends BaseView {
    void moveCamera(float latitude, float longitude);

    /**
     * MapPresenter passes true for device fixes and false when recentring on request.
     */
    void animateCamera(LatLng location, boolean animate);

    void setMapTypeIndex(int index);

    void setSearchVisible(boolean visible);

    void clearSelection();

    void clearMap();

    void showPlaces(ArrayList<Venue> places);

    void showSearchResults(ArrayList<Venue> places);

    void showMarkerData(GeoPoint data);

    void showAccuracy(String accuracy);

    void hideInfoCard();

    void showCoordinatesText(String coordinates);

    void hideSearchProgress();

    void showError(int resId);

    void setLocationIcon(int resId);

    void showFilterProgress();

    void hideFilterProgress();

    void showFilterError(int resId);

    void showMapTypePicker(int optionsArrayRes, int selectedIndex);
}
