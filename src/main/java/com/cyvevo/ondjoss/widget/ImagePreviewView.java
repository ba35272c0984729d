package com.cyvevo.ondjoss.widget;

import zoom.ZoomController;

/**
 * A view that shows a zoomable image; pagers ask it whether the image is zoomed before taking a
 * horizontal drag.
 */
public interface ImagePreviewView {

    ZoomController getImagePreview();
}
