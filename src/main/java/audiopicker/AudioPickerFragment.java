package audiopicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.AppBarFragment;
import app.util.LayoutParamsFactory;
import app.util.Utils;
import media.AudioItem;

/**
 * Lists the device's music for picking. A tap picks the track (or, with a chat target, asks to
 * send it); a long press starts multi-select. The result carries the picked tracks under
 * "extra_selected_music". Arguments: "chat_id" or "recipient_id" for a send target.
 */
public class AudioPickerFragment extends AppBarFragment implements AudioPickerView, BackHandler {

    private AudioPickerPresenter<AudioPickerView> presenter;
    private final List<AudioItem> items = new ArrayList<>();
    private final Set<AudioItem> selected = new LinkedHashSet<>();
    private RecyclerView listView;
    private TextView messageView;
    private MediaPlayer player;
    private AudioItem playing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        long chatId = args == null ? 0 : args.getLong("chat_id");
        int userId = args == null ? 0 : args.getInt("recipient_id");
        presenter = new AudioPickerPresenter<>(this, chatId, userId);
        setHasOptionsMenu(true);
        setTitle(getString(R.string.audio_file));
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new AudioAdapter());
        root.addView(listView, LayoutParamsFactory.createFrame(-1, -1));
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView, LayoutParamsFactory.createFrame(-2, -2, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.loadAudio();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        MenuItem search = menu.add(0, 1, 0, android.R.string.search_go);
        SearchView searchView = new SearchView(requireContext());
        search.setActionView(searchView);
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                presenter.search(query);
                return true;
            }
        });
        MenuItem send = menu.add(0, 2, 1, R.string.send);
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        send.setOnMenuItemClickListener(item -> {
            presenter.sendSelected(selected);
            return true;
        });
        send.setVisible(presenter.isMultiSelectMode() && !selected.isEmpty());
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
        stopPlayer();
    }

    @Override
    public boolean onBackPressed() {
        if (presenter.onBackPressed()) {
            return true;
        }
        dispatchResult(false, null);
        Navigator.close(this);
        return true;
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = null;
    }

    // AudioPickerView

    /** The picked tracks are the screen's result. */
    @Override
    public void showAudioList(ArrayList<AudioItem> audioList) {
        stopPlayer();
        Bundle result = new Bundle();
        result.putParcelableArrayList("extra_selected_music", audioList);
        dispatchResult(true, result);
        Navigator.close(this);
    }

    @Override
    public void refreshAudioList(List<AudioItem> audioList) {
        items.clear();
        items.addAll(audioList);
        messageView.setVisibility(View.GONE);
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void showMessage(int messageId, String messageText) {
        items.clear();
        listView.getAdapter().notifyDataSetChanged();
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(messageText == null ? getString(messageId) : getString(messageId, messageText));
    }

    @Override
    public void playAudio(AudioItem audioItem) throws IOException {
        stopPlayer();
        player = new MediaPlayer();
        if (audioItem.uri != null) {
            player.setDataSource(requireContext(), audioItem.uri);
        } else {
            player.setDataSource(audioItem.path);
        }
        player.setOnCompletionListener(mp -> showPlaybackStopped());
        player.prepare();
        player.start();
        playing = audioItem;
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void showAudioItem(AudioItem audioItem, int positionInSelection) {
        if (!selected.remove(audioItem)) {
            selected.add(audioItem);
        }
        presenter.onSelectionChanged(selected);
        listView.getAdapter().notifyDataSetChanged();
        invalidateMenu();
    }

    @Override
    public void showSelectionCount(int count) {
        setTitle(String.valueOf(count));
        invalidateMenu();
    }

    @Override
    public void showSelectionMode() {
        listView.getAdapter().notifyDataSetChanged();
        invalidateMenu();
    }

    @Override
    public void showSelectionState(boolean selectionActive, AudioItem audioItem) {
        selected.clear();
        if (selectionActive && audioItem != null) {
            selected.add(audioItem);
            presenter.setMultiSelectMode(true);
            presenter.onSelectionChanged(selected);
        } else {
            presenter.setMultiSelectMode(false);
            setTitle(getString(R.string.audio_file));
        }
        listView.getAdapter().notifyDataSetChanged();
        invalidateMenu();
    }

    @Override
    public void showPlaybackState(Runnable callback) {
        showPlaybackStopped();
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void showPlaybackStopped() {
        stopPlayer();
        if (listView != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void showThumbnail(Drawable thumbnail) {
        if (getToolbar() != null) {
            getToolbar().setLogo(thumbnail);
        }
    }

    @Override
    public void showPendingAudio(AudioItem audioItem, String fileSize) {
        getToolbar().setSubtitle(audioItem.title + " • " + fileSize);
    }

    @Override
    public void showFocusLoss() {
        showPlaybackStopped();
    }

    @Override
    public void showFocusDenied() {
        showPlaybackStopped();
    }

    @Override
    public void showFocusGained() {
        if (player != null) {
            player.setVolume(1f, 1f);
        }
    }

    @Override
    public void showFocusDucked() {
        if (player != null) {
            player.setVolume(0.2f, 0.2f);
        }
    }

    private void invalidateMenu() {
        // The screen's own toolbar holds the menu: it is built again from onCreateOptionsMenu.
        refreshMenu();
    }

    private class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = Utils.dpToPxRounded(16);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            TextView title = new TextView(parent.getContext());
            title.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(title);
            TextView subtitle = new TextView(parent.getContext());
            row.addView(subtitle);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AudioItem item = items.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            ((TextView) row.getChildAt(0)).setText(item.title != null ? item.title : item.displayName);
            ((TextView) row.getChildAt(1)).setText(item.artist);
            row.setBackgroundColor(selected.contains(item) ? 0x334FC3F7 : item == playing ? 0x1A4FC3F7 : Color.TRANSPARENT);
            row.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos < 0) {
                    return;
                }
                if (presenter.isMultiSelectMode()) {
                    presenter.onAudioClick(items.get(pos), pos);
                } else {
                    presenter.playAudio(items.get(pos), pos);
                }
            });
            row.setOnLongClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos >= 0 && !presenter.isMultiSelectMode()) {
                    presenter.onAudioClick(items.get(pos), pos);
                }
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
