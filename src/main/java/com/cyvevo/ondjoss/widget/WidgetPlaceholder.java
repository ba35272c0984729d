/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvevo.ondjoss.widget;

public final class WidgetPlaceholder {
}
