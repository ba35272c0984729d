package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.text.InputFilter;

/**
 * Styled text field that grows with its lines up to the max lines set on it, and takes at most
 * the number of characters given to setMaxChars.
 */
public class ExpandableEditText extends StyledEditText {

    public ExpandableEditText(Context context) {
        super(context);
    }

    public void setMaxChars(int maxChars) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
    }
}
