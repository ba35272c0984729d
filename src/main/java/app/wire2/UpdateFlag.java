package app.wire2;

/**
 * Update variant declaring a flag field but overriding only getClassId.
 */
public class UpdateFlag extends Update {
    public boolean flag;

    @Override
    public int getClassId() {
        return 660;
    }
}
