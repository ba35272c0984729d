/*
 * Lets the user choose a stretch of an audio file on a scrollable waveform, play it, add a caption
 * and save the stretch as a new file whose path, rounded duration and caption are handed back as
 * the screen's result. LoadSoundTask decodes the file in the background and reports progress and
 * the decoded AudioSource to a listener held in a field, and SaveClipTask writes and re-reads the
 * output the same way. The selection bounds and the scroll position are pixel positions on the
 * waveform, kept in fields. Touch, key and button handlers change these fields, then updateLayout
 * pushes them into the waveform, the two marker views and the toolbar title. While the view is
 * flinging, easing toward a scroll target or playing, waveformDraw calls updateLayout again on
 * each draw, so the motion continues frame by frame.
 */
package app.ralletia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.TextInputDialog;
import com.cyvevo.ondjoss.components.emoji.SmileyEditText;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import app.base2.AppBarFragment;
import media.AudioItem;
import soundfile.AudioSource;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.Utils;
import waveform.MarkerView;
import waveform.WaveformView;

/**
 * Receives the callbacks of both the waveform and the two markers, so touch and key input on any
 * of them is handled here, and most of these handlers finish by calling updateLayout.
 */
public class AudioTrimFragment extends AppBarFragment implements WaveformView.WaveformListener, MarkerView.MarkerListener {
    /**
     * Amount taken off the size of the fling velocity on each updateLayout pass while the waveform
     * coasts. For example, a velocity of 400 scrolls 13 pixels (400/30) and drops to 320, then 320
     * scrolls 10 pixels, and so on until the velocity is within 80 of zero and is set to 0.
     */
    private static final int ZOOM_OUT_DEC = 80;
    private AudioItem audioItem;

    /**
     * Stays null until LoadSoundTask succeeds, and setSoundFile creates the player from it at that
     * point.
     */
    private AudioSource soundFile;
    private AudioStreamPlayer player;

    private WaveformView waveform;
    private MarkerView startMarker, endMarker;

    private TextView infoLabel;
    private EditText captionField;
    private Button addCaptionButton;

    private ImageButton zoomInButton, zoomOutButton;
    private ImageButton replayButton, playPauseButton, forwardButton;
    /**
     * Rightmost waveform pixel from waveform.maxPos(). clampFrame and the scroll clamps use it as
     * the upper bound.
     */
    private int totalFrames;
    /**
     * scrollOffset is the waveform pixel at the view's left edge. startFrame and endFrame are the
     * selection bounds in the same pixel units.
     */
    private int scrollOffset, startFrame, endFrame;

    /**
     * Cached width in pixels of 30 seconds. A value of -1 or lower forces maxSelectionFrames to
     * recompute it, and the zoom methods reset it because pixels per second change with zoom.
     */
    private int cachedMaxFrames = -1;

    /**
     * Pixel offsets turned from dp in setupViews. They line up each marker's artwork with its
     * selection edge and keep the markers off the waveform's top and bottom.
     */
    private int markerOffsetStart;
    private int markerOffsetEnd;
    private int markerTopMargin;
    private int markerBottomMargin;
    /**
     * Set true while markers are moved by keys. While it is true, waveformDraw stops driving the
     * scroll easing, and markerRight/markerLeft call updateLayout themselves.
     */
    private boolean userScrolling;
    /**
     * Track whether each marker is currently shown, so that updateLayout changes the alpha only
     * when a marker crosses the left edge.
     */
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;

    /**
     * Fling speed decayed in updateLayout. targetScrollOffset is where the non-fling easing is
     * heading.
     */
    private int scrollVelocity;
    private int targetScrollOffset;

    /**
     * Measured waveform width, refreshed on every waveformDraw. It is 0 before the first draw, so
     * centring then uses the raw frame.
     */
    private int viewWidth;

    /**
     * State captured at touch-down: the finger x, the scroll and selection at that moment, and the
     * time, which decides whether the release counts as a tap.
     */
    private float dragDownX;
    private boolean dragging;
    private int scrollAtDragStart;
    private int dragStartStart, dragStartEnd;
    private long touchDownTime;

    private boolean playing;
    /**
     * Despite their names, these hold millisecond player positions (converted with
     * pixelsToMillisecs) that bound the current playback.
     */
    private int playbackMinFrame, playbackEndFrame;

    /**
     * Last pixel bounds the title was built from. A value of -1 forces updateTitle to recompute
     * the millisecond times.
     */
    private int cachedStartFrame;
    private long startTimeMs;
    private int cachedEndFrame;
    private long endTimeMs;

    /**
     * At first the horizontal loading dialog. saveClip replaces it with a spinner, which
     * onSaveFinished dismisses.
     */
    private ProgressDialog progressDialog;
    private LoadSoundTask loadTask;
    // The tasks hold their listeners weakly: the screen holds them for as long as it lives.
    private LoadSoundTask.LoadListener loadListener;
    private SaveClipTask.SaveListener saveListener;
    private Runnable showProgressRunnable;
    /**
     * Trimmed caption text. It stays null until confirmed in the dialog and is returned as
     * EXTRA_TEXT only on success.
     */
    private String caption;

