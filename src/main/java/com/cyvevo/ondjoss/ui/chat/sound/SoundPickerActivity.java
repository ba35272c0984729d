/*
 * Lets the user browse, preview and pick audio tracks, then returns the picked items to the caller
 * as a parcelable list. The activity acts as a passive view: the presenter, built in onCreate from
 * the chat and recipient ids, decides what clicks, sheet changes, back presses and searches mean,
 * and calls back into the view methods to load, play, select, show errors or return the result. A
 * single MediaPlayer is created lazily on the first play and released when a new track loads, on
 * releasePlayer, or when the activity finishes. While audio plays, a handler-posted runnable
 * refreshes the elapsed time and seek bar every 100 ms. A player sheet and a selection-mode action
 * sheet push the list up with padding as they slide, and the inner adapter owns the set of
 * selected tracks.
 */
package com.cyvevo.ondjoss.ui.chat.sound;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.app.base.BaseActivity;
import com.cyvevo.ondjoss.data.manager.media.audio.AudioItem;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.SystemServices;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.rows.SoundPickerItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundPickerActivity extends BaseActivity implements SoundPickerView {
    /**
     * Set while the user drags the seek bar, so the progress runnable leaves the thumb alone until
     * the drag ends.
     */
    private final AtomicBoolean isSeeking = new AtomicBoolean(false);
    private TextView selectionCountText;
    private BottomSheetBehavior<FrameLayout> actionModeSheet;
    private TextView durationText;
    private ImageButton playButton;
    private BottomSheetBehavior<FrameLayout> persistentSheet;
    private RecyclerView trackList;
    private FrameLayout listParentFrame;
    /**
     * Null until the first togglePlayback and again after each release; stopPlayback itself does
     * no null check, so every caller reaches it only with a live player.
     */
    private MediaPlayer mediaPlayer;
    private SoundPickerAdapter adapter;
    private SoundPickerPresenter<SoundPickerView> presenter;
    private SeekBar progressBar;
    private TextView artistText;
    private TextView sizeText;
    private TextView titleText;
    private ImageView coverView;
    private View overlayView;
    /**
     * Runs on AppShell.handler and reposts itself every 100 ms; startPlayback posts it and
     * stopPlayback removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the player is gone the loop ends itself instead of rescheduling.
            if (SoundPickerActivity.this.mediaPlayer == null){
                AppShell.handler.removeCallbacks(progressUpdater);
                return;
            }
            long currentPosition = (long) SoundPickerActivity.this.mediaPlayer.getCurrentPosition();
            String formatted = DateUtils.formatElapsedTime(currentPosition / 1000);
            SoundPickerActivity.this.durationText.setText(formatted);
            // Progress is the played fraction scaled by 1000 for the bar; e.g. 30000 ms into a
            // 120000 ms track gives 0.25 and a bar value of 250.
            float progress = ((float) currentPosition) / ((float) SoundPickerActivity.this.mediaPlayer.getDuration());
            if (!SoundPickerActivity.this.isSeeking.get()) {
                SoundPickerActivity.this.progressBar.setProgress((int) (1000.0f * progress));
            }
            AppShell.handler.postDelayed(SoundPickerActivity.this.progressUpdater, 100);
            FastLog.e("Updating progress " + progress);
        }
    };
    private TextView emptyView;

    /**
     * Builds the toolbar search view with no submit button and restyles its inner text field with
     * the app's font, padding and theme colours.
     */
    private SearchView createSearchView() {
        SearchView searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(false);
        EditText editText = searchView.findViewById(R.id.search_src_text);
        editText.setHint(R.string.action_search);
        editText.setTypeface(FontUtils.regular());
        editText.setPadding(0, 0, 0, 0);
        editText.setTextColor(ThemeColors.get(ThemeColors.textPrimary));
        editText.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));
        return searchView;
    }

    /**
     * Asks any app that can open audio content for files, local only; multiple selection is
     * requested only on API 18 and above. The result returns through onActivityResult with request
     * code 1 and is passed on to the presenter.
     */
    private boolean onBrowseClicked(MenuItem menuItem) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("audio/*");
        if (Build.VERSION.SDK_INT >= 18) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        intent.addCategory("android.intent.category.OPENABLE");
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            showMessage(R.string.no_app_found_for_that);
        }
        return true;
    }

    private void onSendClicked(View view) {
        this.presenter.onSendClicked();
    }

    private void onActionCloseClicked(View view) {
        this.presenter.onActionModeClosed();
    }

    private void onActionSendClicked(View view) {
        // Passes the adapter's own selection set itself to the presenter.
        this.presenter.onSendSelected(this.adapter.selectedTracks);
    }

    private void onPlayClicked(View view) {
        SoundPickerPresenter<SoundPickerView> soundPickerPresenter = this.presenter;
        MediaPlayer player = this.mediaPlayer;
        // The presenter learns whether audio is currently playing; a missing player counts as not
        // playing.
        soundPickerPresenter.onPlayClicked(player != null && player.isPlaying());
    }

    private void onPlaybackCompleted(MediaPlayer player) {
        this.presenter.onPlaybackCompleted();
    }

    private void stopPlayback() {
        // Undoes the window flag added in startPlayback, resets the play icon and ends the
        // progress loop.
        getWindow().clearFlags(128);
        // Pausing keeps the prepared player, so a later start in togglePlayback resumes from the
        // same position.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
        this.playButton.setImageResource(2131231309);
        AppShell.handler.removeCallbacks(this.progressUpdater);
    }

    private void applyStatusBarTint() {
        // The status bar colour is set on API 21 and above; on API 23 and above the dark or light
        // status-bar style follows the presenter's theme flag.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeColors.get(ThemeColors.statusBar));
            if (Build.VERSION.SDK_INT >= 23) {
                if (this.presenter.isDefaultTheme()) {
                    WindowUtils.applyDarkStatusBar(this);
                } else {
                    WindowUtils.applyLightStatusBar(this);
                }
            }
        }
    }

    private void startPlayback() {
        // Paired with clearFlags in stopPlayback; the progress loop is posted at once rather than
        // after a delay.
        getWindow().addFlags(128);
        this.mediaPlayer.start();
        AppShell.handler.post(this.progressUpdater);
    }

    // Returns true when the holder is missing or already shows its selection
    private boolean updateSelectionState(RecyclerView.ViewHolder holder) {
        if (holder == null) {
            return true;
        }
        // The cast holds because onCreateViewHolder only creates SoundItemHolder instances.
        SoundPickerAdapter.SoundItemHolder soundItemHolder = (SoundPickerAdapter.SoundItemHolder) holder;
        // The row's selection look follows the presenter's mode; outside selection mode every row
        // is unchecked.
        soundItemHolder.setActive(this.presenter.isSelectionMode());
        if (this.presenter.isSelectionMode()) {
            // In selection mode the check mirrors whether this holder's track is in the adapter's
            // set; a row already checked for a selected track returns early without another
            // setChecked.
            AudioItem trackAt = this.adapter.getTrackAt(soundItemHolder.j());
            boolean contains = this.adapter.selectedTracks.contains(trackAt);
            if (contains && soundItemHolder.isChecked()) {
                return true;
            }
            soundItemHolder.setChecked(contains);
        } else {
            soundItemHolder.setChecked(false);
        }
        return false;
    }

    @Override
    public void onStopRequested() {
        // The pause path resets the window flag, icon and progress loop first; the player is then
        // stopped but kept, not released.
        if (this.mediaPlayer != null) {
            stopPlayback();
            this.mediaPlayer.stop();
        }
    }

    @Override
    public void onTrackSelected(AudioItem audioItem, int i) {
        // Toggles the track in the set, then refreshes the holder that trackList.a0(i) returns;
        // updateSelectionState ignores a null holder.
        this.adapter.toggleSelection(audioItem);
        updateSelectionState(this.trackList.a0(i));
    }

    @Override
    public void onSheetAction(boolean z, AudioItem audioItem) {
        // true resets the selection, sends the player sheet to state 5 through collapseSheet,
        // moves the action sheet to state 3 and makes the pressed track the first selected one;
        // false clears the selection and moves the action sheet to state 5.
        if(z) {
            this.adapter.selectedTracks.clear();
            collapseSheet();
            actionModeSheet.S(3);
            adapter.toggleSelection(audioItem);

        } else {
            this.adapter.selectedTracks.clear();
            actionModeSheet.S(5);
        }
    }

    @Override
    public void returnSelection(ArrayList<AudioItem> arrayList) {
        Intent intent = new Intent();
        // The chosen items go back under extra_selected_music with result code -1, and the picker
        // closes.
        intent.putParcelableArrayListExtra("extra_selected_music", arrayList);
        setResult(-1, intent);
        finish();
    }

    @Override
    public void collapseSheet() {
        persistentSheet.S(5);
    }

    @Override
    public void setMusicVolume() {
        int streamVolume = SystemServices.audioManager().getStreamVolume(3);
        float streamMaxVolume = (float) SystemServices.audioManager().getStreamMaxVolume(3);
        MediaPlayer player = this.mediaPlayer;
        // Playback drops to half the stream volume's share of its maximum; e.g. volume 6 of 15
        // gives 6 / 15 / 2 = 0.2 on both channels. Without a player nothing changes.
        float i = ((float) streamVolume) / streamMaxVolume / 2.0f;
        if (player != null) {
            player.setVolume(i, i);
        }
    }

    /**
     * Wires every view and listener once from onCreate, after the presenter exists, and ends by
     * telling the presenter the view is ready.
     */
    protected void setupViews() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ResourceUtils.getColor(R.color.black));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.getClass();
        ((ActionBar) actionBar).v(true);
        ((TextView) toolbar.getChildAt(1)).setTypeface(FontUtils.medium());
        if (this.presenter.isMultiSelectEnabled()) {
            toolbar.setSubtitle((CharSequence) getString(R.string.hold_for_multi_selection));
            ((TextView) toolbar.getChildAt(2)).setTextSize(1, 12.0f);
            ((TextView) toolbar.getChildAt(2)).setTypeface(FontUtils.regular());
        }
        this.listParentFrame = findViewById(R.id.list_parent_frame);
        this.trackList = findViewById(R.id.list);
        this.trackList.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, check-state updates on rows show no change animation; fixed size
        // lets adapter changes skip resizing the list itself.
        this.trackList.setItemAnimator(null);
        this.trackList.setHasFixedSize(true);
        // The adapter is stored in the field and attached at once, so getAdapter() in showTracks
        // and the search listener returns this same instance.
        this.trackList.setAdapter(this.adapter = new SoundPickerAdapter());
        this.emptyView = findViewById(R.id.empty_view);
        this.emptyView.setTypeface(FontUtils.regular());
        FrameLayout playerSheet = findViewById(R.id.persistent_sheet);
        this.persistentSheet = BottomSheetBehavior.from(playerSheet);
        this.sizeText = playerSheet.findViewById(R.id.size_tv);
        this.coverView = playerSheet.findViewById(R.id.cover_view);
        this.overlayView = playerSheet.findViewById(R.id.overlay_view);
        this.sizeText.setTypeface(FontUtils.medium());
        this.durationText = playerSheet.findViewById(R.id.duration_tv);
        this.durationText.setTypeface(FontUtils.regular());
        this.artistText = playerSheet.findViewById(R.id.artist_tv);
        this.artistText.setTypeface(FontUtils.regular());
        this.titleText = playerSheet.findViewById(R.id.title_tv);
        this.titleText.setTypeface(FontUtils.bold());
        this.playButton = playerSheet.findViewById(R.id.play_btn);
        FrameLayout frameLayout = playerSheet.findViewById(R.id.send_button);
        ((TextView) frameLayout.getChildAt(0)).setTypeface(FontUtils.bold());
        this.progressBar = playerSheet.findViewById(R.id.progress_bar);
        frameLayout.setOnClickListener(view -> onSendClicked(view));
        // The player sheet starts in state 5; in this class only loadTrack moves it to state 3.
        this.persistentSheet.S(5);
        this.persistentSheet.N(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float f) {
                // Bottom padding follows sheet height times slide offset, pushing the list up as
                // the sheet moves; e.g. a 300 px sheet at offset 0.5 pads 150 px.
                SoundPickerActivity.this.listParentFrame.setPadding(0, 0, 0, (int) (((float) view.getMeasuredHeight()) * f));
            }

            @Override
            public void onStateChanged(View view, int state) {
                // The presenter decides what each player-sheet state means.
                SoundPickerActivity.this.presenter.onPlayerSheetStateChanged(state);
            }
        });
        FrameLayout actionSheet = findViewById(R.id.action_mode_sheet);
        this.actionModeSheet = BottomSheetBehavior.from(actionSheet);
        this.actionModeSheet.S(5);
        this.actionModeSheet.N(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float f) {
                // Same padding rule as the player sheet; both sheets write to the same frame, so
                // the one that slides last sets the padding.
                SoundPickerActivity.this.listParentFrame.setPadding(0, 0, 0, (int) (((float) view.getMeasuredHeight()) * f));
            }

            @Override
            public void onStateChanged(View view, int state) {
                SoundPickerActivity.this.presenter.onActionSheetStateChanged(state);
            }
        });
        ImageButton closeButton = actionSheet.findViewById(R.id.am_close_btn);
        this.selectionCountText = actionSheet.findViewById(R.id.am_count_tv);
        this.selectionCountText.setTypeface(FontUtils.regular());
        ImageButton sendButton = actionSheet.findViewById(R.id.am_send_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SoundPickerActivity.this.onActionCloseClicked(view);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SoundPickerActivity.this.onActionSendClicked(view);
            }
        });
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the runnable from moving the thumb while it is being dragged.
                SoundPickerActivity.this.isSeeking.set(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (SoundPickerActivity.this.mediaPlayer != null) {
                    // The release point maps to the same fraction of the track; e.g. 250 of a 1000
                    // maximum on a 120000 ms track seeks to 30000 ms.
                    float progress = ((float) seekBar.getProgress()) / ((float) seekBar.getMax());
                    SoundPickerActivity.this.mediaPlayer.seekTo((int) (((float) SoundPickerActivity.this.mediaPlayer.getDuration()) * progress));
                }
                // Cleared even when there is no player, so later progress updates are not blocked.
                SoundPickerActivity.this.isSeeking.set(false);
            }
        });
        // Non-default themes recolour the window, status bar, navigation icon, toolbar texts,
        // action bar background and empty view from ThemeColors.
        if (!this.presenter.isDefaultTheme()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.get(ThemeColors.windowBackground));
            applyStatusBarTint();
            if (toolbar.getNavigationIcon() != null) {
                // mutate() gives this icon its own drawable state, so the tint does not spread to
                // other uses of the same drawable.
                toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.get(ThemeColors.iconTint), PorterDuff.Mode.SRC_IN));
            }
            toolbar.setTitleTextColor(ThemeColors.get(ThemeColors.textPrimary));
            toolbar.setSubtitleTextColor(ThemeColors.get(ThemeColors.textSecondary));
            getSupportActionBar().s(new ColorDrawable(ThemeColors.get(ThemeColors.actionBarBackground)));
            this.emptyView.setTextColor(ThemeColors.get(ThemeColors.textSecondary));
        }
        this.playButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SoundPickerActivity.this.onPlayClicked(view);
            }
        });
        // Called last so every view the presenter may touch is already bound.
        this.presenter.onViewReady();
    }

    @Override
    public void showSelectionCount(int i) {
        TextView textView = this.selectionCountText;
        Resources resources = getResources();
        Object[] formatArgs = new Object[1];
        formatArgs[0] = Integer.valueOf(i);
        // i both picks the plural form and fills the string's placeholder.
        textView.setText(resources.getQuantityString(R.plurals._d_audio_selected_s, i, formatArgs));
    }

    @Override
    public void showError(int i, String str) {
        this.emptyView.setVisibility(0);
        this.trackList.setVisibility(8);
        // With a detail string the resource is formatted with it; otherwise the resource text is
        // shown unchanged.
        if (str != null) {
            this.emptyView.setText(getString(i, str));
        } else {
            this.emptyView.setText(i);
        }
    }

    @Override
    public void loadTrack(AudioItem audioItem, String str) {
        // Loading a track always discards the old player; a new one is only built on the next
        // togglePlayback, so this shows the track's details without starting audio.
        this.progressBar.setProgress(0);
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            if (player.isPlaying()) {
                stopPlayback();
            }
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.sizeText.setText(str);
        this.durationText.setText(DateUtils.formatElapsedTime(audioItem.duration));
        this.titleText.setText(audioItem.title);
        this.artistText.setText(audioItem.artist);
        this.playButton.setImageResource(2131231309);
        this.persistentSheet.S(3);
        // The overlay stays fully opaque and the cover is cleared until showCover supplies an
        // image and drops the overlay to 0.4 alpha.
        this.overlayView.setAlpha(1.0f);
        this.coverView.setImageDrawable((Drawable) null);
    }

    @Override
    public void showTracks(List<AudioItem> list) {
        this.emptyView.setVisibility(8);
        this.trackList.setVisibility(0);
        // If no adapter is attached, the tracks are dropped after the visibility change.
        SoundPickerAdapter soundPickerAdapter = (SoundPickerAdapter) this.trackList.getAdapter();
        if (soundPickerAdapter == null) {
            return;
        }
        // setTracks keeps the given list reference and rebinds every row.
        soundPickerAdapter.setTracks(list);
    }

    @Override
    public void restoreVolume() {
        // The stream volume index itself is applied to both channels; without a player nothing
        // happens.
        int streamVolume = SystemServices.audioManager().getStreamVolume(3);
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            float f = (float) streamVolume;
            player.setVolume(f, f);
        }
    }

    @Override
    public void showCover(Drawable drawable) {
        this.overlayView.setAlpha(0.4f);
        this.coverView.setImageDrawable(drawable);
    }

    @Override
    public void togglePlayback(AudioItem audioItem) throws IOException {
        // Three cases: with no player, a new one is built, prepared for this track and started; a
        // playing player is paused and the method returns; a paused player resumes. audioItem is
        // read only when a player is built.
        MediaPlayer player = this.mediaPlayer;
        if (player == null) {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(3);
            this.mediaPlayer.setDataSource(audioItem.path);
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    SoundPickerActivity.this.onPlaybackCompleted(mediaPlayer);
                }
            });
            // prepare() blocks until the source is ready; an IOException from it or from
            // setDataSource reaches the caller before playback starts.
            this.mediaPlayer.prepare();
        } else if (player.isPlaying()) {
            stopPlayback();
            return;
        }
        startPlayback();
        // The icon is switched only on the start path; the pause path resets it inside
        // stopPlayback.
        this.playButton.setImageResource(2131231051);
    }

    @Override
    public void pausePlayback() {
        if (this.mediaPlayer != null) {
            stopPlayback();
        }
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // The base class sees each result first, then the presenter handles it, including request
        // code 1 from the browse action.
        this.presenter.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        // The presenter gets first say; a true return consumes the back press.
        if (!this.presenter.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sound_picker);
        // Both ids default to 0 when the extra is missing and go to the presenter before
        // setupViews, which reads it.
        long longExtra = getIntent().getLongExtra("chat_id", 0);
        long longExtra2 = getIntent().getLongExtra("recipient_id", 0);
        this.presenter = new SoundPickerPresenter(this, longExtra, longExtra2);
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add(R.string.action_search);
        searchItem.setIcon(2131231082);
        SearchView createSearchView = createSearchView();
        // The search edit frame loses its side margins and the search plate its background, so the
        // field sits flush in the toolbar.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((LinearLayout) createSearchView.findViewById(R.id.search_edit_frame)).getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        createSearchView.findViewById(R.id.search_plate).setBackgroundColor(0);
        searchItem.setActionView(createSearchView);
       searchItem.setShowAsAction(10);
        createSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean i(String str) {
                // setFilter only stores the text; rows use it through bindWithQuery the next time
                // they bind, and the presenter then acts on the query.
                SoundPickerAdapter soundPickerAdapter = (SoundPickerAdapter) SoundPickerActivity.this.trackList.getAdapter();
                if (soundPickerAdapter != null) {
                    soundPickerAdapter.setFilter(str);
                }
                SoundPickerActivity.this.presenter.onSearchQuery(str);
                return true;
            }

            @Override
            public boolean m(String str) {
                // m never handles the text and always returns false.
                return false;
            }
        });
        MenuItem browseItem = null;
        // The browse action exists only when multi-select is enabled, so browseItem can still be
        // null when the icons are tinted below.
        if (this.presenter.isMultiSelectEnabled()) {
            browseItem = menu.add(R.string.browse).setIcon(2131231096).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    return SoundPickerActivity.this.onBrowseClicked(menuItem);
                }
            }).setShowAsActionFlags(2);
        }
        if (!this.presenter.isDefaultTheme()) {
            searchItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.get(ThemeColors.iconTint), PorterDuff.Mode.SRC_IN));
            if (browseItem != null) {
                browseItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.get(ThemeColors.iconTint), PorterDuff.Mode.SRC_IN));
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.presenter.onPause();
        MediaPlayer player = this.mediaPlayer;
        // Any playback pauses when the activity leaves the foreground; the player is released only
        // when the activity is finishing, so coming back resumes from the paused position.
        if (player != null && player.isPlaying()) {
            stopPlayback();
        }
        if (isFinishing() && this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public void refreshSelection() {
        int i = 0;
        // Visits only the currently attached child views, passing each one's holder through
        // updateSelectionState.
        while (i < this.trackList.getChildCount()) {
            updateSelectionState(this.trackList.i0(this.trackList.getChildAt(i)));
            i++;
        }
    }

    @Override
    public void releasePlayer() {
        // Same teardown as in loadTrack: reset through stopPlayback if playing, then stop, release
        // and clear, so the next togglePlayback builds a fresh player.
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            if (player.isPlaying()) {
                stopPlayback();
            }
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Binds the track list to SoundPickerItem rows and owns the selection set, which rows read
     * through their delegate and which updateSelectionState and the send action also use.
     */
    private class SoundPickerAdapter extends RecyclerView.Adapter<SoundPickerAdapter.SoundItemHolder> {
        private String filterQuery;
        private List<AudioItem> tracks;
        /**
         * Wrapped by Collections.synchronizedSet; membership uses AudioItem equality, so tracks
         * that are equal share a single entry.
         */
        private final Set<AudioItem> selectedTracks;

        class SoundItemHolder extends RecyclerView.ViewHolder {
            private final SoundPickerItem songView;

            SoundItemHolder(View view) {
                super(view);
                this.songView = (SoundPickerItem) view;
                // Rows ask this delegate for selection state instead of storing it, so they see
                // the current set and presenter mode.
                this.songView.setDelegate(new SoundPickerItem.SelectionDelegate() {
                    @Override
                    public boolean isSelected(AudioItem audioItem) {
                        return SoundPickerAdapter.this.selectedTracks.contains(audioItem);
                    }

                    @Override
                    public boolean isSelectionMode() {
                        return SoundPickerActivity.this.presenter.isSelectionMode();
                    }
                });
                this.songView.setOnClickListener(v -> onItemClicked(v));
                // The long-press listener is registered only when multi-select is enabled.
                if (SoundPickerActivity.this.presenter.isMultiSelectEnabled()) {
                    this.songView.setOnLongClickListener(v -> onItemLongClicked(v));
                }
            }

            private void onItemClicked(View view) {
                int j = j();
                // A negative value from j() is ignored, so such a click does nothing.
                if (j >= 0) {
                    SoundPickerActivity.this.presenter.onItemClicked((AudioItem) SoundPickerAdapter.this.tracks.get(j), j);
                }
            }

            private boolean onItemLongClicked(View view) {
                int j = j();
                if (j < 0) {
                    return false;
                }
                SoundPickerActivity.this.presenter.onItemLongClicked((AudioItem) SoundPickerAdapter.this.tracks.get(j), j);
                return true;
            }

            void bindTrack(AudioItem audioItem) {
                this.songView.bindWithQuery(audioItem, SoundPickerAdapter.this.filterQuery);
            }

            boolean isChecked() {
                return this.songView.isSelectionShown();
            }

            void setChecked(boolean z) {
                this.songView.setChecked(z);
            }

            void setActive(boolean z) {
                this.songView.animateSelection(z);
            }
        }

        SoundPickerAdapter() {
            this.selectedTracks = Collections.synchronizedSet(new HashSet<>());
            // The stable ids come from AudioItem.id in getItemId.
            setHasStableIds(true);
        }

        AudioItem getTrackAt(int i) {
            List<AudioItem> list = this.tracks;
            // An index past the end returns null instead of throwing; e.g. index 3 on a three-item
            // list gives 3 < 4 and yields null.
            if (list == null || list.size() < i + 1) {
                return null;
            }
            return this.tracks.get(i);
        }

        @Override
        public void onBindViewHolder(SoundItemHolder soundItemHolder, int i) {
            soundItemHolder.bindTrack(this.tracks.get(i));
        }

        @Override
        public SoundItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new SoundItemHolder(SoundPickerActivity.this.getLayoutInflater().inflate(R.layout.view_sound_picker_item, viewGroup, false));
        }

        void setTracks(List<AudioItem> list) {
            this.tracks = list;
            // Keeps the list reference itself and rebinds every row.
            notifyDataSetChanged();
        }

        void toggleSelection(AudioItem audioItem) {
            // A false result from remove means the track was absent, so it is added; either way
            // the presenter receives the updated set itself.
            if (!this.selectedTracks.remove(audioItem)) {
                this.selectedTracks.add(audioItem);
            }
            SoundPickerActivity.this.presenter.onSelectionChanged(this.selectedTracks);
        }

        void setFilter(String str) {
            this.filterQuery = str;
        }

        @Override
        public int getItemCount() {
            List<AudioItem> list = this.tracks;
            // Before setTracks the list is null and shows as zero rows.
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        @Override
        public long getItemId(int i) {
            return (long) this.tracks.get(i).id;
        }
    }
}
