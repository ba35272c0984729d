/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvevo.ondjoss.components;

public final class ComponentsConstants {
}
