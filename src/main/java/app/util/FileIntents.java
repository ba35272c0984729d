/*
 * Launches outside apps to view a downloaded chat attachment or to email the chat contact address.
 * openFile checks that the file exists, builds an ACTION_VIEW intent whose type comes from the
 * message or the file extension, and starts it. sendMail gets an Activity from the view, tries a
 * mail chooser, then a plain mailto view. Each path ends in a toast when no app can handle the
 * request.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cyvevo.ondjoss.R;

import java.io.File;

import app.base.BaseActivity;
import app.base.BaseView;
import app.chat.message.MessageItem;
import app.session.ChatManager;

public final class FileIntents {

    public static void openFile(Context context, MessageItem messageItem, File file) {
        if (!file.exists()) {
            Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        String type = messageItem.getMimeType();

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // Fall back to the MIME type guessed from the file extension
        if (Utils.isBlank(type)) {
            String path = file.getName();
            // The last dot is used, so "report.tar.gz" is looked up as "gz". A name with no dot
            // gets an empty type rather than null.
            int dotPos = path.lastIndexOf(".");
            if (dotPos != -1) {
                // This can still be null when the extension has no known mapping.
                type = mimeTypeMap.getMimeTypeFromExtension(path.substring(dotPos + 1));
            } else {
                type = "";
            }
        }

        String extension = "apk";

        String mime = mimeTypeMap.getMimeTypeFromExtension(extension);

        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            webIntent.setDataAndType(FileUris.getFileUri(file), type);
            webIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            webIntent.setDataAndType(Uri.fromFile(file), type);
        }
        // The context may not be an Activity, and starting an activity from it needs a new task.
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // Any exception here is logged and reported as no matching app, not only
        // ActivityNotFoundException.
        try {
            context.startActivity(webIntent);
        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(context, R.string.no_app_found_for_that, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The BaseView must be a Fragment or a BaseActivity, or the cast fails.
     */
    public static void sendMail(BaseView baseView) {
        // The view is a screen (a fragment) or its activity.
        android.app.Activity baseActivity = baseView instanceof androidx.fragment.app.Fragment
                ? ((androidx.fragment.app.Fragment) baseView).requireActivity() : (BaseActivity) baseView;
        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", ChatManager.getInstance().contactEmail, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            baseActivity.startActivity(Intent.createChooser(intent, baseActivity.getString(R.string.send_mail)));
        } catch (ActivityNotFoundException e) {
            // If the chooser cannot start, a VIEW mailto intent is tried, tagged with this package
            // name.
            final Intent intent2 = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mailto:" + ChatManager.getInstance().contactEmail));
            intent2.putExtra(Browser.EXTRA_APPLICATION_ID,
                    baseActivity.getPackageName());
            try {
                baseActivity.startActivity(intent2);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(baseActivity, R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
