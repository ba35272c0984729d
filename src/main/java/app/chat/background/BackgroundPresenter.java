/*
 * Decides what the background screen shows and turns user actions into view calls. The mode given
 * at construction selects the start path. Chosen colours and picked images are sent to a preview,
 * and a result that comes back from the preview is returned to the caller. The presenter holds
 * only the mode and a fixed colour table, with all screen work left to BackgroundView.
 */
package app.chat.background;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.util.MediaFiles;

class BackgroundPresenter extends BasePresenter<BackgroundView> {

    /**
     * The start path for mode 1 turns each entry into one type-1 option, so these 33 colours fill
     * 11 rows of the 3-column grid.
     */
    private static final int[] palette = new int[] {
            0xFF000000,
            0xFFA7A895,
            0xFFFFFFFF,
            0xFFD4DFEA,
            0xFF6AB7EA,
            0xFFD3E2DA,
            0xFFB3CDE1,
            0xFF61B06E,
            0xFFEFD5E0,
            0xFFDBA1B9,
            0xFF008DD0,
            0xFFF16A60,
            0xFFC8E6C9,
            0xFFCDCFAF,
            0xFFC5E1A5,
            0xFFFFD7AE,
            0xFF7C6F72,
            0xFFDE8751,
            0xFFFFB66D,
            0xFFE8BCEA,
            0xFFB17E49,
            0xFFD5CEF7,
            0xFFFFAFAF,
            0xFF3C847E,
            0xFFD9BC60,
            0xFFDF506B,
            0xFF8BD2CC,
            0xFF22612C,
            0xFF9592ED,
            0xFF3D3B85,
            0xFF244D7C,
            0xFF18222D,
            0xFF65717D,
    };

    private final int mode;

    BackgroundPresenter(BackgroundView view, int mode) {
        super(view);
        this.mode = mode;
        // -1 is the fragment's value when no mode argument was given.
        if (mode == -1) {
            getView().refresh();
        }
    }

    void notifySelection(BackgroundAdapter.Option option) {
        // Colour options are passed on as a hex string
        final String selection = option.type == 1 ? "#" + Integer.toHexString(option.color) : option.value;
        getView().openPreview(option.type, selection);
    }

    void onPickImage() {
        getView().requestPermission();
    }

    /**
     * Failed or cancelled results are ignored, and unknown request codes fall through the switch
     * without effect.
     */
    public void onPickerResult(int requestCode, boolean success, Bundle data) {
        if (success) {
            switch (requestCode) {
                case 0:
                {
                    final int type = data.getInt("type", -1);
                    final String value = data.getString("value");
                    // A preview result without a type leaves the screen open and returns nothing.
                    if (type == -1) return;
                    getView().returnResult(type, value);
                    break;
                }
                case 1:
                    if (data != null && data.containsKey("uri")) {
                        final Uri uri = data.getParcelable("uri");
                        // The picked content Uri is turned into a file path and previewed as type
                        // 2.
                        final String path = MediaFiles.resolveFilePath(uri);
                        getView().openPreview(2, path);
                    }
                    break;
            }
        }
    }

    // Mode 0 previews right away, 1 lists the palette, 2 waits for a picked image
    public void start() {
        if (mode == 0) {
            getView().openPreview(0, "");
        } else if (mode == 1) {
            final List<BackgroundAdapter.Option> options = new ArrayList<>();
            for (int color : palette) {
                final BackgroundAdapter.Option option = new BackgroundAdapter.Option();
                option.type = 1;
                option.color = color;
                options.add(option);
            }
            getView().showItems(options);
        } else if (mode == 2) {
            getView().showEmptyState();
            getView().enableMenu();
        } else {
            // Covers -1 and any other unrecognised mode.
            getView().refresh();
        }
    }
}
