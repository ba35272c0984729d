/*
 * Three resource identifiers kept as compile-time integer constants.
 */
package app.resources;

public final class ResourceIds {
    public static final int firstResId = 2130968617;
    public static final int secondResId = 2130968887;
    public static final int thirdResId = 2130968947;
}
