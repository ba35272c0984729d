/*
 * Turns a file into a content Uri through FileProvider with the app's provider authority, logging
 * before and after.
 */
package app.util;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.cyvevo.ondjoss.AppShell;

import java.io.File;

public final class FileUris {

    public static Uri getFileUri(File file) {
        AppLog.logMessage("Getting uri for file " + file.getAbsolutePath());
        try {
            final Uri uri = FileProvider.getUriForFile(AppShell.appContext,
                    "com.cyvevo.ondjoss.file.provider", file);
            AppLog.logMessage("generated uri for " + file + " : " + uri);
            return uri;
        } catch (IllegalArgumentException e) {
            // FileProvider throws this when the file lies outside its configured paths; callers
            // then get null.
            AppLog.logException(e);
            return null;
        }
    }

}
