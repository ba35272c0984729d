package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * A wheel of values between a minimum and a maximum, each shown through its formatter.
 */
public class ValuePicker extends NumberPicker {

    public ValuePicker(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
