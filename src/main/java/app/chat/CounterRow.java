package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.r0_2;

import app.util.LayoutParamsFactory;
import app.util.Utils;

/**
 * Horizontal row made of a 16dp spacer, min label, seek bar, max label and another 16dp spacer.
 */
public class CounterRow extends LinearLayout {

    public final TextView minLabel, maxLabel;
    public final r0_2 progressBar;

    public CounterRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        View spacerStart = new View(context);
        addView(spacerStart, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(16), 1));
        minLabel = new TextView(context);
        addView(minLabel, LayoutParamsFactory.createLinearParams(-2, -2));
        minLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        minLabel.setTextColor(Color.WHITE);
        progressBar = new BufferedSeekBar(context);
        // Zero width with weight 1 gives the bar all the space left after the labels and spacers.
        LayoutParams params = new LayoutParams(0, -2);
        params.leftMargin = Utils.dpToPxRounded(8);
        params.rightMargin = Utils.dpToPxRounded(8);
        params.weight = 1;
        addView(progressBar, params);
        // Progress runs from 0 to 10000, so 25% is 2500.
        progressBar.setMax(10000);
        maxLabel = new TextView(context);
        addView(maxLabel, LayoutParamsFactory.createLinearParams(-2, -2));
        maxLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        maxLabel.setTextColor(Color.WHITE);

        View spacerEnd = new View(context);
        addView(spacerEnd, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(16), 1));
    }
}
