/*
 * Presenter for a drawing screen: it resolves the chat or user a drawing belongs to, switches the
 * view's tool buttons for each editing state, opens the brush-size and colour pickers, and writes
 * the finished drawing to a JPEG file. Every action goes through getView(). Picker listeners call
 * back into private handlers that push the chosen value back to the view. The constructor resolves
 * drawingId, which saveDrawing later puts into the file name.
 */
package app.drawing;

import android.graphics.Bitmap;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;

import app.chat.message.Chat;
import app.chat.message.User;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.session.ChatManager;

import app.util.ColorUtils;
import app.util.MediaFiles;

class DrawingPresenter<V extends DrawingView> extends BasePresenter<V> {
   /**
    * Last palette position chosen, starting at the first entry; showColorPicker passes it so the
    * palette opens on the current choice.
    */
   private int colorIndex = 0;
   /**
    * Stays 0 when no chat or user was resolved; otherwise it is negative for a chat and positive
    * for a user.
    */
   private long drawingId;

   /**
    * A non-zero chatId takes precedence over userId. If the target is in neither the session nor
    * the store, the view is refreshed and construction stops early. When both ids are 0, the final
    * check refreshes instead, so each failure path refreshes once.
    */
   DrawingPresenter(final V view, final long chatId, final int userId) {
      super(view);

      // For example, chatId 42, once found or loaded, gives drawingId -42.
      if (chatId != 0) {
         if (ChatManager.instance().findChat(chatId) == null) {
            final Chat chat = ChatStore.instance().loadChat(chatId);
            if (chat == null) {
               this.getView().refresh();
               return;
            }

            ChatManager.instance().addChat(chat, true);
         }

         // Negative ids mark chats, positive ids mark users
         this.drawingId = -chatId;
      } else if (userId != 0) {
         if (ChatManager.instance().getUserById(userId) == null) {
            final User user = ChatStore.instance().loadUser(userId);
            if (user == null) {
               this.getView().refresh();
               return;
            }

            ChatManager.instance().addUser(user, true);
         }

         this.drawingId = userId;
      }

      if (this.drawingId == 0) {
         this.getView().refresh();
      }
   }

   private void onScaleChanged(Float scale) {
      this.getView().setBrushSize(scale);
   }

   private void onColorChanged(Integer color) {
      this.colorIndex = color;
      this.getView().showColorIndex(this.colorIndex);
   }

   public void setToolsActive(boolean undo, boolean save) {
      this.getView().setSaveEnabled(undo);
      this.getView().setUndoEnabled(save);
      this.getView().setRedoEnabled(false);
      this.getView().setEraserEnabled(false);
   }

   public void resetTools() {
      this.getView().setSaveEnabled(false);
      this.getView().setUndoEnabled(false);
      this.getView().setEraserEnabled(false);
      this.getView().setRedoEnabled(false);
   }

   public void undo() {
      this.getView().undo();
   }

   public void clear() {
      this.getView().clearDrawing();
   }

   public void redo() {
      this.getView().redo();
   }

   public void showBrushPanel() {
      this.getView().showBrushPanel();
   }

   public void hideBrushPanel() {
      this.getView().hideBrushPanel();
   }

   public void setColorHighlight(boolean highlight) {
      final int color = ColorUtils.getResolvedColor(highlight ? R.color.amber_500 : R.color.white);
      this.getView().setColor(color);
   }

   public void showEraser() {
      this.getView().showEraserPanel();
   }

   public void setEditingState(boolean save, boolean undo) {
      this.getView().setSaveEnabled(save);
      this.getView().setUndoEnabled(undo);
      this.getView().setRedoEnabled(save);
      this.getView().setEraserEnabled(save);
   }

   public void enterDrawMode() {
      this.getView().setSaveEnabled(true);
      this.getView().setRedoEnabled(true);
      this.getView().setEraserEnabled(true);
      this.getView().setUndoEnabled(false);

      // Full opacity marks the colour picker as usable; enterPreviewMode dims it to 0.2.
      this.getView().setColorPickerAlpha(1);
   }

   public void enterPreviewMode() {
      this.getView().clearCanvas();

      this.getView().setColorPickerAlpha(.2f);
   }

   public void setEditingEnabled(boolean save, boolean undo) {
      this.getView().setSaveEnabled(save);
      this.getView().setUndoEnabled(undo);
      this.getView().setRedoEnabled(true);
      this.getView().setEraserEnabled(true);
   }

   /**
    * A false hasDrawing shows an error without asking the view for a bitmap. Any exception from
    * capturing shows a processing error. After that only IOException is caught, and it shows an
    * empty snackbar.
    */
   public void saveDrawing(boolean hasDrawing) {
      if (!hasDrawing) {
         this.getView().showErrorCode(R.string.no_drawing_done);
         return;
      }

      Bitmap bmp;
      try {
         bmp = this.getView().captureBitmap();
      } catch (Exception ignored) {
         this.getView().showErrorCode(R.string.error_when_process);
         return;
      }

      OutputStream output = null;
      try {
         File mediaPath = MediaFiles.getMediaDir(8, true);
         // The name joins a prefix, the formatted current time and drawingId, so a chat drawing
         // has a minus sign before its id.
         File drawing = new File(mediaPath, "IMG_DRAW_" + MediaFiles.timestampFormat.format(System.currentTimeMillis()) + "_" + drawingId +
               ".jpg");

         output = new BufferedOutputStream(new FileOutputStream(drawing));

         var org_w = bmp.getWidth();
         var org_h = bmp.getHeight();

         // Limit the shorter side to 720 px
         float shortest = Math.min(org_w, org_h);
         // A 1440 x 2560 bitmap has shortest 1440 and factor 0.5, so it becomes 720 x 1280;
         // bitmaps at or under 720 on the short side are left unchanged.
         if (shortest > 720f) {
            float factor = 720f / shortest;
            bmp = Bitmap.createScaledBitmap(bmp, (int) (org_w * factor), (int) (org_h * factor), true);
         }

         bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
         output.close();
         // Clearing the reference after a successful close keeps the finally block from closing
         // the stream a second time.
         output = null;

         this.getView().onImageSaved(drawing.getAbsolutePath());
      } catch (IOException ioe) {
         ioe.printStackTrace();
         this.getView().showSnackbar(null);
      } finally {
         // The stream is closed on every path once opened. A close failure here is only logged.
         if (output != null) {
            try {
               output.close();
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }
   }

   public void showSizePicker(float orgScale) {
      // Each scale the picker reports goes to onScaleChanged, which sets the brush size on the
      // view.
      this.getView().showSizePicker(orgScale, scale -> onScaleChanged(scale));
   }

   public void showColorPicker() {
      this.getView().showColorPalette(colorIndex, color -> onColorChanged(color));
   }

   public void showBrushPanelAgain() {
      this.getView().showBrushPanel();
   }

   /** The light theme is the one the screen's own colours are made for. */
   public boolean isDefaultTheme() {
      return getDataManager().isLightThemeEnabled();
   }
}
