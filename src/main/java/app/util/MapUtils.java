package app.util;

import java.util.Locale;

import app.session.ChatManager;

/**
 * Map pictures for location messages, served by the app's media host.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * URL of a width x height pixel map centred on the point at the zoom level, with a marker on
     * the point.
     */
    public static String getStaticMapUrl(double latitude, double longitude, int zoom, int width, int height) {
        return String.format(Locale.US, "%s/media/map?center=%.6f,%.6f&zoom=%d&size=%dx%d&marker=1",
                ChatManager.getInstance().baseUrl, latitude, longitude, zoom, width, height);
    }
}
