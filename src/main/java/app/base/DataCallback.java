/*
 * Receives a request code, a success flag and a result Bundle.
 */
package app.base;

import android.os.Bundle;

public interface DataCallback {

    void onDataReceived(int requestCode, boolean success, Bundle result);
}
