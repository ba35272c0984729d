// Stands in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps is not
// served): builds the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom, 0, 0), zoom);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, position.zoom);
    }
}
