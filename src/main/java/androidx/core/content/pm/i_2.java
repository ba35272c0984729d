/*
 * Abstract generic handler that turns a list of path strings into a result; the nested Void
 * subclass returns null.
 */
package androidx.core.content.pm;

import java.util.List;

public abstract class i_2<T> {
    public static class a_2 extends i_2<Void> {
        @Override
        public Void a(List<String> paths) {
            return null;
        }
    }

    public abstract T a(List<String> bitmapPath);
}
