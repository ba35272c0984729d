/*
 * Declares an empty final class holding no fields or methods.
 */
package com.cyvevo.ondjoss.components;

public final class ComponentsDefaults {
}
