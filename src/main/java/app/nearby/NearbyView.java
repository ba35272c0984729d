/*
 * Defines the calls NearbyPresenter makes to read location and permission state, redraw the list
 * and open profiles.
 */
package app.nearby;

import android.location.Location;

import app.base.BaseView;

public interface NearbyView extends BaseView {
    void updateAdapter(int position);

    boolean hasLocationPermission();

    void openLocationSettings();

    Location getLastKnownLocation();

    void openPlace(long userId, boolean callDirectly);
}
