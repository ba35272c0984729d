/*
 * Shows one sticker in a centered 66dp AnimationImageView and loads it with Glide once
 * ChatSyncManager reports its document as downloaded. If it is not downloaded, bindSticker clears
 * the image, starts a download unless one is already running for the sticker's file key, and
 * registers this view with DataManager. A successful download then marks the document downloaded
 * and rebinds with the new file path.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.widget.AnimationImageView;

import java.io.File;

import net.tl.MessageMedia;
import app.chat.message.MessageItem;
import app.dispatch.ChatSyncManager;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.Utils;
import app.download.DownloadManager2;

public class StickerView extends FrameLayout implements DataManager.FileLoadProgressListener {

    private float scale = 1.0f;

    private final AnimationImageView imageView;
    private final int observerTag;
    /**
     * The sticker bound last. Success callbacks compare their path with its file key and return
     * early while it is null.
     */
    private MessageMedia sticker;

    public StickerView(Context context) {
        super(context);
        observerTag = DataManager.getInstance().generateObserverTag();

        imageView = new AnimationImageView(context);
        // Gravity value 17 is Gravity.CENTER.
        addView(imageView, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(66), Utils.dpToPxRounded(66), 17));
    }

    /**
     * A non-null downloadedFile is loaded directly instead of the file MediaFiles resolves for the
     * sticker, which lets onSuccessDownload pass the file it just received.
     */
    public void bindSticker(MessageMedia sticker, String downloadedFile) {
        this.sticker = sticker;
        if (this.sticker == null) {
            // Clearing cancels any pending Glide load into the image view, so a sticker from an
            // earlier bind does not appear.
            Glide.with(this).clear(imageView);
            return;
        }
        if (ChatSyncManager.getInstance().isStickerDownloaded(this.sticker.getDocumentId())) {
            Object source = downloadedFile == null ? MediaFiles.getFileFor(this.sticker, true, true) : downloadedFile;
            Glide.with(this).load(source).fitCenter().into(imageView);
            return;
        }
        Glide.with(this).clear(imageView);
        // Avoids starting a second download for a key already in progress. Registration happens
        // either way, so this view also hears about a download started elsewhere.
        if (!DownloadManager2.getInstance().isDownloading(MessageItem.getFileKey(this.sticker))) {
            DownloadManager2.getInstance().startDownload(this.sticker, true);
        }
        DataManager.getInstance().addLoadingFileObserver(MessageItem.getFileKey(this.sticker), this);
    }

    @Override
    public int getObserverTag() {
        return this.observerTag;
    }

    public MessageMedia getSticker() {
        return this.sticker;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters on detach so download events stop reaching an off-screen view.
        DataManager.getInstance().removeLoadingFileObserver(this);
    }

    @Override
    public void onFailedDownload(String path, int reason) {
    }

    @Override
    public void onProgressDownload(String path, float progress) {
    }

    @Override
    public void onProgressUpload(String path, float progress) {
    }

    @Override
    public void onSuccessDownload(String path, File file) {
        // Marks the document first so the rebind takes the loading branch with the new file's
        // path. Callbacks for a key other than the current sticker's are ignored.
        if (this.sticker == null || !path.equals(MessageItem.getFileKey(this.sticker))) {
            return;
        }
        ChatSyncManager.getInstance().markStickerDownloaded(this.sticker.getDocumentId());
        bindSticker(this.sticker, file.getAbsolutePath());
    }

    public void setScaled(boolean scale) {
    }
}
