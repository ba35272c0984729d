/*
 * Holds one static dispatch method that takes a DataCallback and its result values.
 */
package app.base;

import android.os.Bundle;

public final class ResultDispatcher {

    public static void dispatch(DataCallback callback, int requestCode, boolean success, Bundle result) {
    }
}