    /**
     * Styles the toolbar, builds the loading dialog, wires the views and starts decoding
     * audioItem.path, which onCreate read from the arguments. The dialog is shown only if loading
     * is still running after 300 ms.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configure Toolbar
        toolbar2.setNavigationIcon(R.drawable.ic_close_white_24dp);
        titleView.setTextColor(Color.WHITE);

        toolbar2.setContentInsetStartWithNavigation(0);
        appBarLayout.setBackground(new ColorDrawable(Color.BLACK));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setElevation(0);
            toolbar2.setElevation(0);
        }

        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        // Cancel, rather than dismiss, so that the cancel listener installed below stops the load
        // task.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), AudioTrimFragment::cancelDialog);
        // Any dismissal before a sound is loaded ends the screen as cancelled.
        progressDialog.setOnDismissListener(this::onProgressDismissed);

        setupViews();

        progressDialog.setOnCancelListener(this::cancelLoadTask);

        // The dialog appears only if loading takes longer than 300 ms. A non-null
        // showProgressRunnable means it has not been shown yet.
        Utils.postWithDelay(showProgressRunnable = this::showProgressDialog, 300);

        // Load the sound file in a background thread
        loadTask = new LoadSoundTask(loadListener = new LoadSoundTask.LoadListener() {
            @Override
            public void onProgress(Double fractionComplete) {
                // Progress goes to the dialog only once it is visible. For example, with the
                // default maximum of 100, a fraction of 0.42 sets 42.
                if (progressDialog.isShowing())
                    progressDialog.setProgress((int)(fractionComplete * progressDialog.getMax()));
            }

            @Override
            public void onLoadCancelled() {
                // A cancelled load ends the screen with a cancelled result.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                returnResult(true, null, 0);
            }

            @Override
            public void onLoadFinished(AudioSource soundFile) {
                // A null result means decoding threw. The dismiss listener is removed first so
                // that dismissing does not report a cancel before the user sees the error dialog.
                if (soundFile == null) {
                    if (showProgressRunnable != null) {
                        Utils.cancelPosted(showProgressRunnable);
                        showProgressRunnable = null;
                    }
                    progressDialog.setOnDismissListener(null);
                    progressDialog.dismiss();
                    showLoadError();
                } else {
                    // The sound is stored before the dialog is dismissed, so onProgressDismissed
                    // finds soundFile set and does not cancel. If the delayed show is still
                    // pending, it is cancelled instead, and the dialog never appears.
                    AudioTrimFragment.this.setSoundFile(soundFile);
                    if (showProgressRunnable != null) {
                        Utils.cancelPosted(showProgressRunnable);
                        showProgressRunnable = null;
                    } else progressDialog.dismiss();
                }
            }
        });
        loadTask.execute(audioItem.path);
    }

    /**
     * Going through cancel() runs the dialog's cancel listener, cancelLoadTask, before it
     * dismisses.
     */
    private static void cancelDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    /**
     * Closes the screen only when neither this class nor the waveform has a sound, that is, when
     * loading did not succeed.
     */
    private void onProgressDismissed(DialogInterface dialogInterface) {
        if ( soundFile == null && !waveform.hasSoundFile() )
            returnResult(true, null, 0);
    }

    /**
     * Clearing the runnable marks the dialog as shown, so onLoadFinished knows it has to dismiss
     * it.
     */
    private void showProgressDialog() {
        showProgressRunnable = null;
        progressDialog.show();
    }

    private void updatePlayButton() {
        playPauseButton.setImageResource(playing ? R.drawable.round_pause_black_48 : R.drawable.round_play_arrow_black_48); }

    /**
     * Rounds to hundredths and always prints two decimals. For example, 2.05 gives "2.05" and 1.5
     * gives "1.50". A fraction of .995 or more rounds to 100 and carries into the seconds, so
     * 3.996 gives "4.00".
     */
    private String formatSeconds(double seconds) {
        int secondsInt = (int) seconds;
        int hundredths = (int)(100 * (seconds - secondsInt) + 0.5);
        if ( hundredths >= 100 ) {
            hundredths -= 100;
            secondsInt++;
            if (hundredths < 10) hundredths *= 10;
        }
        if ( hundredths < 10 ) return secondsInt + ".0" + hundredths;
        return secondsInt + "." + hundredths;
    }

    private String formatFrameTime(int frame) {
        // Returns an empty string until the waveform can convert pixels.
        return ( waveform == null || !waveform.isInitialized() ) ? "" : formatSeconds(waveform.pixelsToSeconds(frame));
    }

    /**
     * Monotonic milliseconds used to time taps, so wall-clock changes cannot affect them.
     */
    private long nowMillis() {
       return System.nanoTime() / 1000000;
    }

    /**
     * Pauses only a player that is actually playing, then sets the waveform's playback position to
     * -1 and shows the play icon. It also serves as the player's completion listener and runs on
     * pause.
     */
    private void stopPlayback() {
        if ( player != null && player.isActivelyPlaying() ) player.pause();
        waveform.setPlayback(-1);
        playing = false;
        updatePlayButton();
    }

    /**
     * Focusing the start marker recentres on it through markerFocus before the saved zoom level is
     * applied and the heights are recomputed.
     */
    private void restoreZoomLevel(int zoomLevel) {
        startMarker.requestFocus();
        markerFocus(startMarker);

        waveform.setZoomLevel(zoomLevel);
        waveform.recomputeHeights(Utils.density);
        updateLayout();
    }

