/*
 * Static helpers for a message's context actions: copy its text to the clipboard, pass it to
 * another app through a share chooser, or copy its file into a public folder. Each reports its
 * outcome to the user with a short toast rather than a return value.
 */
package app.share;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

import app.chat.message.MessageItem;

import java.io.File;

import app.util.AppLog;
import app.util.FileUris;
import app.util.MediaFiles;
import app.util.SystemServices;
import app.util.Utils;

public class ShareHelper {
    public static void copyToClipboard(Context context, MessageItem msg){
        // Blank text does nothing: no clip and no toast.
        if(Utils.isBlank(msg.text))
            return;

        ClipData clip = ClipData.newPlainText("story_text", msg.text);
        SystemServices.getClipboardManager().setPrimaryClip(clip);

        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    public static void shareStory(Context context, MessageItem msg){
        Intent shareIntent;
        try {
            // When getType() is 0, msg.message.text is shared as plain text; every other type
            // shares the message's file.
            if (msg.getType() == 0) {
                String text = msg.message.text;

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent = Intent.createChooser(shareIntent, AppShell.getLocalizedString(R.string.action_share));
            } else {
                File file = new File(msg.getFilePath());
                // A missing file ends with a toast and no chooser.
                if(!file.exists()){
                    Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }

                String ext = MediaFiles.getFileExtension(file.getAbsolutePath(), 4);
                // A blank extension skips the lookup, and an extension MimeTypeMap does not know
                // also leaves mime null for the fallback below.
                String mime = Utils.isBlank(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                String caption = null;

                // The voice-note label takes precedence over any media caption.
                if(msg.isVoiceNote())
                    caption = AppShell.getLocalizedString(R.string.voice_note);
                else if(!Utils.isBlank(msg.message.media.caption))
                    caption = msg.message.media.caption;

                // Unknown extension: pick a MIME type from the message type
                if (mime == null){
                    // The fallback keys on msg.type, not getType(); types other than the four
                    // listed are sent as a generic binary stream.
                    if(msg.type == 8){
                        mime = "image/jpeg";
                    } else if(msg.type == 9){
                        mime = "video/mp4";
                    } else if(msg.type == 13){
                        mime = "audio/ogg";
                    } else if(msg.type == 14){
                        mime = "audio/m4a";
                    } else{
                        mime = "application/octet-stream";
                    }
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mime);

                Uri uri;
                // From Android N a URI from FileUris is used, with read permission granted to the
                // receiving app; if building it throws, a file URI is used instead, as on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        uri = FileUris.getFileUri(file);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {
                        uri = Uri.fromFile(file);
                    }
                } else {
                    uri = Uri.fromFile(file);
                }

                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // The caption travels as EXTRA_TEXT alongside the stream; a blank one is left out.
                if (!Utils.isBlank(caption))
                    shareIntent.putExtra(Intent.EXTRA_TEXT, caption);

                shareIntent = Intent.createChooser(shareIntent, AppShell.getLocalizedString(R.string.action_share));
            }
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
        }
    }

    public static void saveToGallery(Context context, MessageItem msg){
        int message;

        if (MediaFiles.isExternalStorageMounted()){
            // Creates the folder if needed; an existing folder is left as is.
            File moveTo = new File(MediaFiles.getRootDir(),"OnDjoss Stories");
            moveTo.mkdirs();

            String name = MediaFiles.buildMessageFileName(msg.message, null);
            File output = new File(moveTo, name);

            // An existing file with the same name is not overwritten, and the saved toast still
            // appears.
            if(!output.exists()){
                try{
                    MediaFiles.copyFileContents(msg.getFilePath(), output.getAbsolutePath());
                    // The media scan makes the new copy visible to gallery apps.
                    MediaFiles.scanMediaFile(Uri.fromFile(output));
                } catch(Exception ex){
                    AppLog.logException(ex);
                    Toast.makeText(context, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            message = R.string.saved_to_gallery;
        } else {
            message = R.string.external_storage_not_available;
        }

        // A single toast reports either saved or storage unavailable.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
