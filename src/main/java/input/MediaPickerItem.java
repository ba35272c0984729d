package input;

import android.content.ClipDescription;
import android.net.Uri;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * A picture or GIF the soft keyboard committed into the compose field. The content stays readable
 * while the item holds the keyboard's read permission.
 */
public class MediaPickerItem {
    private final InputContentInfoCompat content;

    public MediaPickerItem(InputContentInfoCompat content) {
        this.content = content;
    }

    /** The MIME types of the content. */
    public ClipDescription getFileInfo() {
        return content.getDescription();
    }

    public Uri getUri() {
        return content.getContentUri();
    }

    /** Drops the read permission the keyboard granted. */
    public void release() {
        content.releasePermission();
    }
}
