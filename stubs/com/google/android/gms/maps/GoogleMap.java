// Stands in for com.google.android.gms.maps.GoogleMap (play-services-maps is not served): the
// controller of the plain stand-in map. It keeps the camera, the map type and the style, and
// calls the camera listeners when the camera moves, as the real map does; with my-location on,
// it hands on the fixes of the host's location service (GPS and network providers).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnMyLocationChangeListener myLocationListener;
    private final LocationListener locationListener = this::deliverLocation;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        view.invalidate();
        return true;
    }

    boolean isStyled() {
        return style != null;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
        if (enabled) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            }
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** A drag on the stand-in view pans the camera by the given fraction of the shown span. */
    void panBy(double dLat, double dLng) {
        LatLng t = cameraPosition.target;
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        cameraPosition = new CameraPosition(new LatLng(t.latitude + dLat, t.longitude + dLng),
                cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing);
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        view.invalidate();
    }

    void dragEnded() {
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    /** Hands a location fix to the listener when the my-location layer is on. */
    void deliverLocation(Location location) {
        if (myLocationEnabled && myLocationListener != null) {
            myLocationListener.onMyLocationChange(location);
        }
    }

    private void applyCamera(CameraUpdate update, int reason) {
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
        CameraPosition p = update.position;
        float zoom = Math.max(0, Math.min(MAX_ZOOM, p.zoom));
        cameraPosition = new CameraPosition(p.target, zoom, p.tilt, p.bearing);
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        view.invalidate();
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }
}
