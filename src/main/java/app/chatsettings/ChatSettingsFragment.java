/*
 * Shows the chat settings list and acts as the screen side of a FeesRequest presenter. That
 * presenter is both the adapter's SettingsSource and its SettingsListener, so row taps and toggles
 * go straight to it. The dialog, navigation and updateItems methods implement DiscussesFragment,
 * the interface the presenter is built with. Results from screens opened for a result arrive in
 * onDataReceived and are forwarded to the presenter. onCreate must create the presenter before
 * onViewCreated builds the adapter.
 */
package app.chatsettings;

import ui.preview.BackgroundPreviewFragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.base.Navigator;
import app.base2.RecyclerFragment;
import app.chat.background.BackgroundFragment;
import app.util.Utils;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import photopicker.PhotoPickerFragment;

import java.util.function.Consumer;

public class ChatSettingsFragment extends RecyclerFragment implements DiscussesFragment {

    /**
     * Passed to the adapter twice, once as the source and once as the listener.
     */
    private FeesRequest presenter;
    private ChatSettingsAdapter adapter;

    private void refreshItems() {
        adapter.notifyDataSetChanged();
    }

    private void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new FeesRequest(this);

        setTitleRes2(R.string.medias_and_discusses);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so that the full rebind runs after the current frame; every row then rereads
        // settings that may have changed on screens opened from here.
        recyclerView.post(ChatSettingsFragment.this::refreshItems);
    }

    @Override
    public void updateItems(int... positions) {
        // Each position is posted separately. The loop variable is a fresh, effectively final
        // value on each pass, so every lambda keeps its own position.
        for(int position : positions)
            recyclerView.post(() -> refreshItem(position));
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, notifyItemChanged rebinds rows in place without a change
        // animation.
        recyclerView.setItemAnimator(null);
        // Relies on presenter having been set in onCreate. adapter stays null until this line
        // runs, and the posted refresh calls use it.
        adapter = new ChatSettingsAdapter(presenter, presenter);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDataReceived(int operationId, boolean success, Bundle resultData) {
        super.onDataReceived(operationId, success, resultData);
        // Success becomes -1 and failure becomes 0 before the result reaches the presenter.
        presenter.onResult(operationId, success ? -1 : 0, resultData);
    }

    @Override
    public void showMultiChoiceDialog(int titleRes, String[] dialogItems, boolean[] selectedItems, Runnable doneRunnable) {
        final DialogBuilder b = DialogBuilder.create(getActivity());
        b.setTitle(titleRes);
        // Each tap writes straight into the caller's selectedItems array, so doneRunnable can read
        // the choices from that same array. Cancel runs nothing, but the taps already written stay
        // in the array.
        b.setMultiChoiceItems(dialogItems, selectedItems,
                (dialog, which, isChecked) -> selectedItems[which] = isChecked);
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.save, (dialog, which) -> doneRunnable.run());
        b.show();
    }

    @Override
    public void showFontSizeDialog(float selectedValue, String[] dialogItems, float[] mapTable, Consumer<Float> callback) {
        final DialogBuilder b = DialogBuilder.create(getActivity());
        b.setTitle(R.string.message_font_size);
        // Preselects the index where selectedValue sits in mapTable. A pick dismisses the dialog
        // and delivers mapTable[which]; for example, with mapTable {12, 14, 16}, tapping item 2
        // delivers 16.
        b.setSingleChoiceItems(dialogItems, Utils.indexOfFloat(selectedValue, mapTable),
                (dialog, which) -> {
                    dialog.dismiss();
                    callback.accept(mapTable[which]);
                });
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }

    @Override
    public void showBackgroundDialog(String[] dialogItems, int[] returnedValues, int selectedValue, Consumer<Integer> callback) {
        final DialogBuilder b = DialogBuilder.create(getActivity());
        b.setTitle(R.string.chat_background);
        // selectedValue is used as the checked index into dialogItems, while the callback receives
        // returnedValues[which].
        b.setSingleChoiceItems(dialogItems, selectedValue,
                (dialog, which) -> {
                    // Picking the first option again while it is already selected does nothing
                    if(which != 0 || which != selectedValue) {
                        // The test fails only when which and selectedValue are both 0. For
                        // example, with selectedValue 2, a tap on item 0 still delivers
                        // returnedValues[0]. A skipped tap leaves the dialog open.
                        int newValue = returnedValues[which];
                        dialog.dismiss();
                        callback.accept(newValue);
                    }
                });
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }

    @Override
    public void openBackgroundChooser(Integer backgroundType) {
        Bundle data = new Bundle();
        // putInt unboxes backgroundType, so a null argument throws a NullPointerException.
        data.putInt("chat_background.extra_bg_type", backgroundType);

        // Opened with request code 1; openBackgroundPreview uses 2.
        Navigator.openForResult(getActivity(), BackgroundFragment.class,
                data, 1,  this);
    }

    @Override
    public void openImagePicker(int requestId, int operationId) {
        // requestId and operationId are passed to the picker unchanged.
        PhotoPickerFragment.launchCrop(R.string.chat_background,
                false, requestId, operationId, 1, this, 13103);
    }

    @Override
    public void openBackgroundPreview(int backgroundType, String backgroundValue) {
        Bundle data = new Bundle();
        data.putInt("background_preview.extra_type", backgroundType);
        data.putString("background_preview.extra_value", backgroundValue);

        Navigator.openForResult(getActivity(), BackgroundPreviewFragment.class,
                data, 2,  this);
    }
}
