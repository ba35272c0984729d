/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.cyvevo.ondjoss.widget;

public final class Placeholder {
}
