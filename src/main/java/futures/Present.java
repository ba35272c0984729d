/*
 * The present case of Optional2, wrapping one value: get, orNull2 and or2 all return it, and
 * equality and hash follow the wrapped value's own.
 */
package futures;

final class Present<T> extends Optional2<T> {

    private final T reference;

    /**
     * No null check here; Optional2.of checks the value, and fromNullable builds a Present only
     * for a non-null value.
     */
    Present(T reference) {

        this.reference = reference;
    }

    @Override
    public T get() {
        return reference;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public boolean equals(Object object) {

        if (object instanceof Present<?>) {

            Present<?> result = (Present<?>) object;

            return reference.equals(result.reference);
        }

        return false;
    }

    @Override
    public T or2(T defaultValue) {
        // The default is not returned, yet or2(null) still throws here, as it does in Absent.
        Preconditions.checkNotNull(defaultValue, "use orNull() instead of or(null)");
        return reference;
    }

    @Override
    public T orNull2() {
        return reference;
    }

    @Override
    public int hashCode() {
        return 0x598DF91C + reference.hashCode();
    }

    @Override
    public String toString() {
        return "Optional.of(" + reference + ")";
    }
}
