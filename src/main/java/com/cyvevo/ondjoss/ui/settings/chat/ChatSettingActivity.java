/*
 * Shows the chat appearance settings as a vertical list backed by ChatSettingAdapter, and is
 * handed to ChatSettingPresenter as its callbacks. onCreate builds the layout, creates the
 * presenter, then calls initViews; that order matters because initViews passes the presenter to
 * the adapter and asks it for the theme. The callback methods open dialogs, start
 * ChatBackgroundActivity (request 1) or BackgroundPreviewActivity (request 2), and refresh rows.
 * Activity results go back to the presenter, and the whole list is reloaded on every resume.
 */
package com.cyvevo.ondjoss.ui.settings.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.dialogs.ImageSource;
import com.cyvevo.ondjoss.dialogs.PickerDialogs;
import com.cyvevo.ondjoss.ui.settings.SettingsLayout;
import com.cyvevo.ondjoss.ui.settings.chat.background.ChatBackgroundActivity;
import com.cyvevo.ondjoss.ui.settings.chat.background.preview.BackgroundPreviewActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

import java.io.File;

public class ChatSettingActivity extends BaseActivity implements ChatSettingCallbacks, ImageSource.PickerDialogListener {

    private SettingsLayout layout;

    private ChatSettingPresenter presenter;

    private ChatSettingAdapter adapter;

