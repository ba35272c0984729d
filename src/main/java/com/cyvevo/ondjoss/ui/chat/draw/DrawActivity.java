/*
 * Runs a drawing screen as a passive view for a DrawPresenter. Menu items, the FAB and PaintView
 * callbacks only forward to the presenter, and the presenter drives the canvas, menu state, picker
 * and dialogs back through the DrawView methods. onCreate wires the views and delegates, builds
 * the presenter from the intent's chat and recipient ids, then setupToolbar styles the bars and
 * calls presenter.onViewReady. The top menu items are created later, in onCreateOptionsMenu, so
 * their setters return early while those items are still null. returnResult sends a path string
 * back as an OK result and finishes the activity.
 */
package com.cyvevo.ondjoss.ui.chat.draw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.b;
import androidx.appcompat.view.menu.h_2;
import androidx.appcompat.view.menu.n;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.h0;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.LinearColorPickerView;
import com.cyvevo.ondjoss.widget.PaintView;

public class DrawActivity extends BaseActivity implements DrawView, PaintView.PaintListener, LinearColorPickerView.ColorPickerDelegate {

    /**
     * The canvas. It holds erase mode, brush type (1 pencil, 2 highlighter, as applyBrushType sets
     * them) and weight, runs undo, redo and clear, and reports strokes back through PaintListener.
     */
    private PaintView paintView;
    private LinearColorPickerView colorPickerView;
    /**
     * Undo, redo and clear come from onCreateOptionsMenu; the brush color, rubber and weight items
     * come from addBottomMenuItems during setupToolbar. Each stays null until its menu is built.
     */
    private MenuItem brushColorItem, rubberItem, undoItem, redoItem, clearAllItem, pencilWeightItem;
    private MenuItem drawingToolItem;
    private TextView infoText;

    /**
     * Created on the first showBrushPopup call and kept, so the popup menu is inflated and its
     * listeners are attached only once.
     */
    private h0 pencilMenu;
    private BottomAppBar bottomAppBar;

