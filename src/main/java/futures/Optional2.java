/*
 * Holder that is either a Present with a value or the shared Absent instance; of rejects null,
 * while fromNullable maps null to absent.
 */
package futures;

import java.io.Serializable;

public abstract class Optional2<T> implements Serializable {

    public static <T> Optional2<T> absent() {
        return (Optional2<T>) Absent.INSTANCE;
    }

    public static <T> Optional2<T> of(T value) {
        return new Present<>(Preconditions.checkNotNull(value));
    }

    public static <T> Optional2<T> fromNullable(T value) {
        return (value == null) ? Optional2.<T>absent() : new Present<>(value);
    }

    /**
     * Package-private, so only classes in this package can extend it.
     */
    Optional2() {

    }

    public abstract boolean isPresent();

    public abstract T get();

    public abstract T or2(T defaultValue);

    public abstract T orNull2();
}
