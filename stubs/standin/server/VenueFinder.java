package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.net.venues.GeoPoint;
import app.net.venues.LocationText;
import app.net.venues.Venue;
import app.net.venues.VenueList;
import rpc.RpcObject;
import standin.server.StandInServer.Client;
import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Handler;
import transport.BufferStream;

/**
 * The stand-in server's venue search for the location picker: a small fixed table of places,
 * answered nearest first, either around a point (GeoPoint) or by a text in their name or address
 * (LocationText).
 */
final class VenueFinder {

    /** Nearby search radius in metres, and the most venues one answer lists. */
    static final double NEARBY_RADIUS = 2000;
    static final int MAX_RESULTS = 20;

    private final StandInServer server;
    private final List<Venue> venues = new ArrayList<>();

    VenueFinder(StandInServer server) {
        this.server = server;
        add("Central Market", "Avenue Kennedy, Yaounde", 3.8667, 11.5167);
        add("Main Post Office", "Place Ahmadou Ahidjo, Yaounde", 3.8690, 11.5160);
        add("City Hall", "Boulevard du 20 Mai, Yaounde", 3.8615, 11.5190);
        add("Mfoundi Market", "Rue Mfoundi, Yaounde", 3.8640, 11.5250);
        add("University Library", "Ngoa-Ekelle, Yaounde", 3.8560, 11.5000);
        add("Fish Market", "Port Road, Douala", 4.0510, 9.7000);
        add("Akwa Post Office", "Boulevard de la Liberte, Douala", 4.0480, 9.6950);
    }

    private void add(String title, String address, double latitude, double longitude) {
        Venue venue = new Venue();
        venue.title = title;
        venue.address = address;
        venue.provider = "standin";
        venue.latitude = latitude;
        venue.longitude = longitude;
        venues.add(venue);
    }

    void register(Map<Integer, Handler> handlers) {
        handlers.put(new GeoPoint().getClassId(), this::nearby);
        handlers.put(new LocationText().getClassId(), this::search);
    }

    /** GeoPoint: latitude, longitude. The venues within NEARBY_RADIUS, nearest first. */
    private RpcObject nearby(Client c, BufferStream in) throws Failure {
        server.requireUser(c);
        double latitude = in.readDouble(true);
        double longitude = in.readDouble(true);
        List<Venue> found = new ArrayList<>();
        for (Venue venue : venues) {
            if (distance(venue, latitude, longitude) <= NEARBY_RADIUS) {
                found.add(venue);
            }
        }
        return answer(found, latitude, longitude);
    }

    /** LocationText: text, latitude, longitude. Venues whose name or address holds the text, nearest first. */
    private RpcObject search(Client c, BufferStream in) throws Failure {
        server.requireUser(c);
        String text = in.readString(true);
        double latitude = in.readDouble(true);
        double longitude = in.readDouble(true);
        String query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            throw new Failure(400, "QUERY_EMPTY");
        }
        List<Venue> found = new ArrayList<>();
        for (Venue venue : venues) {
            if (venue.title.toLowerCase(Locale.ROOT).contains(query) || venue.address.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(venue);
            }
        }
        return answer(found, latitude, longitude);
    }

    private VenueList answer(List<Venue> found, double latitude, double longitude) {
        found.sort(Comparator.comparingDouble(v -> distance(v, latitude, longitude)));
        VenueList list = new VenueList();
        list.venues.addAll(found.subList(0, Math.min(found.size(), MAX_RESULTS)));
        return list;
    }

    /** Great-circle distance in metres. */
    static double distance(Venue venue, double latitude, double longitude) {
        double dLat = Math.toRadians(venue.latitude - latitude);
        double dLon = Math.toRadians(venue.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(venue.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