    //APPLY TOP AND BOTTOM COLORS
    private void applySystemBarColors() {

        // The window bar colors need API 21 and the status bar icon style needs API 23, so each
        // step is guarded separately; initViews calls this only when the theme is not light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().setStatusBarColor(ThemeColors.resolve(ThemeColors.STATUS_BAR));

            getWindow().setNavigationBarColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (presenter.isLightTheme()) {

                    WindowUtils.setLightStatusBar(this);

                } else {

                    WindowUtils.setDarkStatusBar(this);

                }

            }

        }

    }

    /**
     * Reloads every row, unlike refreshItem, which redraws one position.
     */
    private void refreshSettings() {

        adapter.reload();

    }

    private void refreshItem(int itemPos) {

        adapter.updateItem(itemPos);

    }

    private void onBackClicked(View view) {

        onBackPressed();

    }

    @Override
    public void showColorPicker(int titleRes, int selectedColor) {

        // Only the title and the current color come from the caller; the other arguments are fixed
        // here.
        ImageSource.openColorPicker(R.string.chat_background, false, true, titleRes, selectedColor, 1, getDialogHost());

    }

    @Override
    public void onError(Exception error) {

        presenter.handleError(error);

    }

    @Override
    public void showPicker(ImageSource type) {

        PickerDialogs.show(this, type);

    }

    @Override
    public void openBackgroundPreview(int styleType, String background) {

        // The chosen background comes back through onActivityResult with request code 2, where the
        // presenter handles it.
        final Intent intent = new Intent(this, BackgroundPreviewActivity.class);

        Bundle extras = new Bundle();

        extras.putInt("background_preview.extra_type", styleType);

        extras.putString("background_preview.extra_value", background);

        intent.putExtras(extras);

        startActivityForResult(intent, 2);

    }

    protected void initViews() {

        setSupportActionBar(layout.toolbar);

        layout.toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

        ((TextView) layout.toolbar.getChildAt(1)).setTypeface(FontUtils.defaultTypeface());

        // Lays the settings out as a single vertical list.
        layout.recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // With no item animator, the per-row updates from refreshItems redraw in place without
        // change animations.
        layout.recyclerView.setItemAnimator(null);

        // The presenter fills both constructor arguments, so it must already exist; onCreate
        // creates it before calling initViews.
        adapter = new ChatSettingAdapter(presenter, presenter);

        layout.recyclerView.setAdapter(adapter);

        if (!presenter.isLightTheme()) {

            getWindow().getDecorView().setBackgroundColor(ThemeColors.resolve(ThemeColors.WINDOW_BACKGROUND));

            ((TextView) layout.toolbar.getChildAt(1)).setTextColor(ThemeColors.resolve(ThemeColors.TITLE_TEXT));

            layout.rootView.setBackgroundColor(ThemeColors.resolve(ThemeColors.CONTENT_BACKGROUND));

            // The icon can be null, and mutate keeps the tint from reaching other users of the
            // same drawable.
            if (layout.toolbar.getNavigationIcon() != null) {

                layout.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.NAVIGATION_ICON), PorterDuff.Mode.SRC_IN));

            }

            applySystemBarColors();

        }

    }

    @Override
    public void showFontSizePicker(float currentSize, String[] values, float[] sizes, e.a.a.e.b<Float> onSelect) {

        androidx.appcompat.app.b.a builder = DialogBuilder.create(this);

        builder.z(R.string.message_font_size);

        // The initial check comes from DimenUtils.indexOf of currentSize within sizes, so values
        // and sizes must be parallel arrays of equal length.
        builder.y(values, DimenUtils.indexOf(currentSize, sizes), (dialogInterface, i) -> {

            dialogInterface.dismiss();

            // The tapped index is mapped back through sizes; tapping the third entry passes
            // sizes[2].
            onSelect.a(sizes[i]);

        });

        builder.t(R.string.cancel, null);

        builder.D();

    }

    @Override
    public void showBackgroundTypePicker(String[] items, int[] values, int currentSelection, e.a.a.e.b<Integer> onSelect) {

        androidx.appcompat.app.b.a builder = DialogBuilder.create(this);

        builder.z(R.string.chat_background);

        builder.y(items, currentSelection, (dialogInterface, i) -> {

            // Picking the first entry again while it is already selected does nothing
            if (i == 0 && i == currentSelection) {

                // Returning before dismiss leaves the dialog open.
                return;

            }

            // values runs parallel to items, so tapping entry 1 hands on values[1], not the index.
            int type = values[i];

            dialogInterface.dismiss();

            onSelect.a(type);

        });

        builder.t(R.string.cancel, null);

        builder.D();

    }

    @Override
    public void saveBackground(File preview, File file, Bitmap bitmap) {

        presenter.saveBackground(preview, file, bitmap);

    }

    @Override
    public void openChatBackground(Integer currentStyle) {

        final Intent intent = new Intent(this, ChatBackgroundActivity.class);

        Bundle extras = new Bundle();

        // currentStyle is unboxed by putInt, so a null value would throw NullPointerException;
        // ChatBackgroundActivity reads this key with a default of -1.
        extras.putInt("chat_background.extra_bg_type", currentStyle);

        intent.putExtras(extras);

        // Request code 1 marks the background list result for the presenter.
        startActivityForResult(intent, 1);

    }

    @Override
    public void refreshItems(int... itemPositions) {

        // Each position gets its own posted task, so rows are redrawn on a later UI pass; an empty
        // argument list posts nothing.
        for (final int itemPos : itemPositions) {

            layout.recyclerView.post(() -> refreshItem(itemPos));

        }

    }

    @Override
    public void showMultiChoiceDialog(int titleRes, String[] items, boolean[] checkedItems, Runnable onSelect) {

        androidx.appcompat.app.b.a builder = DialogBuilder.create(this);

        builder.z(titleRes);

        builder.s(items, checkedItems, (dialogInterface, i, isChecked) -> {

            // The caller's array is changed on every toggle, before save or cancel, so onSelect
            // reads the updated flags directly.
            checkedItems[i] = isChecked;

        });

        builder.t(R.string.cancel, null);

        builder.v(R.string.save, (dialogInterface, i) -> onSelect.run());

        builder.D();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes started here, 1 and 2, are handled by the presenter.
        presenter.handleActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        layout = new SettingsLayout(this);

        setContentView(layout);

        presenter = new ChatSettingPresenter(this);

        initViews();

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Resources are released only when the activity is finishing, not on every pause.
        if (isFinishing()) {

            releaseResources();

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Posting delays the reload until the list can run it, so changes made on other screens
        // show up on return.
        layout.recyclerView.post(() -> refreshSettings());

    }

}
