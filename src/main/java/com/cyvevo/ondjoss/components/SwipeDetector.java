/*
 * Turns a stream of touch events into at most one swipe direction per gesture and reports it to
 * the listener given at construction. ACTION_DOWN records the start point. The first ACTION_MOVE
 * that moves past the touch slop turns the start-to-current vector into an angle, then a
 * Direction. ACTION_UP or ACTION_CANCEL reports NOT_DETECTED if no swipe fired, then clears the
 * shared state for the next gesture.
 */
package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.function.Consumer;

public class SwipeDetector {

    /**
     * Scaled for screen density, so the threshold is in pixels on this device.
     */
    private final int touchSlop;

    private float startX;
    private float startY;
    private boolean swiped;
    private final Consumer<SwipeDetector.Direction> listener;

    public SwipeDetector(Context context, Consumer<Direction> listener) {
        this.touchSlop =  ViewConfiguration.get(context).getScaledTouchSlop();
        this.listener = listener;
    }

    // Returns value in degrees from the positive X-axis, which in usual trigonometric terms is understood as width
    private float angleDegrees(float startX, float startY, float endX, float endY) {
        // Y is subtracted in reverse because screen Y grows downward. Adding PI and then 180
        // degrees, modulo 360, lands in [0, 360): a drag straight up gives 90 + 180 + 180 = 450,
        // which wraps to 90.
        double angle = Math.atan2(startY - endY, endX - startX) + Math.PI;
        double degrees = (180 + Math.toDegrees(angle)) % 360;
        return (float) degrees;
    }

    private Direction directionOf(float startX, float startY, float endX, float endY) {
        final float angle = angleDegrees(startX, startY, endX, endY);
        return Direction.fromAngle(angle);
    }

    private float distanceFromStart(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);
        float difX = x - startX;
        float difY = y - startY;
        return (float) Math.sqrt(difX * difX + difY * difY);
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startX = event.getX();
                startY = event.getY();

                return;
            }
            case MotionEvent.ACTION_MOVE: {
                // Report only the first swipe of a gesture, once it passes the touch slop.
                if (!swiped && distanceFromStart(event) > touchSlop) {
                    swiped = true;
                    Direction direction = directionOf(startX, startY, event.getX(), event.getY());
                    listener.accept(direction);
                }

                return;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A gesture that never left the slop, such as a tap, still gets one callback.
                if (!swiped) {
                    listener.accept(Direction.NOT_DETECTED);
                }

                startX = 0;
                startY = 0;
                swiped = false;
            }
        }
    }

    public enum Direction {
        NOT_DETECTED,
        UP,
        DOWN,
        LEFT,
        RIGHT;

        /**
         * Each 90-degree sector centred on an axis maps to one direction, and angles outside [0,
         * 360) give NOT_DETECTED.
         */
        public static Direction fromAngle(float angle) {
            if(angle >= 0 && angle < 45) {
                return RIGHT;
            } else if(angle >= 45 && angle < 135) {
                return UP;
            } else if(angle >= 135 && angle < 225) {
                return LEFT;
            } else if(angle >= 225 && angle < 315) {
                return DOWN;
            } else if(angle >= 315 && angle < 360 ) {
                return RIGHT;
            } else {
                return NOT_DETECTED;
            }
        }
    }
}
