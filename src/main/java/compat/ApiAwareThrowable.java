/*
 * Records a suppressed exception on a cause through the platform's Throwable.addSuppressed when
 * the detected Android SDK level is at least 19, or when no level could be read, and otherwise
 * hands it to the superclass. The SDK level is read once by a nested holder class, using
 * reflection on android.os.Build$VERSION.SDK_INT. A failed lookup, a non-Integer value or a
 * non-positive value leaves it null, which isApiAtLeast treats as new enough.
 */
package compat;


import app.throwables.SuppressedExceptions;

import java.lang.reflect.Field;

import kotlin.jvm.internal.Intrinsics;

public class ApiAwareThrowable extends SuppressedExceptions {
    /**
     * The static initializer runs only on first access to this class, so the reflective lookup
     * happens once, when addSuppressed is first called.
     */
    private static final class SdkVersionHolder {
        public static final compat.ApiAwareThrowable.SdkVersionHolder INSTANCE;
        public static final Integer sdkVersion;
        private SdkVersionHolder() {
        }
        static {
            compat.ApiAwareThrowable.SdkVersionHolder holder = new compat.ApiAwareThrowable.SdkVersionHolder();
            INSTANCE = holder;
            Object value = null;
            Integer sdkInt;
            try {
                Class<?> clazz = Class.forName("android.os.Build$VERSION");
                Field f = clazz.getField("SDK_INT");
                value = f.get(null);
            } catch (Throwable t) {
            }
            if (value instanceof Integer) {
                sdkInt = (Integer) value;
            } else {
                sdkInt = null;
            }
            // Zero or negative levels are treated the same as an unreadable one.
            sdkVersion = ((sdkInt != null) && (sdkInt > 0) ? sdkInt : null);
        }
    }
    private final boolean isApiAtLeast(int targetSdk) {
        Integer currentSdk = compat.ApiAwareThrowable.SdkVersionHolder.sdkVersion;
        // A null level passes every check, so without a readable level Throwable.addSuppressed is
        // always used; with level 18 and target 19 this returns false.
        return ((currentSdk == null) || (currentSdk >= targetSdk));
    }
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // From API 19 on this calls Throwable.addSuppressed; on older versions it falls back to the superclass.
        if (isApiAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }
}
