/*
 * Operations the drawing presenter calls on its screen: enabling tool buttons, showing panels, and
 * showing pickers whose Consumer listeners report choices back. captureBitmap returns the image
 * that the presenter scales and writes as a JPEG.
 */
package app.drawing;

import android.graphics.Bitmap;

import java.util.function.Consumer;

import app.base.BaseView;

interface DrawingView extends BaseView {
   void onImageSaved(String drawFile);

   void clearDrawing();

   void undo();

   void redo();

   void showBrushPanel();

   void hideBrushPanel();

   void setEraserEnabled(boolean enabled);

   void showEraserPanel();

   void setColor(int color);

   void showColorIndex(int colorIndex);

   void showSizePicker(float scale, Consumer<Float> listener);

   void showColorPalette(int color, Consumer<Integer> listener);

   void setBrushSize(float size);

   void setColorPickerAlpha(float alpha);

   void clearCanvas();

   void setSaveEnabled(boolean enabled);

   void setRedoEnabled(boolean enabled);

   void setUndoEnabled(boolean enabled);

   Bitmap captureBitmap();
}
