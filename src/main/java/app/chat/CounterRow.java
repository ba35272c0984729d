/*
 * Builds a horizontal row for a media position counter: a 16dp spacer, a current-time label, a
 * seek bar that takes all leftover width, a total-time label and a closing 16dp spacer. The three
 * inner views are public final fields so the owner can fill the labels and drive the bar.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.util.LayoutParamsFactory;
import app.util.Utils;

public class CounterRow extends LinearLayout {

    public final TextView currentTime, totalTime;
    public final AppCompatSeekBar seekBar;

    public CounterRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        View spacerStart = new View(context);
        addView(spacerStart, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(16), 1));
        currentTime = new TextView(context);
        addView(currentTime, LayoutParamsFactory.createLinearParams(-2, -2));
        currentTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        currentTime.setTextColor(Color.WHITE);
        seekBar = new BufferedSeekBar(context);
        // A width of 0 with weight 1 makes the seek bar absorb whatever width the two wrap-content
        // labels and the spacers leave over.
        LayoutParams params = new LayoutParams(0, -2);
        params.leftMargin = Utils.dpToPxRounded(8);
        params.rightMargin = Utils.dpToPxRounded(8);
        params.weight = 1;
        addView(seekBar, params);
        // Progress is counted in 10000 steps, so a position must be scaled to 0..10000 before it
        // is passed to setProgress.
        seekBar.setMax(10000);
        totalTime = new TextView(context);
        addView(totalTime, LayoutParamsFactory.createLinearParams(-2, -2));
        totalTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        totalTime.setTextColor(Color.WHITE);

        View spacerEnd = new View(context);
        addView(spacerEnd, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(16), 1));
    }
}
