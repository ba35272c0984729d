/*
 * Contract the presenter uses to drive the preview screen: show a drawable, load an image and hand
 * back its bitmap, finish with a result, or close.
 */
package ui.preview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.function.Consumer;

import app.base.BaseView;

interface BackgroundPreviewView extends BaseView {
    void finishWithResult(int type, String value);
    @Override
    void refresh();

    void loadBackground(String backgroundValue, int width, int height, Consumer<Bitmap> saveBackground);
    void setBackground(Drawable bg);
}
