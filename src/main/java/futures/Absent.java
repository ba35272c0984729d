/*
 * The absent case of Optional2, one shared instance holding no value: get throws, orNull2 returns
 * null, or2 returns its default, and equality is identity with that instance.
 */
package futures;

final class Absent extends Optional2<Object> {

    static final Absent INSTANCE = new Absent();

    @Override
    public Object get() {
        throw new IllegalStateException("value is absent");
    }

    @Override
    public boolean isPresent() {
        return false;
    }

    @Override
    public boolean equals(Object object) {

        return object == this;
    }

    @Override
    public Object or2(Object defaultValue) {
        // A null default throws NullPointerException instead of being returned.
        return Preconditions.checkNotNull(defaultValue, "use orNull() instead of or(null)");
    }

    @Override
    public Object orNull2() {
        return null;
    }

    @Override
    public int hashCode() {
        return 0x598DF91C;
    }

    @Override
    public String toString() {
        return "Optional.absent()";
    }

}
