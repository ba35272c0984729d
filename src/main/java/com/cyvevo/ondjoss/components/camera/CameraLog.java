/*
 * Declares an empty final class, without any fields or methods.
 */
package com.cyvevo.ondjoss.components.camera;

public final class CameraLog {
}
