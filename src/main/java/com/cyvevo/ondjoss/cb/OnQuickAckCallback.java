/*
 * Callback with one no-argument run method; @Keep stops code shrinkers removing or renaming it.
 */
package com.cyvevo.ondjoss.cb;

import androidx.annotation.Keep;

@Keep
public interface OnQuickAckCallback {
    @Keep
    public void run();
}
