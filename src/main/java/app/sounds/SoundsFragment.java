/*
 * Hosts the settings list and carries out what the presenter asks the screen to do. onCreate
 * builds the presenter first, because onViewCreated passes it to the adapter as both
 * SettingsSource and ActionListener. The presenter calls back through SoundsView to refresh rows,
 * show the LED dialog or launch the system ringtone picker, and onActivityResult hands the
 * picker's result back to it.
 */
package app.sounds;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.base2.RecyclerHostFragment;
import app.util.ThemeColors;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;

import java.util.function.Consumer;

public class SoundsFragment extends RecyclerHostFragment implements SoundsView {

    private SoundsPresenter presenter;
    private NotificationsAdapter adapter;

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SoundsPresenter(this);
        setTitleRes2(R.string.sounds_and_notifications);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebinds every row, so all values are read again from the presenter; the work
        // is queued on the list view rather than run inline.
        recyclerView.post(this::refreshAdapter);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshItems(int... items) {
        // Each index gets its own posted rebind; the indexes are the adapter's position constants.
        for (int e : items) recyclerView.post(() -> refreshItem(e));
    }

    private void refreshItem(int index) {
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container.setBackgroundColor(ThemeColors.windowBackground.getColor());
        recyclerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.listBackground));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // With no item animator, notifyItemChanged rebinds rows without a change animation.
        recyclerView.setItemAnimator(null);

        adapter = new NotificationsAdapter(presenter, presenter);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void showLedColorDialog(String[] ledLabels, int checked, Consumer<Integer> onClick) {
        DialogBuilder.create(requireContext()).setTitle(R.string.led_color).setSingleChoiceItems(ledLabels, checked, (dialog, which) -> {
            // The dialog closes before the choice is reported.
            dialog.dismiss();
            onClick.accept(which);
        }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void pickRingtone(Uri existingUri, int requestCode, Uri defaultUri) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Request code 2 means the call tone and opens the ringtone list; any other code opens
        // notification sounds. Both the default and the silent entries are offered.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, requestCode == 2 ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; the presenter ignores codes other than 1 and 2.
        presenter.onRingtoneResult(requestCode, resultCode, data);
    }
}