    /**
     * Runs on first creation and again after each configuration change. It resets totalFrames and
     * the title cache, and gives the waveform the sound only if it lacks one, so the decoded data
     * is reused rather than decoded again.
     */
    private void setupViews() {
        applyNavigationBarColor(ColorUtils.getResolvedColor(R.color.black));
        applyStatusBarColor(ColorUtils.getResolvedColor(R.color.black));

        markerOffsetStart = Utils.dpToPxRounded(46);
        markerOffsetEnd = Utils.dpToPxRounded(48);
        markerTopMargin = Utils.dpToPxRounded(10);
        markerBottomMargin = Utils.dpToPxRounded(10);

        waveform.setListener(this);

        totalFrames = 0;
        cachedStartFrame = -1;
        cachedEndFrame = -1;
        if (soundFile != null && !waveform.hasSoundFile()) {
            waveform.setSoundFile(soundFile);
            waveform.recomputeHeights(Utils.density);
        }
        // totalFrames stays 0 until a sound exists, which pins every clampFrame result to 0.
        if (soundFile != null) totalFrames = waveform.maxPos();
        // Marker
        startMarker.setAlpha(1f);
        startMarker.setListener(this);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker.setListener(this);
        endMarker.setAlpha(1f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        // The play button toggles playback through startPlayback. Replay and forward seek by 5 s
        // while playing, and otherwise jump to a marker.
        playPauseButton.setOnClickListener(this::onPlayClicked);
        replayButton.setOnClickListener(this::onRewindClicked);
        forwardButton.setOnClickListener(this::onForwardClicked);

        captionField.setTypeface(Fonts.regular());
        captionField.setClickable(true);
        // The field is not focusable (see createContentView), so a tap opens the caption dialog
        // instead of the keyboard.
        captionField.setOnClickListener(this::showCaptionDialog);

        addCaptionButton.setTypeface(Fonts.medium());
        addCaptionButton.setOnClickListener(this::onSaveClicked);

        // The button held in zoomInButton runs resetSelection, which zooms the waveform in, and
        // zoomOutButton runs undoSelection, which zooms it out.
        zoomInButton.setOnClickListener(this::onResetClicked);
        zoomOutButton.setOnClickListener(this::onUndoClicked);
        infoLabel.setTypeface(Fonts.regular());

        updatePlayButton();

        updateLayout();
    }

    private void onSaveClicked(View view){
        saveClip();
    }
    private void onResetClicked(View view) { resetSelection();  }
    private void onUndoClicked(View view) { undoSelection(); }

    private void onPlayClicked(View view){ startPlayback(startFrame); }

    /**
     * While playing, seeks back 5000 ms but not before the playback start. For example, 7200 ms
     * with a start at 4000 ms seeks to 4000 ms.
     */
    private void onRewindClicked(View view) {
        if (playing) {
            int newFrame = player.getCurrentPosition() - 5000;
            if (newFrame < playbackMinFrame) newFrame = playbackMinFrame;
            player.seekTo(newFrame);
        } else {
            startMarker.requestFocus();
            markerFocus(startMarker);
        }
    }
    /**
     * While playing, seeks ahead 5000 ms but not past the playback end. For example, 9000 ms with
     * an end at 12000 ms seeks to 12000 ms.
     */
    private void onForwardClicked(View view){
        if (playing) {
            int newFrame = player.getCurrentPosition() + 5000;
            if (newFrame > playbackEndFrame) newFrame = playbackEndFrame;
            player.seekTo(newFrame);
        } else {
            endMarker.requestFocus();
            markerFocus(endMarker);
        }
    }

    private void showCaptionDialog(View view){
        final TextInputDialog dialog = new TextInputDialog(requireContext());
        dialog.setTitle(R.string.add_caption);
        dialog.getInput().setText(caption);

        // Builds a new filter array with a 512-character length limit in slot 0, followed by any
        // filters the input already has, so the existing ones are kept.
        InputFilter[] filters;
        if (dialog.getInput().getFilters() != null) {
            filters = new InputFilter[1 + dialog.getInput().getFilters().length];
            System.arraycopy(dialog.getInput().getFilters(), 0, filters, 1, dialog.getInput().getFilters().length);
        }
        else {
            filters = new InputFilter[1];
        }
        filters[0] = new InputFilter.LengthFilter(512);
        dialog.getInput().setFilters(filters);
        dialog.getInput().setSelectAllOnFocus(true);
        dialog.getInput().requestFocus();

        dialog.getCancelButton().setOnClickListener(v -> dismissCaptionDialog(dialog, v));
        dialog.getConfirmButton().setOnClickListener(v -> onCaptionConfirmed(dialog, v));

        dialog.show();
    }

    private static void dismissCaptionDialog(TextInputDialog dialog, View v){
        dialog.dismiss();
    }

    private void onCaptionConfirmed(TextInputDialog dialog, View v) {
        // The stored caption is trimmed, so text of only spaces becomes an empty caption.
        caption = String.valueOf(dialog.getInput().getText()).trim();
        captionField.setText(caption);
        dialog.dismiss();
    }

    /**
     * Closing the error dialog ends the screen as cancelled.
     */
    private void onErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        returnResult(true, null, 0);
    }

