// Stands in for com.google.android.gms.maps.CameraUpdate (play-services-maps is not served): a
// camera move to apply to the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;
    final float zoom;

    CameraUpdate(CameraPosition position, float zoom) {
        this.position = position;
        this.zoom = zoom;
    }
}
