/*
 * Declares an empty final class with no members, state or behavior.
 */
package com.cyvevo.ondjoss.widget;

public final class WidgetMarker {
}
