package com.cyvevo.ondjoss.components;

/**
 * Two values compared and hashed field by field, either of them may be null.
 */
public class Pair<F, S> extends NullSafePair<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
