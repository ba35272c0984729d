/*
 * Lists the screen operations MediaSharePresenter drives: album and item display, selection
 * feedback, confirmation and finishing. showConfirm runs its Runnable only once the user accepts.
 * finishWithResult receives a file Uri for a non-editable pick, or null after a story share.
 */
package app.dorbenix;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseView;
import media.MediaAlbum;
import media.MediaItem;

interface MediaShareView extends BaseView {
    void showSingleItem(MediaItem item);
    void showAlbumItem(MediaAlbum item, boolean allowMultiple);
    void showEmptyState();
    void showItemsToShare(ArrayList<MediaItem> items, String chatTitle, String text, boolean forStory);
    void showMessage(int resId);
    void showConfirm(int selectedItems, boolean hasMultipleAlbum, String chatTitle, Runnable onClick);
    void setPickerTitle(String title);
    void showSelectionCount(int count);
    void showMediaList(List<MediaAlbum> albums);
    void showItemAt(MediaItem item, int position);
    void showSingleItemWithTitle(MediaItem item, String chatTitle, String text, boolean forStory);
    void refreshMenu();
    void showPreview(MediaItem item);
    void finishWithResult(Uri data);
}
