/*
 * Backs the storage screen by acting as both the adapter's data source and its click listener.
 * loadStatsAsync sets a calculating flag and scans the app's media directories on a background
 * queue. The totals land in shared fields, and then onStatsLoaded is posted, which clears the flag
 * and hides loading. clearSelected maps checked categories to directories, deletes them on the
 * same queue and posts a message with the bytes freed. Row subtitles and option dialogs read and
 * write chat preferences. onDestroy sets a detached flag that the scan checks between steps so it
 * stops early.
 */
package app.storage3;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.session.ChatManager;

import app.util.AppLog;
import app.util.MediaFiles;
import app.util.Utils;
import sessionmanager.NetworkStats;

class StoragePresenter extends BasePresenter<StorageView> implements StorageAdapter.UsageSource, StorageAdapter.ActionListener {

    /**
     * Written by loadStats on a background thread and read after the posted onStatsLoaded; totals
     * stay 0 until the first scan completes.
     */
    private long totalBytes, freeBytes, appDataBytes;
    private long pictureBytes, videoBytes, cacheBytes;
    private long audioBytes, docBytes;
    private boolean calculating;
    private boolean detached;

    /**
     * Call-mode labels are in display order: never, roaming, mobile data, always. Quality labels
     * are indexed by the stored quality value 0 to 3, and index 0 is the recommended automatic
     * setting.
     */
    private final  CharSequence[] callModeLabels = {
            AppShell.str(R.string.cld_never),
            AppShell.str(R.string.when_roaming),
            AppShell.str(R.string.when_using_mobile_data),
            AppShell.str(R.string.cld_always)},
            qualityLabels = new CharSequence[]{
            AppShell.str(R.string.qlt_auto_recommended),
            AppShell.str(R.string.qlt_low),
            AppShell.str(R.string.qlt_standard),
            AppShell.str(R.string.qlt_high)
    };

    StoragePresenter(StorageView v) {
        super(v);
    }

    //Clearing
    private long deleteRecursively(File f){
        long del = 0;

        if(f.isFile()){
            long sz = f.length();
            if(f.delete())
                del += sz;
        }
        else if(f.isDirectory()){
            for(File f1: f.listFiles()){
                if(f1.isDirectory())
                    del += deleteRecursively(f1);
                else if(f1.isFile()){
                    long sz = f1.length();
                    if(f1.delete())
                        del += sz;
                }
            }
        }
        return del;
    }

    /**
     * Returns 0 for a null directory or once the presenter is detached, so a scan started before
     * onDestroy stops accumulating.
     */
    private long sizeOf(File f){
        if(f != null  && !detached)
            return sizeOfRecursive(f);
        return 0;
    }

    /**
     * Sums file lengths through all subdirectories; a directory contributes only what it contains.
     */
    private long sizeOfRecursive(File f){
        long sz = 0;
        if(f.isFile())
            sz += f.length();
        else if(f.isDirectory()){
            for(File f1: f.listFiles()){
                sz += sizeOfRecursive(f1);
            }
        }
        return sz;
    }

    /**
     * Runs on the thread Utils.post targets; the snackbar reads as the formatted size, a space,
     * then the cleared-content text.
     */
    private void showClearedMessage(long clrBytes){
        getView().hideLoading();
        getView().showSnackbar(MediaFiles
                .formatSize(clrBytes)
                .concat(" ")
                .concat(AppShell.str(R.string.content_cleared)));

        getView().showDone();
    }

    /**
     * Runs on the background queue. The finally block posts the result even if deleting throws
     * partway, carrying the bytes freed up to that point.
     */
    private void clearFiles(List<File> files){
        long clrBytes = 0;
        try {
            for(File f: files)
                 clrBytes += deleteRecursively(f);
        }
        catch(Throwable th) { AppLog.logException(th); }
        finally {
            // Copies into effectively final locals so the posted lambda can capture them; clrBytes
            // itself is reassigned in the loop.
            StoragePresenter pr = this;
            long cleared = clrBytes;
            Utils.post(() -> pr.showClearedMessage(cleared));
        }
    }

