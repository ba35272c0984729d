/*
 * Seek bar that takes fractional progress and buffered amounts and scales them by the current
 * maximum.
 */
package app.chat;

import android.content.Context;

import androidx.appcompat.widget.AppCompatSeekBar;

public class BufferedSeekBar extends AppCompatSeekBar {
    public BufferedSeekBar(Context context) {
        super(context);
    }

    public void setBufferedProgress(float bufferedProgress) {
        // With a max of 100, 0.456 becomes 45, because the cast truncates.
        setSecondaryProgress((int) (bufferedProgress * getMax()));
    }

    public void setProgress(float progress) {
        // The int cast selects the inherited int setter, not this float overload.
        setProgress((int) (progress * getMax()));
    }
}
