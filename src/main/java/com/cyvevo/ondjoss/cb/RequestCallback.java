/*
 * Callback whose run takes a long, an int and a String; @Keep preserves the type and method
 * through shrinking.
 */
package com.cyvevo.ondjoss.cb;

import androidx.annotation.Keep;

@Keep
public interface RequestCallback {
    @Keep
    void run(long jid, int bs, String m);
}