    private DrawPresenter<DrawView> presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);

        paintView = findViewById(R.id.paint_view);
        colorPickerView = findViewById(R.id.color_picker_view);
        infoText = findViewById(R.id.info_tv);

        paintView.setDelegate(this);
        colorPickerView.setDelegate(this);

        // A missing extra defaults to 0 for either id.
        long chatId = getIntent().getLongExtra("chat_id", 0);
        long recipientId = getIntent().getLongExtra("recipient_id", 0);

        // The presenter must exist before setupToolbar, which calls isDarkTheme and onViewReady on
        // it.
        presenter = new DrawPresenter<>(this, chatId, recipientId);
        setupToolbar();
    }

    protected void setupToolbar() {
        // Setting the navigation bar color needs API 21; in the light theme, applySystemBarColors
        // later replaces this color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ResourceUtils.getColor(R.color.colorAccentDark));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        ca(toolbar);
        Drawable navIcon = toolbar.getNavigationIcon();
        // mutate keeps the color filter on this drawable instance instead of on state shared with
        // other uses of the same icon resource.
        navIcon.mutate().setColorFilter(ResourceUtils.getColor(R.color.grey_700), PorterDuff.Mode.SRC_IN);

        // Treats the toolbar's child at index 1 as the title text view and sets its font; the cast
        // throws if that child is not a TextView.
        TextView tv = (TextView) toolbar.getChildAt(1);
        tv.setTypeface(FontUtils.getTypeface());

        bottomAppBar = findViewById(R.id.bottom_app_bar);
        // After this call drawingToolItem, brushColorItem, rubberItem and pencilWeightItem all
        // exist, so the FAB handler and applyBrushType can use them without null checks.
        addBottomMenuItems(bottomAppBar.getMenu());

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::onFabClicked);

        // Only the light theme is recolored from ThemeColors: system bars, nav icon, title, the
        // accent ColorDrawable passed through W9(), the bottom bar and the FAB. The dark theme
        // keeps the colors from the layout.
        if (!presenter.isDarkTheme()) {
            applySystemBarColors();

            navIcon.mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN));
            toolbar.setTitleTextColor(ThemeColors.resolve(ThemeColors.TITLE));
            W9().s(new ColorDrawable(ThemeColors.resolve(ThemeColors.ACCENT)));

            bottomAppBar.setBackgroundTint(ColorStateList.valueOf(ThemeColors.resolve(ThemeColors.ACCENT)));

            fab.setBackgroundTintList(ColorStateList.valueOf(ThemeColors.resolve(ThemeColors.ACCENT)));
            fab.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        }

        // Called once the bottom items and FAB exist; the top items may still be null at this
        // point, which is why their setters check for null.
        presenter.onViewReady();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three items always show as icons in the bar, and each click forwards to the
        // presenter and returns true to consume the event.
        undoItem = menu.add(R.string.undo);
        undoItem.setIcon(R.drawable.ic_undo);
        undoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        undoItem.setOnMenuItemClickListener(this::onUndoClicked);

        redoItem = menu.add(R.string.redo);
        redoItem.setIcon(R.drawable.ic_redo);
        redoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        redoItem.setOnMenuItemClickListener(this::onRedoClicked);

        clearAllItem = menu.add(R.string.clear_all);
        clearAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        clearAllItem.setIcon(R.drawable.ic_clear_all);
        // Clear-all starts tinted blue grey; in the light theme the block below overwrites this
        // tint, along with the undo and redo tints.
        clearAllItem.getIcon().mutate().setColorFilter(ResourceUtils.getColor(R.color.blue_grey_700), PorterDuff.Mode.SRC_IN);
        clearAllItem.setOnMenuItemClickListener(this::onClearAllClicked);

        if (!presenter.isDarkTheme()) {
            undoItem.getIcon().mutate().setColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN);
            redoItem.getIcon().mutate().setColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN);
            clearAllItem.getIcon().mutate().setColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN);
        }

        // Called after the items exist, so the presenter can now set their enabled state through
        // the setters.
        presenter.onMenuCreated();
        return true;
    }

    private boolean onUndoClicked(MenuItem item) {
        presenter.onUndoPressed();
        return true;
    }

    private boolean onRedoClicked(MenuItem item) {
        presenter.onRedoPressed();
        return true;
    }

    private boolean onClearAllClicked(MenuItem item) {
        presenter.onClearAllPressed();
        return true;
    }

    private void addBottomMenuItems(Menu menu) {
        drawingToolItem = menu.add(R.string.drawing_tool);
        drawingToolItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        drawingToolItem.setIcon(R.drawable.ic_pencil);
        // The bottom bar icons are tinted white; the brush color icon is tinted later by
        // toggleColorPicker and the rubber icon by setRubberTint.
        drawingToolItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        drawingToolItem.setOnMenuItemClickListener(this::onDrawingToolClicked);

        brushColorItem = menu.add(R.string.brush_color);
        brushColorItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        brushColorItem.setIcon(R.drawable.ic_brush_color);
        brushColorItem.setOnMenuItemClickListener(this::onBrushColorClicked);

        rubberItem = menu.add(R.string.rubber);
        rubberItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        rubberItem.setIcon(R.drawable.ic_rubber);
        rubberItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        rubberItem.setOnMenuItemClickListener(this::onRubberClicked);

        pencilWeightItem = menu.add(R.string.pencil_weight);
        pencilWeightItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        pencilWeightItem.setIcon(R.drawable.ic_pencil_weight);
        pencilWeightItem.setOnMenuItemClickListener(this::onPencilWeightClicked);
    }

    @SuppressWarnings("unused")
    private void onFabClicked(View view) {
        // Passes the rubber item's enabled flag, which is the state last set by setRubberEnabled;
        // the item always exists here because setupToolbar built it.
        presenter.submitDrawing(rubberItem.isEnabled());
    }


    @Override
    public void toggleEraseMode() {
        // Flips erase mode, then retitles the weight item to match the new mode: erasing gives
        // rubber weight, brush type 1 gives pencil weight and any other type gives highlighter
        // weight.
        paintView.setEraseMode(!paintView.isEraseMode());

        pencilWeightItem.setTitle(paintView.isEraseMode() ? R.string.rubber_weight : (paintView.getBrushType() == 1 ? R.string.pencil_weight : R.string.highlighter_weight));
    }

    @Override
    public void setRubberEnabled(boolean enabled) {
        // Returns silently if called before the bottom menu is built.
        if (rubberItem == null) return;
        // Disabling the rubber while erasing first leaves erase mode and reports the change to the
        // presenter so its state matches the canvas.
        if (!enabled && paintView.isEraseMode()) {
            paintView.setEraseMode(false);
            presenter.handleEraseModeChanged(false);
        }
        rubberItem.setEnabled(enabled);
        // Disabled items are drawn at alpha 85 of 255, about a third opaque; undo, redo and clear
        // follow the same rule.
        rubberItem.getIcon().setAlpha(enabled ? 255 : 85);
    }

    private boolean onRubberClicked(MenuItem item) {
        presenter.selectRubber();
        return true;
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (undoItem == null) return;
        undoItem.setEnabled(enabled);
        undoItem.getIcon().setAlpha(enabled ? 255 : 85);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (redoItem == null) return;
        redoItem.setEnabled(enabled);
        redoItem.getIcon().setAlpha(enabled ? 255 : 85);
    }

    @Override
    public void setClearAllEnabled(boolean enabled) {
        if (clearAllItem == null) return;
        clearAllItem.setEnabled(enabled);
        clearAllItem.getIcon().setAlpha(enabled ? 255 : 85);
    }

    @Override
    public void setRubberTint(int tint) {
        // The tint applies only while the rubber is enabled, so a disabled rubber keeps its
        // current filter and only its alpha changes.
        if (rubberItem != null && rubberItem.isEnabled())
            rubberItem.getIcon().mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }


    private boolean onPencilWeightClicked(MenuItem item) {
        presenter.selectPencilWeight(paintView.getCurrentWeight());
        return true;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void showBrushPopup(int brushType, d.g.l.a<Integer> onBrushTypeSelected) {
        // Brush type 0 marks the ballpoint item as checked; any other value marks the marker item.
        int brushIndex = brushType == 0 ? R.id.ballpoint_menu : R.id.marker_menu;

        // Only the first call builds the popup, so the listeners keep the onBrushTypeSelected
        // passed on that call, and brushIndex sets the checked item only then; later calls just
        // show the existing menu.
        if (pencilMenu == null) {
            pencilMenu = new h0(this, bottomAppBar, Gravity.START | Gravity.BOTTOM);
            pencilMenu.c(R.menu.pencil_list_menu);

            for (int i = 0; i < pencilMenu.a().size(); i++) {
                MenuItem item = pencilMenu.a().getItem(i);

                // The callback receives the item's position in pencil_list_menu, not its id;
                // applyBrushType reads 0 as pencil and any other value as highlighter.
                int finalI = i;
                item.getIcon().setColorFilter(ResourceUtils.getColor(R.color.blue_grey_700), PorterDuff.Mode.SRC_IN);
                //noinspection ConstantConditions
                item.setOnMenuItemClickListener(menuItem -> {
                    menuItem.setChecked(true);
                    onBrushTypeSelected.a(finalI);
                    return true;
                });
            }

            pencilMenu.a().findItem(brushIndex).setChecked(true);
        }

        // The popup's menu is shown through a separate helper each time
        n menuHelper = new n(this, (h_2) pencilMenu.a(), bottomAppBar);
        menuHelper.g(true);
        menuHelper.k();
    }

    @Override
    public void applyBrushType(int brushTypeId) {
        int iconId;
        int brushType;

        // Maps the popup index to PaintView's brush coding: 0 gives type 1 with the pencil icon,
        // and anything else gives type 2 with the highlighter icon.
        if (brushTypeId == 0) {
            brushType = 1;
            iconId = R.drawable.ic_pencil;

        } else {
            brushType = 2;
            iconId = R.drawable.ic_highlighter;
        }

        // Choosing a brush leaves erase mode, so the next stroke draws instead of erasing.
        if (paintView.isEraseMode()) paintView.setEraseMode(false);

        paintView.setBrushType(brushType);

        drawingToolItem.setIcon(iconId);
        // setIcon installs a fresh drawable, so the white tint has to be applied again.
        drawingToolItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        pencilWeightItem.setTitle(brushType == 1 ? R.string.pencil_weight : R.string.highlighter_weight);
    }

    private boolean onBrushColorClicked(MenuItem item) {
        presenter.selectBrushColor();
        return true;
    }

    @Override
    public void toggleColorPicker() {
        int tintColor;

        // Visibility toggles the picker. The icon is amber while the picker is open and white
        // while it is closed.
        if (colorPickerView.getVisibility() == View.VISIBLE) {
            colorPickerView.setVisibility(View.GONE);
            tintColor = Color.WHITE;
        } else {
            // Alpha is reset to full because setPickerAlpha may have dimmed the picker the last
            // time it was visible.
            colorPickerView.setAlpha(1f);
            colorPickerView.setVisibility(View.VISIBLE);
            tintColor = ResourceUtils.getColor(R.color.amber_500);
        }

        brushColorItem.getIcon().mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void resetCanvas() {
        paintView.clear();
    }

    @Override
    public void hideInfo() {
        // Does nothing if the text is already hidden, so repeated calls are harmless.
        if (infoText.getVisibility() != View.VISIBLE) return;

        infoText.setVisibility(View.GONE);
    }

    @Override
    public void showWeightDialog(float weight, d.g.l.a<Float> onWeightSelected) {
        View dialog_view = View.inflate(this, R.layout.view_dialog_paint_weight, null);

        SeekBar seekBar = dialog_view.findViewById(R.id.seek_bar);
        // The weight is scaled by 100, so a weight of 0.5 sets progress 50.
        // SeekBar clamps the value to its own range.
        seekBar.setProgress(Math.round(weight * 100.0F));

        ImageButton close_btn = dialog_view.findViewById(R.id.close_btn);
        TextView title_tv = dialog_view.findViewById(R.id.title_tv);
        View view = dialog_view.findViewById(R.id.view);
        Button cancel_btn = dialog_view.findViewById(R.id.cancel_btn);
        Button done_btn = dialog_view.findViewById(R.id.done_btn);

        b.a builder = DialogBuilder.create(this).C(dialog_view).k(false);
        final b dialog = builder.h();

        close_btn.setOnClickListener(view_ -> dialog.dismiss());
        cancel_btn.setOnClickListener(view_ -> dialog.dismiss());

        // Uses the same title rule as toggleEraseMode: rubber, then brush type 1 for pencil,
        // otherwise highlighter.
        title_tv.setText(paintView.isEraseMode() ? R.string.rubber_weight : (paintView.getBrushType() == 1 ? R.string.pencil_weight : R.string.highlighter_weight));

        // The preview view is scaled relative to the seek bar's maximum
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Scale is (progress/100 + 1) / (max/100 + 1). With max 100, progress 50 gives 1.5
                // / 2 = 0.75, and progress 0 gives 0.5, so the preview ranges from half to full
                // size.
                float scale = (seekBar.getProgress() / 100.0F + 1.0F) / (seekBar.getMax() / 100.0F + 1.0F);
                view.setScaleX(scale);
                view.setScaleY(scale);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // setProgress ran before this listener was attached, so the starting scale is applied here
        // by hand.
        float scale = (seekBar.getProgress() / 100.0F + 1.0F) / (seekBar.getMax() / 100.0F + 1.0F);
        view.setScaleX(scale);
        view.setScaleY(scale);

        done_btn.setOnClickListener(view_ -> {
            // Converts progress back to a weight, so progress 50 yields 0.5; close and cancel
            // dismiss without calling onWeightSelected.
            onWeightSelected.a(seekBar.getProgress() / 100.0F);
            dialog.dismiss();
        });

        dialog.show();
    }

    @Override
    public void applyPaintWeight(float weight) {
        paintView.setPaintWeight(weight);
    }

    @Override
    public void redoLastStroke() {
        paintView.redo();
    }

    @Override
    public void undoLastStroke() {
        paintView.undo();
    }

    @Override
    public void applyPickedColor() {
        // Reads the picker's color at the moment of the call; later picker changes do not reach
        // the canvas until this runs again.
        paintView.setPaintColor(colorPickerView.getCurrentColor());
    }

    @Override
    public Bitmap getDrawingBitmap() {
        return paintView.getBitmap();
    }

    @Override
    public void returnResult(String resultPath) {
        Intent intent = new Intent();
        // The caller reads the path from EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, resultPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void setPickerAlpha(float alpha) {
        // Ignored while the picker is hidden; the picker is enabled only when alpha is exactly 1f,
        // so any dimmed value disables it.
        if (colorPickerView.getVisibility() != View.VISIBLE) return;

        colorPickerView.setEnabled(alpha == 1f);
        colorPickerView.setAlpha(alpha);
    }

    @Override
    public void triggerHaptic() {
        paintView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    private boolean onDrawingToolClicked(MenuItem item) {
        presenter.selectDrawingTool();
        return true;
    }

    /**
     * The PaintListener callbacks below pass their arguments to the presenter unchanged.
     */
    @Override
    public void onRedo(boolean pointer1, boolean pointer2) {
        presenter.handleRedo(pointer1, pointer2);
    }

    @Override
    public void onUndo(boolean pointer1, boolean pointer2) {
        presenter.handleUndo(pointer1, pointer2);
    }

    @Override
    public void onStrokeStart() {
        presenter.handleStrokeStart();
    }

    @Override
    public void onStrokeEnd() {
        presenter.handleStrokeEnd();
    }

    @Override
    public void onEraseModeChanged(boolean enabled) {
        presenter.handleEraseModeChanged(enabled);
    }

    @Override
    public void onClear(boolean pointer1, boolean pointer2) {
        presenter.handleClear(pointer1, pointer2);
    }

    @Override
    public void notifyDrawingChanged() {
        presenter.handleDrawingChanged();
    }


    private void applySystemBarColors() {
        int i = android.os.Build.VERSION.SDK_INT;
        // Bar colors need API 21 (Lollipop); switching between light and dark bar styling is done
        // only on API 23 (M) and above.
        if (i < 21) return;
        getWindow().setStatusBarColor(ThemeColors.resolve(ThemeColors.SYSTEM_BAR));
        getWindow().setNavigationBarColor(ThemeColors.resolve(ThemeColors.SYSTEM_BAR));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // This method is called only from the light-theme branch of setupToolbar, so the light
            // variant is chosen unless isDarkTheme returns a different value between the two
            // calls.
            if (presenter.isDarkTheme()) {
                WindowUtils.applyDarkSystemBars(this);
            } else {
                WindowUtils.applyLightSystemBars(this);
            }
        }
    }
}
