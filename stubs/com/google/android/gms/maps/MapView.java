// Stands in for com.google.android.gms.maps.MapView (play-services-maps is not served): a plain
// view in place of the map tiles. It fills with one colour per map type (darker when a style is
// set), draws a grid that moves with the camera, pans on drag and follows the view lifecycle
// calls the real MapView asks for.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created;
    private float lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gridPaint.setStrokeWidth(1.0f);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> {
            if (created) {
                callback.onMapReady(map);
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        created = false;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging && getWidth() > 0 && getHeight() > 0) {
                    double span = 360.0 / Math.pow(2, map.getCameraPosition().zoom);
                    double dLng = -(event.getX() - lastX) / getWidth() * span;
                    double dLat = (event.getY() - lastY) / getHeight() * span;
                    lastX = event.getX();
                    lastY = event.getY();
                    map.panBy(dLat, dLng);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.dragEnded();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int fill;
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                fill = 0xFF2E4A2E;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                fill = 0xFFD8CDB0;
                break;
            default:
                fill = 0xFFE8E4DA;
                break;
        }
        if (map.isStyled()) {
            fill = 0xFF242F3E;
        }
        canvas.drawColor(fill);
        gridPaint.setColor(map.isStyled() || map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE
                || map.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? Color.GRAY : Color.WHITE);
        CameraPosition p = map.getCameraPosition();
        int step = Math.max(16, Math.min(getWidth(), getHeight()) / 6);
        double span = 360.0 / Math.pow(2, p.zoom);
        int offX = (int) (((p.target.longitude / span) * getWidth()) % step);
        int offY = (int) (((-p.target.latitude / span) * getHeight()) % step);
        for (int x = -offX; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (int y = -offY; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
    }
}
