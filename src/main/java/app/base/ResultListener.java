package app.base;

import android.os.Bundle;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface ResultListener {

    /**
     * Call to notify the result of some task.
     *
     * @param success Indication whether task was successful or not
     * @param data    Result received from the task
     */
    void onResult(boolean success, Bundle data);
}