    /**
     * The save result is either an Exception, null, or the written File. Only a File of at least
     * 512 bytes is returned as success, and smaller files are deleted and reported as too small.
     */
    private void onSaveFinished(int durationSeconds, Object result){
        progressDialog.dismiss();
        if (result instanceof Exception) {
            Exception ex = (Exception)result;
            AppLog.logException(ex);
            int stringId;
            // Matched on the exception message text, so only that exact wording (ignoring case)
            // gets the no-space message.
            if ("No space left on device".equalsIgnoreCase(ex.getMessage()))
                stringId = R.string.no_space_error;
            else
                stringId = R.string.error_when_process;
            showErrorCode(stringId);
        } else if ( result == null ) showErrorCode(R.string.error_occur);
        else if (result instanceof File) {
            File file = (File) result;
            if ( file.length() < 512) {
                file.delete();
                showErrorCode( R.string.too_small_error );
            } else
                returnResult(false, file.getAbsolutePath(), durationSeconds);
        }
    }

    private void showLoadError() {
        DialogBuilder.create( requireContext() )
            .setMessage( R.string.error_when_process )
            .setCancelable(false)
            .setPositiveButton(R.string.finish, this::onErrorDismissed)
            .show();
    }

    /**
     * Longest allowed selection in pixels, which is 30 seconds at the current zoom. The marker
     * handlers use it to pull the start marker along.
     */
    private int maxSelectionFrames()  {
        if (cachedMaxFrames <= 0) cachedMaxFrames = waveform.secondsToPixels(30);
        return cachedMaxFrames;
    }

    /**
     * Toggles playback: if already playing, it stops. Otherwise it starts from the pixel frame
     * converted to milliseconds. The end depends on where the frame lies: before the selection,
     * playback runs up to the selection start; after the selection, it runs to the end of the
     * file; inside the selection, it runs to the selection end. It returns silently while no
     * player exists.
     */
    private synchronized void startPlayback(int frame){
        if (playing) {
            stopPlayback();
            return;
        }
        if (player == null) return;
        try {
            playbackMinFrame = waveform.pixelsToMillisecs(frame);
            if (frame < startFrame) playbackEndFrame = waveform.pixelsToMillisecs(startFrame);
            else if (frame > endFrame) playbackEndFrame = waveform.pixelsToMillisecs(totalFrames);
            else playbackEndFrame = waveform.pixelsToMillisecs(endFrame);

            player.setOnCompletionListener(this::stopPlayback);
            playing = true;
            player.seekTo(playbackMinFrame);
            player.start();
            // Once playing is true, waveformDraw keeps calling updateLayout, which moves the
            // cursor and stops at playbackEndFrame.
            updateLayout();
            updatePlayButton();
        } catch (Exception e){
            AppLog.logException(e);
            showLoadError();
        }
    }

    /**
     * Installs a freshly decoded sound. It creates the player, resets scrolling and the title
     * cache, and selects from 0 to 30 seconds, trimmed to the file length. It then shows type,
     * sample rate, bitrate and duration in the info line.
     */
    private void setSoundFile(AudioSource soundFile) {
        this.soundFile = soundFile;
        player = new AudioStreamPlayer(this.soundFile);

        waveform.setSoundFile(soundFile);
        waveform.recomputeHeights(Utils.density);
        resetSelection();

        totalFrames = waveform.maxPos();
        cachedStartFrame = -1;
        cachedEndFrame = -1;
        dragging = false;
        scrollOffset = 0;
        targetScrollOffset = 0;
        scrollVelocity = 0;
        resetSelectionRange();
        // For a file shorter than 30 s, the selection ends at the file's last pixel.
        if (endFrame > totalFrames) endFrame = totalFrames;

        String fileInfo = soundFile.getFileType()
        + " • " + soundFile.getSampleRate() + " Hz • " + soundFile.getAvgBitrateKbps() + " Kbps • " + formatFrameTime(totalFrames) + " s"; // Format Duration
        infoLabel.setText(fileInfo);

        updateLayout();
    }

    private void resetSelectionRange() {
        startFrame = waveform.secondsToPixels(0);
        endFrame = maxSelectionFrames();
    }