    /**
     * Each index maps to the same directories loadStats measures: 0 pictures, 1 videos, 2 cache
     * (two directories), 3 audio, 4 docs (.doc and .thumbs under the root). Indices above 4 are
     * skipped. With nothing selected it returns after resetting the view state and queues no work.
     */
    public void clearSelected(boolean[] select){
        getView().resetState();
        List<File> files = new ArrayList<>();

        for(int i = 0; i < select.length; i++){
            if(!select[i])
                continue;

            File f;

            switch (i)
            {
                case 0:{
                    f = MediaFiles.
                            getMediaDir(8, false);
                    break;
                }
                case 1:{
                    f = MediaFiles.
                            getMediaDir(9, false);
                    break;
                }
                case 2:{
                    files.add(MediaFiles.
                            getMediaDir(14, false));
                    f = MediaFiles
                            .getMediaDir(13, false);
                    break;
                }
                case 3:{
                    f = MediaFiles.
                            getMediaDir(11, false);
                    break;
                }
                case 4:{
                    files.add(new File(MediaFiles.getRootDir(), ".doc"));
                    f = new File(MediaFiles.getRootDir(), ".thumbs");
                    break;
                }
                default:
                    continue;
            }
            files.add(f);
        }
        if(files.isEmpty())
            return;

        StoragePresenter pr = this;
        // Deletion runs on the global queue, never on the calling thread.
        Utils.globalQueue.execute(() -> pr.clearFiles(files));
    }

    @Override
    public long getTotalSpace() {
        return totalBytes;
    }

    @Override
    public long getFreeSpace() {
        return freeBytes;
    }

    @Override
    public boolean isCalculating() {
        return calculating;
    }

    //Load stats
    private void onStatsLoaded(){
        calculating = false;
        getView().hideLoading6();
    }

    private void loadStats(){
        // The detached check between each directory lets a destroyed screen abandon the scan; in
        // that case onStatsLoaded is never posted.
        if(detached)
            return;
        appDataBytes = sizeOf(MediaFiles.getRootDir());
        if(detached)
            return;
        pictureBytes = sizeOf(MediaFiles.
                getMediaDir(8, false));
        if(detached)
            return;
        videoBytes = sizeOf(MediaFiles.
                getMediaDir(9, false));
        if(detached)
            return;
        cacheBytes = sizeOf(MediaFiles.getMediaDir(14,
                false));
        if(detached)
            return;
        // Cache is the sum of two directories, matching the two that clearSelected deletes for
        // index 2.
        cacheBytes += sizeOf(MediaFiles.
                getMediaDir(13, false));
        if(detached)
            return;
        audioBytes = sizeOf(MediaFiles.
                getMediaDir(11, false));
        if(detached)
            return;
        docBytes = sizeOf(new File(MediaFiles
                .getRootDir(), ".doc"));
        if(detached)
            return;
        docBytes += sizeOf
                (new File(MediaFiles.getRootDir(), ".thumbs"));
        if(detached)
            return;

        // From API 18 the long-returning StatFs methods are used. Bytes are blocks times block
        // size, e.g. 15,000,000 blocks of 4096 bytes is 61,440,000,000 bytes. If this throws, the
        // old totals are kept and the load still completes.
        try{
            StatFs fs = new StatFs(MediaFiles.getRootDir()
                    .getAbsolutePath());
            long ln = Build.VERSION.SDK_INT >= 18 ?
                    fs.getBlockSizeLong() : fs.getBlockSize();
            long fBlocks = Build.VERSION.SDK_INT >= 18 ?
                    fs.getAvailableBlocksLong(): fs.getAvailableBlocks();
            long totalBlocks = Build.VERSION.SDK_INT >= 18 ?
                    fs.getBlockCountLong() : fs.getBlockCount();
            totalBytes = totalBlocks * ln;
            freeBytes = fBlocks * ln;
        }
        catch(Throwable th){ AppLog.logException(th); }

        StoragePresenter pr = this;
        Utils.post(() -> pr.onStatsLoaded());
    }

    /**
     * The flag is set before queueing, so a chart bound right away shows the placeholder.
     */
    public void loadStatsAsync(){
        calculating = true;
        StoragePresenter pr = this;
        Utils.globalQueue.execute(() -> pr.loadStats());
    }

    @Override
    public long getAppDataSize() {
        return appDataBytes;
    }

