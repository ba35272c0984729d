/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvevo.ondjoss.components.camera;

public final class CameraFlags {
}