    /**
     * Turns the pixel selection into seconds and then into the sound file's own frame units for
     * writing. The duration is rounded to whole seconds: 0.4 s rounds to 0 and is rejected as too
     * small, while 2.6 s is returned as 3.
     */
    private void saveClip() {
        if (playing) stopPlayback();
        final double startTime = waveform.pixelsToSeconds(startFrame);
        final double endTime = waveform.pixelsToSeconds(endFrame);

        final int startFrame = waveform.secondsToFrames(startTime);
        final int endFrame = waveform.secondsToFrames(endTime);

        final int duration = (int)(endTime - startTime + 0.5);
        if (duration == 0) showErrorCode(R.string.too_small_error);

        else {
            progressDialog = new ProgressDialog(requireContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.processing));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The listener is kept in a field because the task holds it only weakly.
            SaveClipTask saveTask = new SaveClipTask(startFrame, endFrame, saveListener = result -> onSaveFinished(duration, result));
            saveTask.execute(soundFile);
        }
    }

    /**
     * Writes frames [mStartFrame, mEndFrame) of the sound to a new file, trying .m4a first and
     * falling back to .wav. It then decodes the output again to prove it can be read. The result
     * is the File, or the Exception that stopped it.
     */
    private static final class SaveClipTask extends AsyncTask<AudioSource, Void, Object> {
        private final int mStartFrame, mEndFrame;
        private final WeakReference<SaveListener> mListRef;

        interface SaveListener {
            void onSaveResult(Object result);
        }

        SaveClipTask(int startFrame, int endFrame, SaveListener listener){
            mStartFrame = startFrame;
            mEndFrame = endFrame;
            mListRef = new WeakReference<>(listener);
        }

        // Progress of the verification read is ignored; reading always continues
        private static boolean acceptProgress(double fractionComplete) {
            return true;
        }

        @Override
        protected Object doInBackground(AudioSource... soundFiles) {
            AudioSource soundFile = soundFiles[0];

            boolean isError = false;
            File outFile = MediaFiles.createRandomMediaFile(".m4a", 14);
            try {
                // The third argument is a frame count, end minus start.
                soundFile.writeFile(outFile, mStartFrame, mEndFrame - mStartFrame);
            } catch (Exception e) {
                AppLog.logException(e);
                if (outFile.exists()) outFile.delete();
                isError = true;
            }
            // Any .m4a failure, including a partly written file, which is deleted above, leads to
            // a second attempt as WAV.
            if ( isError ){
                outFile = MediaFiles.createRandomMediaFile(".wav", 14);
                try {
                    soundFile.writeWavFile(outFile, mStartFrame, mEndFrame - mStartFrame);
                } catch (Exception e) {
                    if (outFile.exists()) outFile.delete();
                    AppLog.logException(e);
                    return e;
                }
            }

            try {
                // The decoded result is thrown away; only whether decoding throws matters, and an
                // exception makes the task return it instead of the file.
                AudioSource.create(outFile.getAbsolutePath(), fractionComplete -> acceptProgress(fractionComplete));
                return outFile;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (mListRef.get() == null) {
                if ( result instanceof File ) ((File) result).delete();
                return;
            }
            mListRef.get().onSaveResult(result);
        }
    }

    /**
     * Sets only the clamped scroll target. The following updateLayout passes ease scrollOffset
     * toward it.
     */
    private void scrollToFrameAndRefresh(int frame) {
        setScrollOffsetClamped(frame);
        updateLayout();
    }

    private void scrollToEndMarker() {
        // Aims to put the end marker in the middle of the view.
        scrollToFrameAndRefresh(endFrame - viewWidth / 2);
    }

    private void scrollToStartMarker() {
        scrollToFrameAndRefresh(startFrame - viewWidth / 2);
    }

    /**
     * Posted from updateLayout, so the marker reappears after the current layout pass.
     */
    private void showEndMarker() {
        endMarkerVisible = true;
        endMarker.setAlpha(1f);
    }

    private void showStartMarker() {
        startMarkerVisible = true;
        startMarker.setAlpha(1f);
    }

    /**
     * The original audio item is always returned. The path, duration and caption are added only
     * when not cancelled, and the success flag passed on is the inverse of canceled.
     */
    private void returnResult(boolean canceled, String rFile, int rDur) {
        Bundle args = new Bundle();
        args.putParcelable("audio_edit.extra_music", audioItem);
        if ( !canceled ) {
            args.putString("r_path", rFile);
            args.putInt("r_dur", rDur);
            args.putString(Intent.EXTRA_TEXT, caption);
        }

        dispatchResult(!canceled, args);

        refresh();
    }

    /**
     * Advances one animation step. It follows the playback cursor, applies fling decay or eases
     * toward the scroll target (skipped while a finger is down), and then positions both markers.
     * A marker whose right edge would be left of the view is hidden and pinned at x 0.
     */
    private void updateLayout(){
        if (playing) {
            // The player reports milliseconds. They are turned into a waveform pixel for the
            // cursor, and the view is aimed to keep the cursor centred.
            int frame = player.getCurrentPosition();
            int offset = waveform.millisecsToPixels(frame);
            waveform.setPlayback(offset);
            setScrollOffsetClamped(offset - viewWidth / 2);

            // Ends playback once the position reaches the chosen end.
            if ( frame >= playbackEndFrame ) stopPlayback();
        }

        if (!dragging) {
            if (scrollVelocity != 0) {
                int offset = scrollVelocity / 30;
                if (scrollVelocity > ZOOM_OUT_DEC) scrollVelocity -= ZOOM_OUT_DEC;
                else if (scrollVelocity < -ZOOM_OUT_DEC) scrollVelocity += ZOOM_OUT_DEC;
                else scrollVelocity = 0;

                scrollOffset += offset;
                // Stops the fling when the view's centre would pass the last pixel, or when the
                // left edge would go below 0.
                if ( scrollOffset + viewWidth/2 > totalFrames ) {
                    scrollOffset = totalFrames - viewWidth/2;
                    scrollVelocity = 0;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    scrollVelocity = 0;
                }

                targetScrollOffset = scrollOffset;
            } else {
                // Move a tenth of the remaining distance, at least one pixel
                int offsetDelta = targetScrollOffset - scrollOffset;
                // Moves one tenth of the remaining distance, but at least one pixel. For example,
                // a gap of 250 moves 25, a gap of 7 moves 1, and a gap of -3 moves -1.
                if (offsetDelta > 10) offsetDelta = offsetDelta / 10;
                else if (offsetDelta <= 10 && offsetDelta > 0) offsetDelta = 1;
                else if (offsetDelta >= -10 && offsetDelta < 0) offsetDelta = -1;
                else offsetDelta = offsetDelta / 10;

                scrollOffset += offsetDelta;
            }
        }

        waveform.setParameters(startFrame, endFrame, scrollOffset);
        waveform.invalidate();

        // Left edge of the start marker in view coordinates, shifted left by its artwork offset.
        int startX = startFrame - scrollOffset - markerOffsetStart;
        if ( startX + startMarker.getWidth() >= 0 ) {
            if ( !startMarkerVisible )
                Utils.postWithDelay( this::showStartMarker, 0);

        }
        else {
            if ( startMarkerVisible ) {
                startMarker.setAlpha(0f);
                startMarkerVisible = false;
            }
            startX = 0;
        }

        // The end marker's right side sits markerOffsetEnd past the end pixel.
        int endX = endFrame - scrollOffset - endMarker.getWidth() + markerOffsetEnd;
        if ( endX + endMarker.getWidth() >= 0 ) {
            if ( !endMarkerVisible )
                Utils.postWithDelay( this::showEndMarker, 0 );
        } else {
            if ( endMarkerVisible ) {
                endMarker.setAlpha(0f);
                endMarkerVisible = false;
            }
            endX = 0;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(startX, markerTopMargin, -startMarker.getWidth(), -startMarker.getHeight());
        startMarker.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The end marker's top is placed so that its bottom sits markerBottomMargin above the
        // waveform's bottom.
        params.setMargins(endX, waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomMargin , -startMarker.getWidth(), -startMarker.getHeight());

        endMarker.setLayoutParams(params);

        updateTitle();
    }

    /**
     * Rebuilds the title only when a bound has moved since the last call. For example, a start of
     * 65000 ms and an end of 95500 ms show "01:05 - 01:35 (30 sec)", with the length truncated to
     * whole seconds.
     */
    private void updateTitle(){
        if (waveform == null || !waveform.isInitialized()) return;
        boolean startChanged = false;
        boolean endChanged = false;
        if (cachedStartFrame != startFrame) {
            cachedStartFrame = startFrame;
            startTimeMs = waveform.pixelsToMillisecs(startFrame);
            startChanged = true;
        }
        if (cachedEndFrame != endFrame) {
            cachedEndFrame = endFrame;
            endTimeMs = waveform.pixelsToMillisecs(endFrame);
            endChanged = true;
        }

        if (!startChanged && !endChanged) return;

        long length = (endTimeMs - startTimeMs) / 1000;

        toolbar2.setTitle(DateUtils.formatElapsedTime(startTimeMs/1000) + " - " + DateUtils.formatElapsedTime(endTimeMs/1000) + " ("+length+" sec)" );
    }

    /// WaveformListener
    @Override
    public void waveformZoomIn() { }
    @Override
    public void waveformDraw() {
        // Keeps the animation running from the draw loop: updateLayout is called while easing
        // toward a target that keys are not driving, while playing, or while a fling has velocity
        // left.
        viewWidth = waveform.getMeasuredWidth();
        if ((targetScrollOffset != scrollOffset && !userScrolling || playing) || scrollVelocity != 0)
            updateLayout();
    }
    @Override
    public void waveformTouchStart(float x) {
        dragging = true;
        dragDownX = x;
        scrollAtDragStart = scrollOffset;
        scrollVelocity = 0;
        touchDownTime = nowMillis();
    }

    @Override
    public void waveformTouchMove(float x) {
        // Dragging left scrolls forward. For example, a press at x 300 moved to x 200 adds 100 to
        // the starting offset, clamped to the file.
        float delta = dragDownX - x;
        scrollOffset = clampFrame((int)(scrollAtDragStart + delta));
        updateLayout();
    }

    @Override
    public void waveformFling(float velocity) {
        dragging = false;
        targetScrollOffset = scrollOffset;
        scrollVelocity = (int)-velocity;
        updateLayout();
    }

    @Override
    public void waveformTouchEnd() {
        dragging = false;
        targetScrollOffset = scrollOffset;
        if ( nowMillis() - touchDownTime < 300 ) { /// Touch
            if (playing) {
                int touchFrame = (int)(dragDownX + scrollOffset);
                int seekFrame = waveform.pixelsToMillisecs( touchFrame );
                if (seekFrame < playbackMinFrame || seekFrame >= playbackEndFrame)
                    stopPlayback();
                else player.seekTo(seekFrame);
            } else startPlayback( (int)(dragDownX + scrollOffset) );
        }
    }

    /// MarkerListener
    @Override
    public boolean isMarkerLocked() { return false; }
    @Override
    public boolean isSelectionLocked() { return false; }
    @Override
    public void markerEnter(MarkerView marker) {  }
    @Override
    public void markerTouchStart(MarkerView marker, float inX) {
        dragging = true;
        dragDownX = inX;
        dragStartStart = startFrame;
        dragStartEnd = endFrame;
        if ( player != null && player.isActivelyPlaying() ) stopPlayback();
    }
    @Override
    public void markerTouchMove(MarkerView marker, float inX) {
        float deltaX =  inX - dragDownX;
        if (marker == startMarker) {
            startFrame = clampFrame((int)(dragStartStart + deltaX));
            endFrame = clampFrame((int)(dragStartEnd + deltaX));
        } else {
            endFrame = clampFrame((int)(dragStartEnd + deltaX));
            if (endFrame < startFrame) endFrame = startFrame;
            else if (endFrame - startFrame > maxSelectionFrames())
                    startFrame = endFrame - maxSelectionFrames();
        }
        updateLayout();
    }

    @Override
    public void markerTouchEnd( MarkerView marker) {
        dragging = false;
        if (marker == startMarker) scrollToStartMarker();
        else  scrollToEndMarker();
    }

    @Override
    public void markerFocus(MarkerView marker) {
        userScrolling = false;
        if (marker == startMarker)
            scrollToStartMarkerOffset();
        else scrollToEndMarkerOffset();
        Utils.postWithDelay(this::updateLayout, 100);
    }

    @Override
    public void markerRight(MarkerView marker, int x) {
        userScrolling = true;
        if (marker == startMarker) {
            int deltaMax = totalFrames - startFrame;
            if (x > deltaMax) x = deltaMax;

            startFrame += x;
            int adjustX = endFrame + (x);
            if (adjustX > totalFrames) endFrame = totalFrames;
            else endFrame += x;

            scrollToStartMarker();
        }
        if (marker == endMarker) {
            int delta = totalFrames - endFrame;
            if (x > delta) x = delta;
            endFrame += x;
            if (endFrame - startFrame > maxSelectionFrames())
                startFrame = endFrame - maxSelectionFrames();
            scrollToEndMarker();
        }
        updateLayout();
    }

    @Override
    public void markerLeft(MarkerView marker, int x) {
        userScrolling = true;
        if (marker == startMarker) {
            int deltaOld = startFrame;
            startFrame = clampFrame(startFrame - x);
            endFrame = clampFrame(endFrame - (deltaOld - startFrame));
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            if (endFrame == startFrame) {
                int tmp = clampFrame(startFrame - x);
                startFrame = tmp;
                endFrame = tmp;
            } else {
                endFrame = clampFrame(endFrame - x);
                if (endFrame < startFrame) endFrame = startFrame;
            }
            scrollToEndMarker();
        }
        updateLayout();
    }

    @Override
    public void markerKeyUp() {
        userScrolling = false;
        updateLayout();
    }

    /**
     * Limits a pixel to the range 0 to totalFrames.
     */
    private int clampFrame(int frame) {
        if (frame < 0) return 0;
        if (frame > totalFrames) return totalFrames;
        return frame;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Close if no audio item was passed
        audioItem = getArguments().getParcelable("audio_edit.extra_music");
        if ( audioItem == null || Utils.isBlank(audioItem.path) )
            refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    protected View createContentView( LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Context context = parent.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setBackgroundColor(Color.BLACK);
        root.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout waveParent = new RelativeLayout(context);
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        params.bottomMargin = params.topMargin = Utils.dpToPxRounded(16);
        root.addView(waveParent, params);
        waveform = new WaveformView(context);
        waveParent.addView(waveform, new RelativeLayout.LayoutParams(-1, -1));

        MarkerView marker;
        // Index 0 becomes the start marker with the left artwork, and index 1 the end marker.
        for(int i=0;i<2;++i) {
            marker = new MarkerView(context);
            waveParent.addView(marker, new RelativeLayout.LayoutParams(-2, -2));
            marker.setImageResource( i==0 ? R.drawable.marker_left : R.drawable.marker_right );
            if ( i==0 ) startMarker=marker;
            else endMarker=marker;
        }

        LinearLayout buttons = new LinearLayout(context);
        root.addView( buttons, LayoutParamsFactory.createLinear(MATCH_PARENT, Utils.dpToPxRounded(88)) );
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        ImageButton button;
        // Buttons are, in order: zoom out, replay 5 s, play/pause, forward 5 s, zoom in. The
        // middle one is 64 dp with side margins, and the others are 56 dp.
        for(int i=0;i<5;++i){
            button = new ImageButton(context);
            params = new LinearLayout.LayoutParams(Utils.dpToPxRounded(i == 2 ? 64 : 56), Utils.dpToPxRounded(i == 2 ? 64 : 56));
            if ( i == 2 ) params.setMargins(Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8), 0);
            buttons.addView( button, params);
            button.setBackgroundResource(R.drawable.touch_highlight_background);
            switch (i){
                case 0:
                    button.setImageResource(R.drawable.ic_zoom_out_white_36dp);
                    zoomOutButton = button;
                    break;
                case 1 :
                    button.setImageResource(R.drawable.ic_replay_5_white_36dp);
                    replayButton = button;
                    break;
                case 2:
                    button.setImageResource(R.drawable.round_play_arrow_black_48);
                    playPauseButton = button;
                    button.setColorFilter(Color.WHITE);
                    break;
                case 3:
                    button.setImageResource(R.drawable.ic_forward_5_white_36dp);
                    forwardButton = button;
                    break;
                case 4:
                    button.setImageResource(R.drawable.ic_zoom_in_white_36dp);
                    zoomInButton = button;
                    break;
            }
        }

        captionField = new SmileyEditText(context);
        root.addView(captionField, LayoutParamsFactory.createLinear(-1, Utils.dpToPxRounded(52)));
        captionField.setBackground(null);
        captionField.setEllipsize(TextUtils.TruncateAt.END);
        captionField.setFocusable(false);
        captionField.setHint(R.string.add_caption);
        captionField.setMaxLines(1);
        captionField.setPadding(Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0);
        captionField.setTextColor(Color.WHITE);
        captionField.setHintTextColor(0xEEFFFFFF);
        captionField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

        View bottomDivider1 = new View(context);
        root.addView( bottomDivider1, LayoutParamsFactory.createLinear(MATCH_PARENT, 1) );
        bottomDivider1.setBackgroundColor(0xFF666677);

        addCaptionButton = new MaterialButton(context);

        root.addView( addCaptionButton, LayoutParamsFactory.createLinearWithMargins(MATCH_PARENT, Utils.dpToPxRounded(56), 0, Utils.dpToPxRounded(16),Utils.dpToPxRounded(8), Utils.dpToPxRounded(16), Utils.dpToPxRounded(8)) );
        addCaptionButton.setText( R.string.add_to_my_story );

        View bottomDivider2 = new View(context);
        root.addView( bottomDivider2, LayoutParamsFactory.createLinear(MATCH_PARENT, 1) );
        bottomDivider2.setBackgroundColor(0xFF666677);

        infoLabel = new TextView(context);
        root.addView( infoLabel, LayoutParamsFactory.createLinearWithMargins(MATCH_PARENT, Utils.dpToPxRounded(40), 0, Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0) );
        infoLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_outline_grey_500_18dp, 0, 0, 0);
        infoLabel.setCompoundDrawablePadding(Utils.dpToPxRounded(6));
        infoLabel.setTextColor( ColorUtils.getResolvedColor(R.color.grey_500) );
        infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        infoLabel.setGravity(Gravity.CENTER_VERTICAL);

        return root;
    }

    /**
     * Decodes the file in the background and is itself the progress listener given to
     * AudioSource.create. Every callback first checks that the weakly held screen listener still
     * exists.
     */
    private static class LoadSoundTask extends AsyncTask<String, Double, AudioSource> implements AudioSource.ProgressListener {

        private final WeakReference<LoadListener> listenerRef;
        private long lastPublishTime;
        interface LoadListener {
            void onProgress(Double fractionComplete);
            void onLoadCancelled();
            void onLoadFinished(AudioSource result);
        }
        LoadSoundTask(LoadListener listener) {
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public boolean publishFrameProgress(double fractionComplete) {
            if (listenerRef.get() == null) return false;
            publishProgress(fractionComplete);
            return !isCancelled();
        }

        @Override
        protected AudioSource doInBackground(String... params) {
            try {
                return AudioSource.create(params[0], this);
            } catch ( IOException | AudioSource.SoundFileException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(AudioSource result) {
            super.onPostExecute(result);
            if ( listenerRef.get() == null ) return;
            listenerRef.get().onLoadFinished(result);
        }
        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            if (listenerRef.get() == null) return;

            if (System.currentTimeMillis() - lastPublishTime < 100) return;
            lastPublishTime = System.currentTimeMillis();
            listenerRef.get().onProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listenerRef.get() == null) return;

            listenerRef.get().onLoadCancelled();
        }
    }

    /**
     * Cancels with interruption allowed. The task then reports through onCancelled.
     */
    private void cancelLoadTask(DialogInterface dialogInterface) {
        if ( loadTask != null )
            loadTask.cancel(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int zoomLevel = waveform.getZoomLevel();
        super.onConfigurationChanged(newConfig);

        setupViews();

        Utils.postWithDelay( () -> restoreZoomLevel(zoomLevel), 500);
    }

    // Called when the zoom in button is clicked
    public void resetSelection() {
        // Zooms in, then takes the selection, size and offset from the waveform, which has
        // rescaled them to the new zoom.
        cachedMaxFrames = -1;
        waveform.zoomIn();
        startFrame = waveform.getStart();
        endFrame = waveform.getEnd();
        totalFrames = waveform.maxPos();
        // The target is set equal to the offset, so that no easing runs after the zoom.
        targetScrollOffset = scrollOffset = waveform.getOffset();
        updateLayout();
    }

    // Called when the zoom out button is clicked
    public void undoSelection() {
        // Same as resetSelection, but zooming out.
        cachedMaxFrames = -1;
        waveform.zoomOut();
        startFrame = waveform.getStart();
        endFrame = waveform.getEnd();
        totalFrames = waveform.maxPos();
        targetScrollOffset = scrollOffset = waveform.getOffset();
        updateLayout();
    }

    private void scrollToStartMarkerOffset() {
        setScrollOffsetClamped(startFrame - viewWidth / 2);
    }

    private void scrollToEndMarkerOffset() {
        setScrollOffsetClamped(endFrame - viewWidth / 2);
    }

    /**
     * Sets only targetScrollOffset, keeping the view's centre within the file and its left edge at
     * 0 or more. For example, with width 400 and 1000 total pixels, a target of 900 becomes 800.
     * The call is ignored while a finger is dragging.
     */
    private void setScrollOffsetClamped(int offset) {
        if ( dragging ) return;

        targetScrollOffset = offset;
        if ( targetScrollOffset + viewWidth/2 > totalFrames )
            targetScrollOffset = totalFrames - viewWidth/2;
        if (targetScrollOffset < 0)
            targetScrollOffset = 0;
    }

}
