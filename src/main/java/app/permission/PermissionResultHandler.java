/*
 * Turns the outcome of one permission request into callback calls. Before results arrive,
 * putResult records one flag per permission. handleResults then sorts each permission into one of
 * three lists, using its grant result, that stored flag and a second flag array. It runs the
 * matching actions and list consumers and ends with finishedAction. Any callback may be null and
 * is then skipped.
 */
package app.permission;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

class PermissionResultHandler {
    /**
     * Flag recorded by putResult for each permission, read back in handleResults for every
     * permission that was not granted.
     */
    private final Map<String, Boolean> results;
    private final Runnable allGrantedAction;
    private final Runnable grantedAction;
    private final Runnable deniedAction;
    private final Runnable finishedAction;
    private final Consumer<List<String>> onAlreadyGrantedList;
    private final Consumer<List<String>> onGrantedList;
    private final Consumer<List<String>> onDeniedList;

    PermissionResultHandler(Runnable allGrantedAction, Runnable grantedAction, Runnable deniedAction, Runnable finishedAction, Consumer<List<String>> onAlreadyGrantedList, Consumer<List<String>> onGrantedList, Consumer<List<String>> onDeniedList) {
        this.results = new HashMap<>();
        this.allGrantedAction = allGrantedAction;
        this.grantedAction = grantedAction;
        this.deniedAction = deniedAction;
        this.finishedAction = finishedAction;
        this.onAlreadyGrantedList = onAlreadyGrantedList;
        this.onGrantedList = onGrantedList;
        this.onDeniedList = onDeniedList;
    }

    void putResult(String permission, boolean shouldShowRationale) {
        this.results.put(permission, shouldShowRationale);
    }

    /**
     * Precondition: results and previouslyRequested are at least as long as permissions. Each
     * permission not granted must have an entry in the map, because a missing entry unboxes null
     * and throws.
     */
    void handleResults(String[] permissions, int[] results, boolean[] previouslyRequested) {
        List<String> alreadyGranted = new ArrayList<>(permissions.length);
        List<String> granted = new ArrayList<>(permissions.length);
        List<String> denied = new ArrayList<>(permissions.length);

        for (int i = 0; i < permissions.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                alreadyGranted.add(permissions[i]);
                continue;
            }

            boolean shouldShow = this.results.get(permissions[i]);
            // A refused permission goes to denied only when a denied-side callback exists and both
            // flags are false. For example, a refusal with stored flag false and
            // previouslyRequested false goes to denied, while the same refusal with either flag
            // true goes to granted.
            if ((this.onDeniedList != null || this.deniedAction != null) && !previouslyRequested[i] && !shouldShow) {
                denied.add(permissions[i]);
            } else {
                granted.add(permissions[i]);
            }
        }

        // allGrantedAction needs at least one permission and nothing refused. When it does not
        // run, a non-empty already-granted list goes to onAlreadyGrantedList instead.
        if (allGrantedAction != null && alreadyGranted.size() > 0 && granted.size() == 0 && denied.size() == 0) {
            this.allGrantedAction.run();
        } else if (onAlreadyGrantedList != null && alreadyGranted.size() > 0) {
            this.onAlreadyGrantedList.accept(alreadyGranted);
        }
        if (granted.size() > 0) {
            if (this.grantedAction != null) this.grantedAction.run();
            if (this.onGrantedList != null) this.onGrantedList.accept(granted);
        }
        if (denied.size() > 0) {
            if (this.deniedAction != null) this.deniedAction.run();
            if (this.onDeniedList != null) this.onDeniedList.accept(denied);
        }
        // Runs last, even for an empty permissions array.
        if (this.finishedAction != null) this.finishedAction.run();
    }
}