    @Override
    public String getItemSubtitle(int pos) {
        // Sums sent and received bytes over stats types 1, 2 and 0, each queried with 6, and
        // formats both into one subtitle.
        if(pos == StorageAdapter.POS_NETWORK_USAGE){
            long bytesSent = 0, bytesRcvd = 0;
            for(int i = 0; i < 3; i++){
                int type = i == 0 ? 1 :
                        i == 1 ? 2 : 0;
                bytesSent += NetworkStats.getInstance()
                        .getSentBytes(type, 6);
                bytesRcvd += NetworkStats.getInstance()
                        .getReceivedBytes(type, 6);
            }

            return AppShell.context.getString
                    (R.string.net_stats_subtitle_sent_received,
                    MediaFiles.formatSize(bytesSent),
                    MediaFiles.formatSize(bytesRcvd));
        }

        if(pos == StorageAdapter.POS_CALL_DATA){
            SharedPreferences cp = ChatManager
                    .getInstance().getPreferences();
            int callDataMode = cp.getInt("call_data_mode",
                    0);

            // Stored mode values differ from the label order
            int callDataModelabIx = callDataMode
                    == 2 ?
                    3 : callDataMode == 3?
                            1: callDataMode == 1?
                            2: 0;
            return callModeLabels[callDataModelabIx].toString();
        }

        if(pos == StorageAdapter.POS_SENT_IMAGE_QUALITY
                || pos == StorageAdapter.POS_SENT_VIDEO_QUALITY  ){
            int defQlt = 0;

            int sentQlt =
                    ChatManager.getInstance().getPreferences()
                    .getInt
                    (pos == StorageAdapter.POS_SENT_IMAGE_QUALITY?
                            "sent_pic_qlt"
                            :"sent_vid_qlt", defQlt);

            // Values 1 to 3 name a fixed quality; 0 and any other value show the plain automatic
            // label, not the recommended one used in the dialog.
            return sentQlt == 1 ? AppShell.str(R.string.qlt_low)
                    : sentQlt == 2 ? AppShell.str(R.string.qlt_standard)
                    : sentQlt == 3 ? AppShell.str(R.string.qlt_high)
                    : AppShell.str(R.string.qlt_auto);
        }
        // Only the four action-row positions are served; the adapter asks only for those.
        throw new AssertionError("UnImpl for pos "+pos);
    }

    //Item click
    @Override
    public void onItemClicked(int position) {
        if(position == StorageAdapter.POS_CALL_DATA){
            SharedPreferences cp = ChatManager
                    .getInstance().getPreferences();
            int callDataMode = cp.getInt("call_data_mode",
                    0);

            // The same stored-to-label mapping as in getItemSubtitle, so the dialog preselects
            // what the subtitle shows; saveCallDataMode holds the inverse.
            int callDataModelabIx = callDataMode ==
                    2?
                    3: callDataMode == 3?
                            1: callDataMode == 1?
                            2: 0;
            getView().showOptionsDialog
                    (R.string.use_less_data_for_calls,
                    callModeLabels,
                    callDataModelabIx, (i) -> {
                        saveCallDataMode(cp,
                                "call_data_mode", position, i);
                    });
        }
        else if(position == StorageAdapter.POS_SENT_IMAGE_QUALITY
                || position == StorageAdapter.POS_SENT_VIDEO_QUALITY){
            int defQlt = 0;
            SharedPreferences sp = ChatManager
                    .getInstance().getPreferences();
            String qltKey = position ==
                    StorageAdapter.POS_SENT_IMAGE_QUALITY ?
                    "sent_pic_qlt":
                    "sent_vid_qlt";
            int sentQlt =
                    sp.getInt(qltKey, defQlt);
            // The stored value is used directly as the selected index, so it is expected to be in
            // the range 0 to 3.
            getView().showOptionsDialog
                    (position == StorageAdapter.POS_SENT_VIDEO_QUALITY ?
                            R.string.sent_video_quality
                            : R.string.sent_image_quality,
                    qualityLabels, sentQlt, (i) -> {
                        saveQualityMode(sp, qltKey, position, i);
                    });
        }
        else if(position == StorageAdapter.POS_NETWORK_USAGE)
            getView().showClearDataConfirm();
    }

    private void saveCallDataMode(SharedPreferences prefs,
                                  String key, int pos,
                                  Integer mode){
        // Maps the selected label index back to the stored mode value
        int callDataMode = mode == 1 ? 3
                :mode == 2 ? 1
                : mode == 3 ?
                2 :
                0;
        prefs.edit().putInt(key, callDataMode)
        .apply();
        // Refreshing the row rebinds it, and the adapter then asks for the subtitle again.
        getView().refreshItems(pos);
    }

    private void saveQualityMode(SharedPreferences prefs, String key, int pos, Integer mode){
        // The chosen label index is stored as is, because qualityLabels is ordered by stored
        // value.
        prefs.edit().putInt(key, mode)
                .apply();
        getView().refreshItems(pos);
    }

    @Override
    public void updateStorageView() {
        // The counts go out in picture, video, cache, audio, doc order, the same order as
        // clearSelected's indices 0 to 4.
        getView().updateStats(pictureBytes, videoBytes,
                cacheBytes, audioBytes, docBytes);
    }

    @Override
    public void onDestroy() {
        // Set before the base teardown so an in-flight loadStats stops at its next check.
        detached = true;
        super.onDestroy();
    }
}
