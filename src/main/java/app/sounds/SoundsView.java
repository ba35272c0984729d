/*
 * Screen operations the presenter calls: rebind rows by position, show the LED color choice, and
 * launch the ringtone picker.
 */
package app.sounds;

import android.net.Uri;

import app.base.BaseView;

import java.util.function.Consumer;

interface SoundsView extends BaseView {
    void refreshItems(int... positions);

    void showLedColorDialog(String[] colorNames, int selectedIndex, Consumer<Integer> onColorSelected);

    void pickRingtone(Uri currentUri, int requestCode, Uri localUri);
}
