package com.cyvevo.ondjoss.components;

/**
 * Immutable pair whose equals and hashCode accept null members, so it can serve as a map key.
 * Either member may be null.
 */
public class NullSafePair<T1, T2> {
    private final T1 first;
    private final T2 second;

    public NullSafePair(T1 f, T2 s) {
        this.first = f;
        this.second = s;
    }

    private boolean safeEquals(Object one, Object two) {
        // Two nulls count as equal, so a pair of (null, "x") equals another (null, "x").
        if (one == null && two == null) return true;
        if (one == null || two == null) return false;
        return one.equals(two);
    }

    public T1 getFirst() {
        return first;
    }

    public T2 getSecond() {
        return second;
    }

    public T1 first() {
        return first;
    }

    public T2 second() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments are erased, so any NullSafePair with equal members matches.
        if (o instanceof NullSafePair) {
            NullSafePair<? , ?> p = (NullSafePair<?, ?>) o;
            return safeEquals(p.getFirst(), getFirst()) && safeEquals(p.getSecond(), getSecond());
        }

        return false;
    }

    @Override
    public int hashCode() {
        int firstHash = getFirst() == null ? 0 : getFirst().hashCode();
        int secondHash = getSecond() == null ? 0 : getSecond().hashCode();
        // XOR ignores order: members hashing 5 and 3 give 6 either way, so swapped pairs share a
        // hash but are unequal.
        return firstHash ^ secondHash;
    }

    @Override
    public String toString() {
        // A null member prints as "null", e.g. "a<|>null".
        return getFirst() + "<|>" + getSecond();
    }
}
