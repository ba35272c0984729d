package app.wire2;

/**
 * Update variant that defines only its class id; serialization is inherited.
 */
public class UpdateMarker extends Update {

    @Override
    public int getClassId() {
        return -209044500;
    }
}
