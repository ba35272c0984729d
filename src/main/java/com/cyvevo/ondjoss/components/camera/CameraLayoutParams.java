/*
 * Declares an empty final class holding no fields or methods.
 */
package com.cyvevo.ondjoss.components.camera;

public final class CameraLayoutParams {
}
