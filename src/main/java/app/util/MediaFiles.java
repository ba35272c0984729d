/*
 * Works out where media live on the device, and writes, copies, names and shrinks those files. The
 * directory getters try storage roots in a fixed order (external media or files dir, then internal
 * files dir, then cache) and create subfolders, some marked with an empty .nomedia file so the
 * gallery skips them. getStorageDirFor, getFileFor and getMessageFile join such a folder with a
 * name from buildFileName or buildMessageFileName. Uri helpers turn content, document and file
 * Uris into paths, MIME types or display names, and check GIF and WebP headers. Bitmap helpers
 * scale photos and build small thumbnails, correct EXIF rotation and write JPEGs; two static
 * caches and a name counter are shared across calls.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.BoundedCache;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.data.DataManager;

import net.tl.FileInfo;
import net.tl.FileLocation;
import net.tl.MessageMedia;
import net.tl.TlObject;

import app.chat.message.MessageItem;
import app.permission.RuntimePermissions;
import app.session.ChatManager;
import app.storage2.DataEntry;
import app.storage2.StorageEntry;
import protocol.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class MediaFiles {

    /**
     * Maps each MIME type string, exactly as passed, to the drawable and resolved color that
     * getDocumentIcon picked for it; entries are added on first lookup and never removed.
     */
    private static final HashMap<String, NullSafePair<Integer, Integer>> iconCache = new HashMap<>();

    /**
     * Backs getCachedSize, pairing byte counts with their formatSize text; built with a bound of
     * 20 entries.
     */
    private static final BoundedCache<Long, String> sizeCache = new BoundedCache<>(20);

    /**
     * Appended to every timestamped name from createMediaFile and bumped after each use, so two
     * names made in the same second with the same date still differ; the increment runs inside
     * that synchronized method.
     */
    private static volatile int fileCounter = 0;
    /**
     * Lowercase MIME types for the office, PDF and text extensions listed below plus the APK type;
     * an extension MimeTypeMap cannot map adds nothing.
     */
    public static final Set<String> documentMimeTypes;
    /**
     * Pattern yyyyMMdd_HHmmss with Locale.US keeps the digits ASCII whatever the device locale,
     * since the text ends up in file names.
     */
    public static final SimpleDateFormat timestampFormat;

    static {
        timestampFormat =  new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // The set is filled by an instance initializer of an anonymous HashSet subclass, so the
        // MimeTypeMap lookups run once, when the class is loaded.
        documentMimeTypes = new HashSet<String>() {{
            String[] extensions = {"doc", "docx", "odt", "pdf", "xls", "xlsx", "ods", "ppt", "pptx", "txt"};
            for (String ext : extensions) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mime != null) {
                    add(mime.toLowerCase());
                }
            }
            add("application/vnd.android.package-archive");
        }};
    }

    /**
     * The base is the external app files dir when storage is mounted and that dir is available,
     * otherwise the internal files dir. Stories go in a .stories folder beneath it, and a caller's
     * own posts one level deeper in sent; either way the returned folder is created and given a
     * .nomedia file.
     */
    public static File getStoriesDir(boolean ownPost){
        File _file = null;

        boolean isMount = isExternalStorageMounted();
        if (isMount)
            _file = AppShell.context.getExternalFilesDir(null);

        // getExternalFilesDir may return null, so the internal files dir is the fallback.
        if (_file == null) {
            _file = AppShell.context.getFilesDir();
        }

        File file = new File(_file, ".stories");

        if(ownPost){
            File root = new File(file, "sent");
            root.mkdirs();
            ensureNoMediaFile(root);
            return root;
        }else{
            file.mkdirs();
            ensureNoMediaFile(file);
            return file;
        }

    }

    // Media types: 8 image, 9 video, 13 voice note, 14 audio, anything else a document
    public static File getMediaDir(int type, boolean isOut)
    {
        // Folders hang off getRootDir, so they move with whatever root that method settles on;
        // type 11 and any other unlisted value land in the documents folder.
        File file;
        switch (type)
        {
            case 9:
                file = new File(getRootDir(), "OnDjoss Videos");
                break;

            case 8:
                file = new File(getRootDir(), "OnDjoss Images");
                break;

            case 14:
                file = new File(getRootDir(), "OnDjoss Audios");
                break;

            case 13:
                file = new File(getRootDir(), "OnDjoss Voices");
                break;

            default:
                file = new File(getRootDir(), "OnDjoss Documents");
                break;
        }

        // Outgoing media of every type go to a sent subfolder that ensureNoMediaFile both creates
        // and marks with .nomedia. Incoming folders are only created here; voice notes (13) get
        // .nomedia, while for images and videos updateNoMediaFiles adds or removes it.
        if(isOut){
            File root = new File(file, "sent");
            ensureNoMediaFile(root);
            return root;
        }else{
            file.mkdirs();
            if (type == 13)
                ensureNoMediaFile(file);
            return file;
        }
    }

    /**
     * Returns METADATA_KEY_DURATION parsed as an int, which the platform reports in milliseconds;
     * 0 comes back when the source cannot be opened or the key is missing, because parseInt(null)
     * throws and the catch below logs it.
     */
    public static int getVideoDuration(String path){

        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(time);

        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // release is declared to throw on newer API levels; any failure here is ignored so the
            // duration already read is still returned.
            try {
                retriever.release();
            } catch (Throwable ignore) {
            }
        }

        return duration;
    }

    /**
     * Media carrying a file attachment go to private app storage, trying the external files dir,
     * then the internal files dir, then the cache dir, and keeping the first that is writable.
     * Everything else is given a media type by its class and handed to getMediaDir: DataEntry 14,
     * any other StorageEntry 13, FileLocation 8, FileInfo 9, anything else 11.
     */
    public static File getStorageDirFor(TlObject object, boolean isSent){

        if ((object instanceof MessageMedia) && MessageItem.containsFileAttachment((MessageMedia)object) ) {

            File root = null;
            root = AppShell.context.getExternalFilesDir(null);
            try {
                root.mkdirs();
            }catch (Throwable t){}

            if (root == null || !root.canWrite())
                root = AppShell.context.getFilesDir();
            try {
                root.mkdirs();
            }catch (Throwable t){}
            if (root == null || !root.canWrite())
                root =  MediaFiles.getCacheDirectory();

            return root;
        }

        int type;

        if (object instanceof StorageEntry) {
            if (object instanceof DataEntry)
                type = 14;
            else
                type = 13;
        }else {
            if (object instanceof FileLocation) {
                type = 8;
            }else if (object instanceof FileInfo) {
                type = 9;
            }else {
                type = 11;
            }
        }


        return MediaFiles.getMediaDir(type, isSent);
    }

    /**
     * Content Uris ask the ContentResolver; anything else is treated as a file path, wrapped with
     * Uri.fromFile so it is percent-encoded, and its lowercased extension is looked up in
     * MimeTypeMap. A null uri, an unknown extension or any Throwable gives null.
     */
    public static String getMimeType(Uri uri)
    {
        try
        {
            if (uri == null)
                return null;

            String mimeType;
            if (uri.getScheme()!=null&&uri.getScheme().equals("content"))
            {
                ContentResolver cr = AppShell.getResolver();
                mimeType = cr.getType(uri);
            }
            else
            {
                Uri temp = Uri.fromFile(new File(uri.toString()));
                String path = temp.toString();
                AppLog.logTrace(path);
                String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                if (extension.isEmpty())
                    extension = MimeTypeMap.getFileExtensionFromUrl(path.replaceAll("[^\\w.]+", ""));

                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

                if (mimeType == null) {
                    String[] split = TextUtils.split(uri.toString(), ".");
                    String ext;
                    if (split.length > 0) {
                        ext = split[split.length - 1];
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    }
                }
            }
            return mimeType;
        }
        catch(Throwable tr)
        {
            AppLog.logException(tr);
            return null;
        }
    }


    /**
     * Turns a Uri into a filesystem path through the document provider rules, the MediaStore _data
     * column, or a file Uri's own path; any other case, and any exception, returns null.
     */
    @SuppressLint("NewApi")
    public static String getPathFromUri(Uri uri)
    {
        try
        {
            // DocumentProvider
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(AppShell.context, uri))
            {
                // ExternalStorageProvider
                if (isExternalStorageDocument(uri))
                {
                    // Document ids here look like volume:relative/path. Only the primary volume is
                    // mapped, so primary:DCIM/a.jpg becomes the external storage dir plus
                    // /DCIM/a.jpg, and other volumes fall through to the final null.
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    if ("primary".equalsIgnoreCase(type))
                    {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }
                // MediaProvider
                else if (isMediaDocument(uri))
                {
                    // A media document id such as image:42 picks the collection from its prefix,
                    // and its number becomes the _id selection argument, so the _data column of
                    // row 42 in the images table is returned.
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    Uri contentUri = null;
                    switch (type)
                    {
                        case "image":
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;

                        case "video":
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;

                        case "audio":
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                    }

                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};

                    return getDataColumn(AppShell.context,contentUri,selection,selectionArgs);

                }
                else if (isDownloadsDocument(uri))
                {
                    String id = DocumentsContract.getDocumentId(uri);
                    // The download id must parse as a long; a non-numeric id throws, is logged
                    // below and yields null.
                    Uri strUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return getDataColumn(AppShell.context, strUri, null, null);
                }

            }
            // MediaStore (and general)
            else if ("content".equalsIgnoreCase(uri.getScheme()))
            {
                return getDataColumn(AppShell.context, uri, null, null);

            }
            // File
            else if ("file".equalsIgnoreCase(uri.getScheme()))
            {
                return uri.getPath();
            }
        }
        catch(Exception tr){AppLog.logException(tr);}

        return null;
    }

    /**
     * With useInternalPath the root is the first writable of the external files dir, the internal
     * files dir and the cache dir; otherwise getStorageDirFor chooses it. The name comes from
     * buildFileName with no extension given, so it is derived from the object itself. The file
     * itself is not created.
     */
    public static File getFileFor(TlObject object, boolean useInternalPath, boolean isSent)
    {
        File root = null;
        if (useInternalPath)
        {
            root = AppShell.context.getExternalFilesDir(null);
            try {
                root.mkdirs();
            }catch (Throwable t){}
            if (root == null || !root.canWrite())
                root = AppShell.context.getFilesDir();
            try {
                root.mkdirs();
            }catch (Throwable t){}
            if (root == null || !root.canWrite())
                root =  MediaFiles.getCacheDirectory();

        }
        else
            root = MediaFiles.getStorageDirFor(object, isSent);


        String fileName = buildFileName(object,null);
        root = new File(root, fileName);

        return  root;
    }


    /**
     * Sends the file to private storage when the media is a MessageMedia with a file attachment,
     * and counts the message as sent when flag bit 8 is set and bit 1 is clear.
     */
    public static File getFileForMessage(Message message){
        boolean useInternalPath = message.media instanceof MessageMedia && MessageItem.containsFileAttachment((MessageMedia) message.media);
        return getMessageFile(message,useInternalPath,(message.flags & 8) != 0 && (message.flags & 1) == 0);
    }

    public static File getMessageFile(Message message, boolean useInternalPath, boolean isSent)
    {
        // Instead of null, a File with an empty path comes back when the message or its media is
        // null, or when a message with a positive id has media whose url and mimeType are both
        // blank.
        if(message == null || message.media == null || (message.id > 0 && Utils.isBlank(message.media.url) && Utils.isBlank(message.media.mimeType)))
            return new File("");

        File root = null;
        if (useInternalPath)
        {
            root = AppShell.context.getExternalFilesDir(null);
            try {
                root.mkdirs();
            }catch (Throwable t){}
            if (root == null || !root.canWrite())
                root = AppShell.context.getFilesDir();
            try {
                root.mkdirs();
            }catch (Throwable t){}
            if (root == null || !root.canWrite())
                root =  MediaFiles.getCacheDirectory();

        }
        else
            root = MediaFiles.getStorageDirFor(message.media, isSent);

        // Names differ by origin: a message with a positive id reuses buildFileName on its media,
        // others get a type prefix and the message time from buildMessageFileName.
        String fileName = buildMessageFileName(message, null);
        root = new File(root, fileName);

        return  root;
    }


    /**
     * Integer division truncates at each step, so 1536 gives "1 KB" and 5,000,000 gives 4882 KB
     * and then "4 MB".
     */
    public static String formatBytes(long bytes)
    {
        if (bytes < 1024)
            return bytes + " B";
        else if (bytes < 1048576)
            return (bytes / 1024) + " KB";
        else if (bytes <= Math.pow(1024, 3))
            return (bytes / 1024 / 1024) + " MB";
        else
            return (bytes / 1024 / 1024 / 1024) + " GB";
    }


    /**
     * Picks the base for the typed media folders. Before Android 11 and with both storage
     * permissions it is a folder in public external storage; otherwise it is the first non-null of
     * getExternalMediaDirs. Failing that, or if the chosen dir cannot be written after mkdirs, it
     * is the external files dir. The internal files dir is used when storage is not mounted or
     * every external choice is null.
     */
    public static File getRootDir()
    {
        File root = null;
        boolean isMount = isExternalStorageMounted();
        if (isMount)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && RuntimePermissions.hasPermissions(AppShell.context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                root = new File(Environment.getExternalStorageDirectory(), "OnDjoss");
            }
            else
            {
                File[] mediaDirs = null;

                if(Build.VERSION.SDK_INT >= 21) {
                    mediaDirs = AppShell.context.getExternalMediaDirs();
                }

                if (mediaDirs != null)
                {
                    // Use the first available media directory
                    for (File _file : mediaDirs) {
                        if (_file == null) continue;
                        root = _file;
                        break;
                    }
                }
            }

            if (root == null) {
                root = AppShell.context.getExternalFilesDir(null);
            }

            if (root != null) {
                try {
                    root.mkdirs();
                } catch (Throwable t) {
                }
                if (!root.canWrite())
                    root = AppShell.context.getExternalFilesDir(null);
            }

        }
        if (root == null)
        {
            root = AppShell.context.getFilesDir();
        }
        // The final root is created on each call, so callers can build subfolders under it
        // directly.
        try {root.mkdirs();}catch (Throwable t){}
        return root;
    }


    /**
     * Kept in internal storage and created on each call.
     */
    public static File getWallpaperDir(){
        File file = new File(AppShell.context.getFilesDir(), "wallpaper");
        file.mkdirs();
        return file;
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media report false; every call logs the result.
     */
    public static boolean isExternalStorageMounted() {
        boolean state = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        AppLog.logMessage("ISSA " + state);
        return state;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Prefix-matches the path against getRootDir, the cache dir and the external files dir;
     * calling getRootDir and getCacheDirectory also creates those folders. A null path gives
     * false.
     */
    public static boolean isInAppStorage(String path) {
        if (path == null)
            return false;

        File externalFilesDir = AppShell.context.getExternalFilesDir(null);
        boolean inAppStorage = path.startsWith(getRootDir().getAbsolutePath()) || path.startsWith(getCacheDirectory().getAbsolutePath())
                || (externalFilesDir != null && path.startsWith(externalFilesDir.getAbsolutePath()));
        AppLog.logMessage("Checking path in od root " + path + " >> " + inAppStorage);
        return inAppStorage;
    }

    /**
     * Returns true only when the single read yields all three signature bytes. A short read, a Uri
     * that cannot be opened or any exception gives false, and the stream is closed in every case.
     */
    public static boolean isGif(Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = AppShell.context.getContentResolver().openInputStream(uri);
            // Check for the gif bytes 0x47,0x49, and 0x46 ("GIF")
            byte[] gifsig = new byte[3];
            int read = inputStream.read(gifsig, 0, 3);
            if (read == 3 && new String(gifsig).equalsIgnoreCase("gif")) {
                return true;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return false;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isWebp(Uri uri) {
        InputStream inputStream = null;
        try {
            // A WebP file starts with "RIFF", the size, then "WEBP"
            inputStream = AppShell.context.getContentResolver().openInputStream(uri);
            // The four size bytes between the two tags are not examined, and if the single read
            // returns fewer than 12 bytes the answer is false.
            byte[] gifsig = new byte[12];
            int read = inputStream.read(gifsig, 0, 12);
            if (read == 12) {
                String string = new String(gifsig);
                string = string.toLowerCase();
                if(!string.startsWith("riff")){
                    return false;
                }
                if(!string.endsWith("webp")){
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return false;
    }


    /**
     * Runs writeThumbnails on a one-item list, so the message gains localThumbPath and flag 0x400
     * under the same conditions.
     */
    public static void generateThumbnail(Message message){
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);
        writeThumbnails(messages);
    }

    // Writes the thumbnail bytes of each message into the thumbs folder
    public static void writeThumbnails(ArrayList<Message> pics) {
        // A null or empty list returns before any folder is created.
        if (pics==null || pics.size() == 0)
            return;

        // All thumbnails share one .thumbs folder under getRootDir, which ensureNoMediaFile
        // creates and marks with .nomedia.
        File thumbsDir = new File(getRootDir(), ".thumbs");
        ensureNoMediaFile(thumbsDir);

        for (Message message : pics) {
            if (message.media == null || message.media.thumbnail == null)
                continue;

            // A message is skipped only when bit 0x400 is set and its recorded file still exists;
            // if that file is gone, the message is processed again.
            if(((message.flags & 0x400)!=0) && message.localThumbPath!=null && new File(message.localThumbPath).exists())
                continue;//Skip already thumbnailed files

            // An existing file under the same thumbCacheKey is reused without rewriting, so
            // messages with equal keys share one thumbnail.
            File file = new File(thumbsDir, message.thumbCacheKey());

            if (!file.exists()) {
                try {
                    // Mode rws writes content and metadata through to storage on each update. On
                    // an IOException the message keeps its old path and flags.
                    RandomAccessFile random = new RandomAccessFile(file, "rws");
                    random.write(message.media.thumbnail);
                    //write it
                    random.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }

            }

            //Set the path as thumbnail path
            message.localThumbPath = file.getAbsolutePath();
            message.flags |= 0x400;

        }

    }


    /**
     * The scale factor fits the photo inside maxWidth by maxHeight: 4000x3000 with limits
     * 1280x1280 and no minimums gives max(3.125, 2.34) = 3.125, so 1280x960. On any Throwable,
     * including OutOfMemoryError, it logs, asks for garbage collection and retries once. Null
     * means the bitmap was missing or empty, or could not be written.
     */
    public static String saveScaledBitmap(Bitmap source, int maxWidth, int maxHeight, int quality, boolean precache, int min_width, int min_height) {
        if (source == null) {
            return null;
        }
        float photoW = source.getWidth();
        float photoH = source.getHeight();
        if (photoW == 0 || photoH == 0) {
            return null;
        }
        float scaleFactor = Math.max(photoW / maxWidth, photoH / maxHeight);
        boolean scaled = false;

        // Runs only when both minimums are non-zero. A photo under a minimum is scaled by its
        // short axis, which may enlarge it: 300x2000 with minimums 400x400 gives 300/400 = 0.75,
        // so 400x2666. When both sides are short, or one equals its minimum, the larger ratio is
        // used, and scaled forces the resize even for a factor below 1.
        if(min_width != 0 && min_height != 0 && (photoW < min_width || photoH < min_height)) {
            scaled = true;

            if(photoW < min_width && photoH > min_height){
                scaleFactor = photoW / min_width;
            }else if(photoW > min_width && photoH < min_height){
                scaleFactor = photoH / min_height;
            }else {
                scaleFactor = Math.max(photoW / min_width, photoH / min_height);
            }
        }

        int w = (int)(photoW / scaleFactor);
        int h = (int)(photoH / scaleFactor);
        // Extreme shapes can round one side to zero; 10000x2 with limits 100x100 and no minimums
        // gives 100x0, which returns null.
        if (h == 0 || w == 0) {
            return null;
        }

        try {
            return writeBitmapToFile(source, w, h, photoW, photoH, scaleFactor, quality, precache, scaled);
        }catch (Throwable e) {
            AppLog.logException(e);
            System.gc();
            try {
                return writeBitmapToFile(source, w, h, photoW, photoH, scaleFactor, quality, precache, scaled);
            }catch (Throwable x) {
                AppLog.logException(x);
            }
        }

        return null;
    }

    /**
     * The source is resized only when it is larger than the target or a resize was forced;
     * otherwise it is written as it is. The JPEG goes to a new temp file in the cache dir named
     * from System.nanoTime. Only the scaled copy is recycled, so the caller still owns source.
     */
    private static String writeBitmapToFile(Bitmap source, int width, int height, float bitmapW, float bitmapH, float scaleFactor, int quality, boolean cache, boolean scale) throws IOException {
        Bitmap scaledBitmap;

        if (scaleFactor > 1.0f || scale) {
            scaledBitmap = Bitmap.createScaledBitmap(source, width, height, true);
        }else {
            scaledBitmap = source;
        }
        File file  = MediaFiles.createTempMediaFile("" + System.nanoTime(), ".jpg");
        FileOutputStream stream = new FileOutputStream(file);
        try {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            if (cache) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
                bytes.close();
            }
        } finally {
            stream.close();
        }
        if (scaledBitmap != source) {
            scaledBitmap.recycle();
        }
        return file.getAbsolutePath();
    }

    /**
     * Decodes only the bounds and reports true when either side is more than ten times the other;
     * 5000x400 gives 12.5. A failed decode sets both sizes to -1, a ratio of 1, so false. With no
     * path and no uri the sizes stay 0, and 0/0 is NaN, which fails both tests.
     */
    public static boolean isExtremeAspectRatio(String mediaPath, Uri uri){

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        float ratio;

        if(mediaPath == null && uri != null && uri.getScheme() != null){
            if(uri.getScheme().contains("file")){
                mediaPath = uri.getPath();
            }else{
                try {
                    mediaPath = getPathFromUri(uri);
                }catch(Throwable tr){
                    AppLog.logException(tr);
                }
            }
        }

        if (mediaPath != null)
            BitmapFactory.decodeFile(mediaPath, options);
        else if(uri != null){
            try {

                InputStream srcInputStream = AppShell.context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(srcInputStream, null, options);
                srcInputStream.close();

            }catch (Throwable t){
                AppLog.logException(t);
                return false;
            }
        }

        ratio = (float)options.outWidth / (float)options.outHeight;

        if(ratio > 10) {
            return true;
        }else{
            ratio = (float)options.outHeight / (float)options.outWidth;
            return ratio > 10;
        }
    }

    /**
     * A null uri is ignored; the scan is requested through the platform's media scanner broadcast,
     * and failures are only logged.
     */
    public static void scanMediaFile(Uri uri) {
        if(uri == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            AppShell.context.sendBroadcast(intent);
        }catch (Exception e){
            AppLog.logException(e);
        }

    }

    /**
     * Takes the smaller of the rounded height and width ratios, then raises it until the sampled
     * pixel count is at most twice the target area. For 4000x3000 into 1080x810 both ratios round
     * from 3.70 to 4, and 12,000,000 / 16 = 750,000 is under 1,749,600, so the result is 4.
     */
    private static int calculateSampleSize(BitmapFactory.Options bmOptions, int targetWidth, int targetHeight){

        // Raw height and width of image

        final int height = bmOptions.outHeight;
        final int width = bmOptions.outWidth;
        int inSampleSize = 1;

        if (height > targetHeight || width > targetWidth)
        {
            inSampleSize = Math.min(Math.round((float)height / (float)targetHeight), Math.round((float)width / (float)targetWidth));
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into the memory allocated.
        final float totalPixels = width * height;
        final float totalTargetPixels = targetWidth * targetHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalTargetPixels) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Applies the save-to-gallery preference to the incoming image and video folders. When it is
     * on, their .nomedia files are deleted so the gallery may index them; when it is off, empty
     * ones are created. getMediaDir creates both folders first, and the voice, audio and document
     * folders are left alone.
     */
    public static void updateNoMediaFiles(){
        boolean saveToGallery = DataManager.getInstance().shouldSaveToGallery();
        try {
            File videosDir = getMediaDir(9, false);
            File picsDir = getMediaDir(8, false);

            if(saveToGallery) {

                if(videosDir.isDirectory())
                    new File(videosDir, ".nomedia").delete();

                if(picsDir.isDirectory())
                    new File(picsDir, ".nomedia").delete();

            }else{
                try {

                    if(videosDir.isDirectory())
                        new File(videosDir, ".nomedia").createNewFile();

                    if(picsDir.isDirectory())
                        new File(picsDir, ".nomedia").createNewFile();

                }catch (IOException e){
                    AppLog.logException(e);
                }

            }
        }catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Downscales an image from a path or Uri into a JPEG at outPath and returns outPath, or null
     * when the image cannot be read, decoded or written. The steps are: bounds chosen from a
     * preference or the device class, a sample size from calculateSampleSize, a canvas scale to
     * the exact target, then an EXIF rotation when a path can be found.
     */
    public static String compressImage(String mediaPath, Uri mediaUri, String outPath) {

        // A file Uri gives its path directly; other Uris go through getPathFromUri, and if that
        // finds nothing the image is read through the ContentResolver instead.
        if(mediaPath == null && mediaUri != null && mediaUri.getScheme() != null){
            if(mediaUri.getScheme().contains("file")){
                mediaPath = mediaUri.getPath();
            }else{
                try{
                    mediaPath = getPathFromUri(mediaUri);
                }catch(Throwable e){
                    AppLog.logException(e);
                }
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap scaledBitmap = null;

        InputStream srcInputStream = null;

        if (mediaPath != null)
            BitmapFactory.decodeFile(mediaPath, options);
        else {
            try {

                // The bounds pass consumes the stream, so it is closed and reopened; the second
                // stream is the one decoded below and closed in the finally there.
                srcInputStream = AppShell.context.getContentResolver().openInputStream(mediaUri);
                BitmapFactory.decodeStream(srcInputStream, null, options);
                srcInputStream.close();

                srcInputStream = AppShell.context.getContentResolver().openInputStream(mediaUri);

            }catch (Throwable t){t.printStackTrace();
                return null;
            }
        }

        float photoW = options.outWidth;
        float photoH = options.outHeight;

        // A zero size means the bounds decode failed; the reopened stream is closed before
        // returning null.
        if (photoW == 0 || photoH == 0) {
            if (mediaPath == null) {
                try {
                    srcInputStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        // Preference values 1, 2 and 3 fix bounds and JPEG quality at 480x640/70, 612x816/80 and
        // 1080x1280/90. Any other value uses the device class: low end 480x640/70, high end
        // 1080x1280/90, others 612x816/80.
        int quality = ChatManager.getInstance().getPreferences().getInt("sent_pic_qlt",0);
        float maxWidth = 612.0f;
        float maxHeight = 816.0f;
        int jpegQuality = 90;
        if(quality == 1){
            maxWidth = 480.0f;
            maxHeight = 640.0f;
            jpegQuality = 70;
        }else if(quality == 2){
            maxWidth = 612.0f;
            maxHeight = 816.0f;
            jpegQuality = 80;
        }else if(quality == 3){
            maxWidth = 1080.0f;
            maxHeight = 1280.0f;
            jpegQuality = 90;
        }else{
            if(AppShell.isLowEndDevice()){
                jpegQuality = 70;
            }else if(!AppShell.isHighEndDevice()){
                jpegQuality = 80;
            }
            if(AppShell.isLowEndDevice()){
                maxHeight = 640.0f;
            }else if(AppShell.isHighEndDevice()){
                maxHeight = 1280.0f;
            }

            if(AppShell.isLowEndDevice()){
                maxWidth = 480.0f;
            }else if(AppShell.isHighEndDevice()){
                maxWidth = 1080.0f;
            }
        }

        // The photo is shrunk to fit the bounds, keeping its aspect ratio, and never enlarged.
        // 4000x3000 (ratio 1.33) against 612x816 (ratio 0.75) is wider, so its width becomes 612
        // and its height (int)(612/4000*3000) = 459; 1000x4000 is taller and becomes 204x816.
        float scaleFactor = photoW / photoH;
        float maxScaleFactor =  maxWidth/ maxHeight;

        if (photoH > maxHeight || photoW > maxWidth) {
            if(scaleFactor < maxScaleFactor) {
                photoW = (int) (maxHeight / photoH * photoW);
                photoH = maxHeight;
            } else if(scaleFactor > maxScaleFactor) {
                photoH = (int) (maxWidth / photoW * photoH);
                photoW = maxWidth;
            } else {
                photoH = maxHeight;
                photoW = maxWidth;
            }
        }

        // The sample size only cuts decoding memory; the exact target size is reached by the
        // canvas below.
        options.inSampleSize = calculateSampleSize(options, (int)photoW, (int)photoH);

        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        Bitmap bitmap;
        if (mediaPath == null)
        {
            try
            {
                bitmap = BitmapFactory.decodeStream(srcInputStream, null, options);
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                try{srcInputStream.close();}catch (Throwable e){AppLog.logException(e);}
            }
        }
        else
        {
            try
            {
                bitmap = BitmapFactory.decodeFile(mediaPath, options);
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                return null;
            }
        }

        if (bitmap == null)
            return null;

        try {
            scaledBitmap = Bitmap.createBitmap((int) photoW, (int) photoH, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        // After the full decode, options.outWidth and outHeight hold the sampled size, so these
        // ratios map the decoded bitmap onto the target. For a 1000x750 decode and a 612x459
        // target, the bitmap is drawn at (-194, -145.5) around the centre (306, 229.5), and
        // scaling by 0.612 about that centre makes it cover 0..612 by 0..459.
        float ratioX = photoW / (float) options.outWidth;
        float ratioY = photoH / (float) options.outHeight;
        float middleX = photoW / 2.0f;
        float middleY = photoH / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2.0f, middleY - bitmap.getHeight() / 2.0f, new Paint(Paint.FILTER_BITMAP_FLAG));

        // EXIF is read from a file path, so for a Uri the path is resolved again; if none is found
        // the image is saved without rotation.
        if (mediaPath == null) {
            mediaPath = getPathFromUri(mediaUri);
        }

        if (mediaPath != null) {
            try {
                ExifInterface exif = new ExifInterface(mediaPath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                Log.d("EXIF", "Exif: " + orientation);
                Matrix matrix = new Matrix();
                // EXIF values 6, 3 and 8 rotate by 90, 180 and 270 degrees. Any other non-zero
                // value still makes a copy through createBitmap with an unrotated matrix, and an
                // IOException leaves the bitmap unrotated.
                if (orientation == 6) {
                    matrix.postRotate(90);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                    Log.d("EXIF", "Exif: " + orientation);
                }
                if (orientation != 0) {
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // save image
        if(scaledBitmap == null)
            return null;

        FileOutputStream out = null;

        try {
            // FileOutputStream replaces any existing file at outPath, and the scaled bitmap is
            // recycled once written.
            out = new FileOutputStream(outPath);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
            scaledBitmap.recycle();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignore) {ignore.printStackTrace();}
            }
        }

        return outPath;
    }


    /**
     * Creates dst when missing, then copies src's full size through a channel transfer; any
     * failure is logged and rethrown as an IOException with the cause attached.
     */
    public static void copyFile(File src, File dst) throws IOException {

        if(!dst.exists()){
            dst.createNewFile();
        }

        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            outStream.getChannel().transferFrom(inStream.getChannel(), 0, inStream.getChannel().size());
        } catch (Exception e) {
            AppLog.logException(e);
            throw new IOException(e);
        }
    }

    /**
     * Copies in 4 KB chunks until a read returns 0 or -1, yielding the thread between chunks. The
     * output stream is closed here, but the input is left for the caller to close.
     */
    public static void copyStream(InputStream srcInputStream, OutputStream outputStream) throws IOException {
        byte[] arr = new byte[4096];
        int read;
        while ((read = srcInputStream.read(arr)) > 0) {
            Thread.yield();
            outputStream.write(arr, 0, read);
        }
        outputStream.close();
    }

    /**
     * A buffered 8 KB copy that overwrites dst and closes both streams once the copy is complete.
     */
    public static void copyFileContents(String src, String dst) throws IOException{

        BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(src));
        BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(dst));
        byte[] buffer = new byte[8 * 1024];
        for (int count; (count = inStream.read(buffer)) != -1;) {
            outStream.write(buffer, 0, count);
        }
        outStream.flush();
        inStream.close();
        outStream.close();
    }

    /**
     * Copies a Uri's content into the .doc folder under getRootDir and returns the new absolute
     * path, or null on any exception.
     */
    public static String saveDocumentFromUri(Uri uri, String extension){

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The provider's display name is cut to its last path segment. A blank name, "." or
            // ".." is replaced by a generated UUID plus the given extension, such as "<uuid>.pdf".
            String fileName = getDisplayName(uri);
            if (fileName != null)
                fileName = new File(fileName).getName();
            if (Utils.isBlank(fileName) || ".".equals(fileName) || "..".equals(fileName))
                fileName = String.format("%s.%s", DataManager.getInstance().generateUUID(), extension);

            File dir = new File(MediaFiles.getRootDir(), ".doc");
            dir.mkdirs();
            File file = new File(dir, fileName);
            // The canonical parent of the target must be the .doc folder itself. A name that
            // resolves anywhere else is refused with an IOException, which is logged below, and
            // null is returned. A file already there with the same name is overwritten.
            if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                throw new IOException("Invalid document name: " + fileName);

            inputStream = AppShell.context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(file);

            // The copy runs in 20 KB chunks. The path is returned from inside the try, and the
            // finally closes both streams before the caller receives it.
            byte[] buf = new byte[20 * 1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            return file.getAbsolutePath();
        }catch (Exception e){
            AppLog.logException(e);
        }finally {
            if(inputStream != null){
                try{inputStream.close();}catch (IOException e){AppLog.logException(e);}
            }
            if(outputStream != null){
                try{outputStream.close();}catch (IOException e){AppLog.logException(e);}
            }
        }
        return null;
    }

    /**
     * An existing file is left untouched; otherwise opening and closing a FileWriter creates a
     * zero-length file. Failures are logged.
     */
    public static void createEmptyFile(File file){
        try {
            if(file.exists()){
                return;
            }
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.flush();
            fileWriter.close();
        } catch (Throwable t) {
            AppLog.logException(t);
        }
    }

    /**
     * Creates the folder and leaves an empty .nomedia file in it. A regular .nomedia file is kept;
     * a directory of that name is deleted first, which succeeds only if it is empty, and if it
     * remains, createEmptyFile sees that it exists and does nothing.
     */
    private static void ensureNoMediaFile(File folder){

        try {
            File nomedia = new File(folder, ".nomedia");
            folder.mkdirs();
            if(nomedia.exists() && !nomedia.isDirectory()) {
                return;
            }else if(nomedia.isDirectory()){
                nomedia.delete();
            }
            try {
                createEmptyFile(nomedia);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * File.createTempFile puts a random part between name and extension, so the file is new even
     * when name repeats; it requires a name of at least three characters.
     */
    public static File createTempMediaFile(String name, String mediaExt) throws IOException {
        return File.createTempFile(name, mediaExt, getCacheDirectory());
    }

    /**
     * Same as formatSize(size, false), which always keeps one decimal from 1 KB up.
     */
    public static String formatSize(long size) {
        return formatSize(size,false);
    }

    /**
     * Below 1 KB it shows whole bytes; otherwise KB, MB or GB with one decimal, rounded by the
     * format, so 1100 bytes (1.07) shows "1.1 KB". With forceTruncate a whole value drops the
     * decimal, so 2048 gives "2 KB" instead of "2.0 KB". 2090 bytes (2.04) still shows "2.0 KB"
     * because its fraction is not exactly zero.
     */
    public static String formatSize(long size, boolean forceTruncate)
    {
        if (size < 1024)
            return String.format(Locale.US,"%d B", size);

        else if (size < 1024 * 1024) {
            float fBytes = size / 1024f; // Kilobytes
            if(forceTruncate && ((fBytes - (int)fBytes) * 10 == 0)){
                return String.format(Locale.US,"%d KB", (int)fBytes);
            }
            return String.format(Locale.US,"%.1f KB", fBytes);
        }else {

            float fBytes = size / 1024f / 1024f; // Megabytes

            // The GB threshold 1024*1024*1024 is 1,073,741,824, which still fits in an int.
            if (size < 1024 * 1024 * 1024) {
                if(forceTruncate && ((fBytes - (int)fBytes) * 10 == 0)){
                    return String.format(Locale.US,"%d MB", (int)fBytes);
                }
                return String.format(Locale.US,"%.1f MB", fBytes);
            }else{
                fBytes = fBytes / 1024;
                if(forceTruncate && ((fBytes - (int)fBytes) * 10 == 0)){
                    return String.format(Locale.US,"%d GB", (int)fBytes);
                }
                return String.format(Locale.US,"%.1f GB", fBytes);
            }
        }

    }

    /**
     * A zero date hands off to createRandomMediaFile in the stories sent folder. Otherwise the
     * file goes in the type's sent folder and is only named, not created. The method is
     * synchronized, like createRandomMediaFile, so threads do not interleave the counter update or
     * the name search below.
     */
    public static synchronized File createMediaFile(String url, long date, int type, String mimeType)
    {
        if (date == 0)
            return createRandomMediaFile(url, type);

        File root = getMediaDir(type, true);

        // Here the mimeType argument serves as a base name and url as its suffix. A base already
        // ending in the suffix, ignoring case, loses it, and then -1, -2 and so on are tried until
        // no file exists. "report.pdf" with ".pdf" gives report.pdf, or report-1.pdf if that is
        // taken.
        if (!Utils.isBlank(mimeType))
        {
            // Keep the given name, adding a counter while such a file already exists
            String lowerName = mimeType.toLowerCase();
            String lowerExt = url.toLowerCase();
            if (lowerName.endsWith(lowerExt))
                mimeType = mimeType.substring(0, lowerName.lastIndexOf(lowerExt));

            int index = 0;
            File file;
            do {
                file = new File(root, mimeType + (index == 0 ? "" : "-" + index) + url);
                index++;
            } while (file.exists());
            return file;
        }

        // Without a base name, the file is prefix + timestamp + "_" + date + counter + extension,
        // so date 42 and counter 5 give IMG_<timestamp>_425.jpg. Images and videos default to .JPG
        // and .MP4, and a dot is added when the extension lacks one.
        String prefix;

        if (type == 13)
        {
            prefix = "VN_";
        }
        else if (type == 14)
        {
            prefix = "AUD_";
        }
        else if (type == 9)
        {
            prefix = "VID_";
            if (Utils.isBlank(url))
                url = ".MP4";
        }
        else if (type == 8)
        {
            prefix = "IMG_";

            if (Utils.isBlank(url))
                url = ".JPG";
        }
        else
        {
            prefix = "DOC_";
        }

        if (!url.startsWith("."))
            url = "." + url;

        String timestamp = timestampFormat.format(System.currentTimeMillis());
        String fileName = (prefix + timestamp + "_" + date) + fileCounter++ + url;

        return new File(root, fileName);
    }

    /**
     * Names a file in the stories sent folder as a random UUID followed by url. Blank urls get a
     * default extension for the video, image, audio and voice note types; any other type keeps the
     * blank url.
     */
    public static synchronized File createRandomMediaFile(String url, int type)
    {


        File root = getStoriesDir(true);

        if (Utils.isBlank(url))
        {
            if (type == 9)
            {
                url = ".mp4";
            }
            else if (type == 8)
            {
                url = ".jpg";
            }
            else if (type == 14)
            {
                url = ".m4a";
            }
            else if (type == 13)
            {
                url = ".ogg";
            }
        }

        String fileName = (UUID.randomUUID()) + url;

        return new File(root, fileName);
    }

    /**
     * Produces compressed bytes at quality 55 for a small preview of a video or image file, or
     * null if nothing could be decoded. qualityConsumer, when given, receives the original width
     * divided by the height.
     */
    public static byte[] getThumbnailBytes(String mediaPath, boolean isVideo, Consumer<Float> qualityConsumer, boolean asWebp){


        if (isVideo)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bitmap = null;
            try
            {
                retriever.setDataSource(mediaPath);

                // A negative time lets the platform pick a representative frame; a
                // RuntimeException, as from an unreadable file, leaves bitmap null.
                bitmap = retriever.getFrameAtTime(-1);

            }
            catch (RuntimeException ex)
            {
                // Assume this is a corrupt video file
            }
            finally
            {
                try
                {
                    retriever.release();
                }
                catch (Throwable ex)
                {
                    // Ignore failures while cleaning up.
                }
            }
            if (bitmap == null)return null;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int m = Math.max(w,h);

            // The longer side is brought down to 90 px, keeping the ratio: 1920x1080 gives a
            // factor of 0.046875, so 90x51. Smaller frames keep their size.
            if(m > 90) {
                m = 90;

                float factor = (float) m / (float) Math.max(w, h);
                int newW = Math.round(w * factor);
                int newH = Math.round(h * factor);

                bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH,true);
            }

            if(bitmap == null)return null;

            if(qualityConsumer != null) qualityConsumer.accept(((float) w)/((float )h));

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Video thumbnails use lossy WebP when asWebp is set and JPEG otherwise.
            bitmap.compress(asWebp ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.JPEG, 55, stream);
            byte[] bytes = stream.toByteArray();
            bitmap.recycle();

            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            AppLog.logMessage("Decoding video ;;; byte count "+bytes.length+" bytes");

            return bytes;
        }

        //Set the decoding options
        BitmapFactory.Options options = new BitmapFactory.Options();

        //We just need to decode the boundaries of options at first
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mediaPath, options);

        //View the dimensions
        int w = options.outWidth;
        int h = options.outHeight;

        if(qualityConsumer != null) qualityConsumer.accept(((float) w)/((float ) h));

        // The sample size is the smallest power of two at or above the larger of width/90 and
        // height/90. 4000x3000 gives ratios 44 and 33 and a sample of 64, decoding about 1/64 of
        // each side, near 63x47. The result is not clamped to 90: a 179x100 image has ratios of 1,
        // a sample of 1, and stays 179 px wide.
        int widthRatio = w / 90;
        int heightRatio = h / 90;

        AppLog.logMessage("Decoding pic size "+w+";;"+h);

        int samplesize = 1;
        int max = Math.max(widthRatio, heightRatio);


        while(max > samplesize){samplesize *= 2;}

        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16*1024];
        options.inSampleSize = samplesize;

        try {

            Bitmap b = BitmapFactory.decodeFile(mediaPath, options);
            if(b == null){
                return null;
            }

            try {
                // Same EXIF handling as compressImage: 6, 3 and 8 rotate by 90, 180 and 270, and
                // any other non-zero value makes an unrotated copy.
                ExifInterface exif = new ExifInterface(mediaPath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                Log.d("EXIF", "Exif: " + orientation);
                Matrix matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                    Log.d("EXIF", "Exif: " + orientation);
                }
                if (orientation != 0) {
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 55, stream);
            byte[] bytes = stream.toByteArray();

            AppLog.logMessage("Decoded pic size "+b.getWidth()+";;"+b.getHeight()+";; size is "+bytes.length);

            b.recycle();

            return bytes;

        }catch (OutOfMemoryError e)
        {
            // An OutOfMemoryError while decoding or rotating is logged and gives null.
            AppLog.logException(e);
            return null;
        }

    }

    /**
     * The extension is the given one, else caption looked up as a MIME type, else jpg for
     * FileLocation, mp4 for FileInfo, mp3 for DataEntry and ogg for other StorageEntry; other
     * objects may get none. The stem is mimeType when not blank, otherwise the MD5 of url, then
     * "_" and ttl. A FileLocation with a blank mimeType and caption and ttl 0 becomes
     * "<md5>_0.jpg".
     */
    public static String buildFileName(TlObject object, String extension){

        if(extension == null && !Utils.isBlank(object.caption)){
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(object.caption);
        }

        if(extension == null)
        {
            if (object instanceof FileLocation)
                extension = "jpg";
            else if (object instanceof FileInfo)
                extension = "mp4";
            else if (object instanceof  StorageEntry)
                extension = object instanceof DataEntry ? "mp3" : "ogg";
        }


        String key = Utils.isBlank(object.mimeType) ? Utils.md5(object.url) : object.mimeType;
        return key + "_" + object.ttl + (extension != null ? "." + extension : "");
    }

    public static String buildMessageFileName(Message message, String extension){

        // Messages with a positive id and media use buildFileName, so the name follows the media's
        // fields; the rest are named from a type prefix and the message time.
        if(message.id > 0 && message.media != null){
            return buildFileName(message.media, extension);
        }

        // caption is looked up as a MIME type to get the extension, but only when none was passed.
        if(extension == null && message.media != null && !Utils.isBlank(message.media.caption)){
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(message.media.caption);
        }

        String prefix;

        if(message.media instanceof FileLocation) {
            prefix = "IMG_";
            if(extension == null){
                extension = "jpg";
            }
        }else if(message.media instanceof FileInfo){
            prefix = "VID_";
            if(extension == null){
                extension = "mp4";
            }
        }else if(message.media instanceof StorageEntry){
            prefix = message.media instanceof DataEntry ? "AUD_" : "VN_";
            if(extension == null){
                extension = message.media instanceof DataEntry ? "mp3" : "ogg";
            }
        }else{
            // Documents and null media get DOC_ and keep no extension unless caption supplied one.
            prefix = "DOC_";
        }

        AppLog.logMessage("FINAl extension us "+extension);

        // message.date is multiplied by 1000 before formatting, so it is read as seconds; two
        // messages of the same type in the same second get the same name.
        String timestamp = timestampFormat.format((message.date) * 1000L);

        return prefix + timestamp + (extension != null ? "." + extension : "");
    }

    /**
     * Kept in internal storage and created on each call.
     */
    public static File getAvatarDir(){
        File file = new File(AppShell.context.getFilesDir(), "avatars");
        file.mkdirs();
        return file;
    }

    /**
     * The external cache dir when storage is mounted and that dir is available, otherwise the
     * internal cache dir; created on each call.
     */
    public static File getCacheDirectory(){
        File file;
        if (isExternalStorageMounted())
            file = AppShell.context.getExternalCacheDir();
        else
            file = null;
        if (file == null)
            file = AppShell.context.getCacheDir();
        file.mkdirs();
        return file;
    }


    /**
     * Returns the formatSize(size) text, formatting each size once while it stays in the cache.
     */
    public static String getCachedSize(long size)
    {
        String cachedSize = sizeCache.get(size);
        if (cachedSize == null)
            sizeCache.put(size, cachedSize = formatSize(size));
        return cachedSize;
    }

    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        String column = "_data";
        String[] projection = { column };

        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                String loc = cursor.getString(column_index);
                if(loc != null && (loc.startsWith("content://") || (!loc.startsWith("/") && !loc.startsWith("file://")))) {
                    cursor.close();
                    return null;
                }
                return loc;
            }
        } catch (Exception e) {

        }
        return null;
    }


    /**
     * The first match in the chain wins, comparing mimeType case-insensitively with MimeTypeMap's
     * type for each extension; anything unmatched gets the generic file icon and grey_700. The
     * color resource is resolved once, and the pair is cached under the exact string passed.
     */
    public static NullSafePair<Integer, Integer> getDocumentIcon(String mimeType) {

        NullSafePair<Integer, Integer> pair = iconCache.get(mimeType);

        if (pair == null)
        {
            int icon = R.drawable.ic_insert_drive_file_white_24dp, iconColor;
            if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx")))
            {
                icon = R.drawable.ic_document_word;
                iconColor = R.color.blue_700;
            }
            else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx")))
            {
                icon = R.drawable.ic_document_excel;
                iconColor = R.color.green_700;
            }
            else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("htm")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("html")))
            {
                icon = R.drawable.ic_document_html;
                iconColor = R.color.blue_grey_700;
            }
            else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx")))
            {
                icon = R.drawable.ic_document_ppt;
                iconColor = R.color.orange_700;
            }
            else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf")))
            {
                icon = R.drawable.ic_document_pdf;
                iconColor = R.color.red_700;
            }
            else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("ods")))
            {
                icon = R.drawable.ic_document_ods;
                iconColor = R.color.light_green_500;
            }
            else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("odt")))
            {
                icon = R.drawable.ic_document_odt;
                iconColor = R.color.light_blue_500;
            }
            else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk")))
            {
                icon = R.drawable.ic_document_apk;
                iconColor = R.color.teal_500;
            }
            else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt")))
            {
                icon = R.drawable.ic_document_txt;
                iconColor = R.color.grey_600;
            }
            else
            {
                iconColor = R.color.grey_700;
            }

            iconColor = ColorUtils.getResolvedColor(iconColor);

            iconCache.put(mimeType, pair = new NullSafePair<>(icon, iconColor));
        }

        return pair;
    }

    /**
     * Preference values 1, 2 and 3 give 240, 360 and 480. Any other value falls back to the device
     * class: low end 240, high end 480, others 360.
     */
    public static float getVideoMaxHeight(){
        int quality = ChatManager.getInstance().getPreferences().getInt("sent_vid_qlt",0);
        if(quality == 1) {
            return 240;
        }else if(quality == 2) {
            return 360;
        }else if(quality == 3) {
            return 480;
        }else{
            if(AppShell.isLowEndDevice()){
                return 240;
            }else if(AppShell.isHighEndDevice()){
                return 480;
            }else {
                return 360;
            }
        }
    }

    /**
     * Returns the text after the last dot, cut to maxLength, so "a.tar.gz" gives "gz" and
     * "photo.jpeg" with maxLength 3 gives "jpe". A result containing / means the dot was in a
     * folder name, so "dir.v2/file" gives "". Blank names, names with no dot and a negative
     * maxLength (substring throws) also give "".
     */
    public static String getFileExtension(String fileName, int maxLength){
        if(Utils.isBlank(fileName) || !fileName.contains("."))
            return "";
        try {
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (ext.length() > maxLength)
                ext = ext.substring(0, maxLength);

            if (ext.contains("/"))
                return "";
            else
                return ext;
        }catch (Exception e){
            return "";
        }
    }

    /**
     * For content Uris the provider's DISPLAY_NAME is asked first, and a null cursor or failed
     * query ends in the catch. Without a name, the last segment of the Uri path is used.
     */
    private static String getDisplayName(Uri uri){
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = null;
            try {
                cursor = AppShell.context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e){
                AppLog.logException(e );
            }
            finally {
                if(cursor!=null)cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Works like getPathFromUri but falls back differently. A non-primary external storage
     * document returns null at once, and a download id that is not a number keeps the original
     * Uri. The _data column is read with whatever selection was set for media documents, and a
     * query exception is logged and gives null.
     */
    public static String resolveFilePath(Uri uri) {

        AppLog.logTrace(uri.toString());

        String selection = null;
        String[] selectionArgs = null;
        // Uri is different in versions after KITKAT (Android 4.4), we need to
        // deal with different Uris.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(AppShell.context, uri))
        {
            if (isExternalStorageDocument(uri))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                return null;
            }
            else if (isDownloadsDocument(uri))
            {
                String id = DocumentsContract.getDocumentId(uri);
                try {
                    // On NumberFormatException the document Uri itself is queried below.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                } catch (NumberFormatException e) {
                    AppLog.logException(e);
                }
            }
            else if (isMediaDocument(uri))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                if ("image".equals(type))
                {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type))
                {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type))
                {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }


        if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try
            {
                ContentResolver cr = AppShell.getResolver();
                cursor = cr.query(uri, projection, selection, selectionArgs, null);

                if (cursor == null)
                    return null;

                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                if (cursor.moveToFirst()) {
                    String path = cursor.getString(column_index);
                    cursor.close();
                    return path;
                }
            }
            catch (Exception tr){
                AppLog.logTrace(uri.toString());
                AppLog.logException(tr);
            }
            finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Whether the file lies in shared storage, outside the app's own folders, so deleting it
     * removes it from the phone's gallery too.
     */
    public static boolean isInPublicStorage(String path) {
        // Blank paths and files that do not exist report false, so only an existing file outside
        // the three app roots counts.
        return !Utils.isBlank(path) && new File(path).exists() && !isInAppStorage(path);
    }

    /**
     * The shared Pictures directory; it is not created here.
     */
    public static File getPicturesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
