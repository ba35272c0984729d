/*
 * Hosts a full-screen drawing canvas with a bottom bar of tools, a send button and a vertical
 * color picker. Each user action goes to a DrawingPresenter, which receives this fragment as its
 * DrawingView, and the fragment carries out the DrawingView calls on the canvas, menus and
 * dialogs. createContentView builds every view in code, onViewCreated fills the bottom bar and
 * wires listeners, and onCreateOptionsMenu adds three toolbar items whose enabled state the
 * set...Enabled callbacks change later. Canvas events and color picker drags are forwarded to the
 * presenter. A saved image's path is returned as a successful result, while back returns a failed
 * one.
 */
package app.drawing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.widget.InsetsAwareCoordinatorLayout;
import com.cyvevo.ondjoss.widget.LinearColorPickerView;
import com.cyvevo.ondjoss.widget.SignatureView;

import java.util.function.Consumer;

import app.base.BackHandler;
import app.base.Navigator;

import app.base2.AppBarFragment;

import app.util.ColorUtils;
import app.util.ThemeColors;
import app.util.Utils;

import static android.graphics.PorterDuff.Mode.SRC_IN;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PaintFragment extends AppBarFragment
        implements
        DrawingView,
        SignatureView.SignatureListener,
        LinearColorPickerView.DragListener,
        BackHandler
{
    /**
     * Created in onCreate with the chat and recipient ids from the arguments, then shared by every
     * click handler and canvas callback.
     */
    private DrawingPresenter<DrawingView> presenter;

    private BottomAppBar bottomAppBar;
    private FloatingActionButton sendFab;
    private SignatureView drawingView;
    private LinearColorPickerView colorPicker;
    private TextView infoText;
    /**
     * The undo, redo and clear items come from onCreateOptionsMenu and the rest from addMenuItems,
     * so each stays null until its menu is built; the callbacks that touch them check for null
     * first.
     */
    private MenuItem clearItem, undoItem, redoItem,
            penItem, weightItem, colorItem, eraserItem;

    /**
     * Built on the first showColorPalette call and reused afterwards, so its item listeners keep
     * the selectListener passed on that first call.
     */
    private PopupMenu pencilPopup;

    /**
     * Adds four always-shown tool items to the bottom bar, tinting the pen and eraser icons white
     * to stand out on the bar.
     */
    private void addMenuItems(Menu menu)
    {
        penItem = menu.add(R.string.drawing_tool);
        penItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        penItem.setIcon(R.drawable.ic_pen_24);
        //noinspection ConstantConditions
        penItem.getIcon().setColorFilter(0xffffffff, SRC_IN);

        // The pen item asks the presenter to show the color picker; the brush popup is opened only
        // through showColorPalette.
        penItem.setOnMenuItemClickListener(menuItem -> onPenClick(menuItem));

        colorItem = menu.add(R.string.brush_color);
        colorItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        colorItem.setIcon(R.drawable.ic_color_lens_white_24dp);
        colorItem.setOnMenuItemClickListener(menuItem -> onColorClick(menuItem));

        eraserItem = menu.add(R.string.rubber);
        eraserItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        eraserItem.setIcon(R.drawable.ic_rubber_24);
        //noinspection ConstantConditions
        eraserItem.getIcon().setColorFilter(0xffffffff, SRC_IN);

        eraserItem.setOnMenuItemClickListener(menuItem -> onEraserClick(menuItem));

        weightItem = menu.add(R.string.pencil_weight);
        weightItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        weightItem.setIcon(R.drawable.ic_radio_button_checked_white_24dp);
        weightItem.setOnMenuItemClickListener(menuItem -> onWeightClick(menuItem));
    }

    /**
     * The toolbar undo item goes through presenter.hideBrushPanel, and this fragment's
     * hideBrushPanel is what calls drawingView.undo. Like every handler here, it returns true to
     * consume the click.
     */
    private boolean onUndoClick(MenuItem menuItem)
    {
        presenter.hideBrushPanel();
        return true;
    }

    /**
     * The toolbar redo item goes through presenter.showBrushPanel, and this fragment's
     * showBrushPanel is what calls drawingView.redo.
     */
    private boolean onRedoClick(MenuItem menuItem)
    {
        presenter.showBrushPanel();
        return true;
    }

    /**
     * The clear-all item goes through presenter.undo, and this fragment's undo is what calls
     * drawingView.hideStrokes.
     */
    private boolean onClearClick(MenuItem menuItem)
    {
        presenter.undo();
        return true;
    }

    /**
     * Passes the eraser item's enabled state with the save request. eraserItem exists here because
     * addMenuItems runs before this listener is attached in onViewCreated.
     */
    private void onSendClick(View view)
    {
        presenter.saveDrawing(eraserItem.isEnabled());
    }

    private boolean onPenClick(MenuItem menuItem)
    {
        presenter.showColorPicker();
        return true;
    }

    /**
     * The color item goes through presenter.clear, and this fragment's clearDrawing is the method
     * that toggles the color picker.
     */
    private boolean onColorClick(MenuItem menuItem)
    {
        presenter.clear();
        return true;
    }

    /**
     * The eraser item goes through presenter.redo, and this fragment's redo is the method that
     * toggles erase mode.
     */
    private boolean onEraserClick(MenuItem menuItem)
    {
        presenter.redo();
        return true;
    }

    /**
     * Passes the canvas's current weight so the size dialog opens at that value.
     */
    private boolean onWeightClick(MenuItem menuItem)
    {
        presenter.showSizePicker(drawingView.getCurrentWeight());
        return true;
    }

    @Override
    public boolean isSearchEnabled()
    {
        return true;
    }

    @Override
    public void onImageSaved(String filePath)
    {
        // The Intent is only used to build a Bundle holding the saved path under EXTRA_TEXT, which
        // is sent as a successful result before the screen closes.
        Intent data = new Intent();
        data.putExtra(Intent.EXTRA_TEXT, filePath);
        dispatchResult(true, data.getExtras());
        Navigator.close(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Missing ids default to 0, while requireArguments throws if the fragment was created with
        // no arguments bundle at all.
        long chatId = requireArguments().getLong("chat_id", 0L);
        int recipientId = requireArguments().getInt("recipient_id", 0);
        presenter = new DrawingPresenter<>(this, chatId, recipientId);
        // Needed so onCreateOptionsMenu runs and the undo, redo and clear items exist.
        setHasOptionsMenu(true);
        setTitle(R.string.drawing);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        undoItem = menu.add(R.string.undo);
        undoItem.setIcon(R.drawable.ic_undo_blue_grey_700_24dp);
        undoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        undoItem.setOnMenuItemClickListener(menuItem -> onUndoClick(menuItem));

        redoItem = menu.add(R.string.redo);
        redoItem.setIcon(R.drawable.ic_redo_blue_grey_700_24dp);
        redoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        redoItem.setOnMenuItemClickListener(menuItem -> onRedoClick(menuItem));

        clearItem = menu.add(R.string.clear_all);
        clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon is mutated before tinting so the tint stays on this item and does not reach
        // other users of the same drawable resource.
        clearItem.setIcon(R.drawable.ic_delete_red_400_24dp);
        //noinspection ConstantConditions
        clearItem.getIcon().mutate().setColorFilter(ColorUtils.getColor(R.color.blue_grey_700), SRC_IN);
        clearItem.setOnMenuItemClickListener(menuItem -> onClearClick(menuItem));

        // With a non-default theme, all three toolbar icons take the theme's icon color, replacing
        // the blue-grey tint set above.
        if (!presenter.isDefaultTheme())
        {
            Drawable undoIcon = undoItem.getIcon().mutate();
            int iconColorKey = ThemeColors.iconColorKey;
            undoIcon.setColorFilter(ThemeColors.get(iconColorKey), SRC_IN);
            redoItem.getIcon().mutate().setColorFilter(ThemeColors.get(iconColorKey), SRC_IN);
            clearItem.getIcon().mutate().setColorFilter(ThemeColors.get(iconColorKey), SRC_IN);
        }

        // Runs only after all three items exist. The set...Enabled callbacks skip null items, so a
        // reset before this point would leave them untouched.
        presenter.resetTools();
    }

    @Override
    public void setSaveEnabled(boolean enabled)
    {
        // Enables the toolbar undo item, or dims it to alpha 0x55, about a third of full opacity,
        // when disabled.
        if (undoItem == null)
            return;

        undoItem.setEnabled(enabled);
        undoItem.getIcon().setAlpha(enabled? 0xff : 0x55);
    }

    @Override
    public void setUndoEnabled(boolean enabled)
    {
        // Applies the same enable or dim rule to the toolbar redo item.
        if (redoItem == null)
            return;

        redoItem.setEnabled(enabled);
        redoItem.getIcon().setAlpha(enabled? 0xff : 0x55);
    }

    @Override
    public void setRedoEnabled(boolean enabled)
    {
        // Applies the same enable or dim rule to the toolbar clear-all item.
        if (clearItem == null)
            return;

        clearItem.setEnabled(enabled);
        clearItem.getIcon().setAlpha(enabled? 0xff : 0x55);
    }

    /**
     * Checks the tapped popup item, then reports its position in the popup menu as the selected
     * index.
     */
    private static boolean selectPopupItem(Consumer<Integer> selectListener, int num,
            MenuItem item)
    {
        item.setChecked(true);
        selectListener.accept(num);
        return true;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void showColorPalette(int currentIndex, Consumer<Integer> selectListener)
    {
        // Index 0 checks the ballpoint entry and any other index checks the marker entry.
        int checkedId = currentIndex == 0? R.id.ballpoint_menu : R.id.marker_menu;
        if (pencilPopup == null)
        {
            pencilPopup = new PopupMenu(requireContext(), bottomAppBar, Gravity.START | Gravity.BOTTOM);
            pencilPopup.inflate(R.menu.pencil_list_menu);
            // Every popup item gets a blue-grey icon and a listener that reports its position. The
            // copy into j is needed because a lambda can only capture an effectively final
            // variable.
            for (int i=0; i < pencilPopup.getMenu().size(); i++)
            {
                MenuItem item = pencilPopup.getMenu().getItem(i);
                //noinspection ConstantConditions
                item.getIcon().setColorFilter(ColorUtils.getColor(R.color.blue_grey_700), SRC_IN);
                final int j = i;
                item.setOnMenuItemClickListener(menuItem -> selectPopupItem(selectListener, j,
                        menuItem));
            }
            // The initial check is set only when the popup is built; later checks come from
            // selectPopupItem.
            pencilPopup.getMenu().findItem(checkedId).setChecked(true);
        }
        // A new MenuPopupHelper is made on each call to force icons into the popup. It is a
        // restricted AppCompat API, which is what the SuppressLint covers.
        MenuPopupHelper pencilMenu = new MenuPopupHelper(requireContext(),
                (MenuBuilder) pencilPopup.getMenu(), bottomAppBar);
        pencilMenu.setForceShowIcon(true);
        pencilMenu.show();
    }

    /**
     * Dismisses the dialog without reporting a weight; only the done button reports one.
     */
    private static void dismissOnClick(AlertDialog dialog, View v)
    {
        dialog.dismiss();
    }

    private static void dismissOnCancel(AlertDialog dialog, View v)
    {
        dialog.dismiss();
    }

    private static void confirmWeight(Consumer<Float> setListener, SeekBar seekBar,
            AlertDialog dialog, View v)
    {
        // Slider units back to a weight, e.g. progress 150 gives 0.5.
        setListener.accept(seekBar.getProgress() / 100f - 1f);
        dialog.dismiss();
    }

    /**
     * Opens a non-cancelable weight dialog whose seek bar stores weight w as progress (w + 1) *
     * 100. A preview circle scales with the bar, and only the done button hands the chosen weight
     * to setListener.
     */
    @Override
    public void showSizePicker(float currentWeight, Consumer<Float> setListener)
    {
        View dialogContent = View.inflate(requireContext(), R.layout.view_dialog_paint_weight, null);
        SeekBar seekBar = dialogContent.findViewById(R.id.seek_bar);
        // The cast truncates, so a weight of 0.257 gives progress 125, and done then returns 0.25.
        seekBar.setProgress((int)((currentWeight + 1f) * 100));

        ImageButton closeButton = dialogContent.findViewById(R.id.close_btn);
        TextView titleView = dialogContent.findViewById(R.id.title_tv);
        View circleView = dialogContent.findViewById(R.id.view);
        Button cancelButton = dialogContent.findViewById(R.id.cancel_btn);
        Button doneButton = dialogContent.findViewById(R.id.done_btn);

        AlertDialog.Builder builder = DialogBuilder.create(requireContext());
        builder.setView(dialogContent);
        // Back presses and outside taps do not dismiss it, so only the close, cancel or done
        // buttons can.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        closeButton.setOnClickListener(v -> dismissOnClick(dialog, v));
        cancelButton.setOnClickListener(v -> dismissOnCancel(dialog, v));
        // Erase mode takes precedence in the title, then brush type 1 means pencil and any other
        // type means highlighter.
        titleView.setText(drawingView.isEraseMode()? R.string.rubber_weight :
                drawingView.getBrushType() == 1?
                        R.string.pencil_weight : R.string.highlighter_weight);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The preview scales against the bar's maximum. For example, progress 100 with a
                // max of 300 gives (1 + 1) / (3 + 1) = 0.5, and full progress always gives 1.
                float scaleFactor = ((float) seekBar.getProgress() / 100 + 1) / (((float) seekBar.getMax() / 100) + 1);
                circleView.setScaleX(scaleFactor);
                circleView.setScaleY(scaleFactor);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        // The listener was attached after setProgress, so it never saw the starting value; the
        // initial scale is applied here instead.
        float scaleFactor = ((float) seekBar.getProgress() / 100 + 1) / (((float) seekBar.getMax() / 100) + 1);
        circleView.setScaleX(scaleFactor);
        circleView.setScaleY(scaleFactor);
        doneButton.setOnClickListener(v -> confirmWeight(setListener, seekBar, dialog, v));

        dialog.show();
    }

    @Override
    public void setBrushSize(float scale)
    {
        // Forwards the chosen weight to the canvas as its paint weight.
        drawingView.setPaintWeight(scale);
    }

    @Override
    public void clearCanvas()
    {
        // Hides the centered hint text the first time and returns early on every later call.
        if (infoText.getVisibility() != View.VISIBLE)
            return;
        infoText.setVisibility(View.GONE);
    }

    @Override
    public void setColor(int color)
    {
        // The eraser icon is tinted with the color only while the eraser item exists and is
        // enabled.
        if (eraserItem == null || !eraserItem.isEnabled())
            return;

        //noinspection ConstantConditions
        eraserItem.getIcon().mutate().setColorFilter(color, SRC_IN);
    }

    @Override
    public void clearDrawing()
    {
        int iconColor;
        // Toggles the picker. Showing it resets the alpha because setColorPickerAlpha may have left it
        // faded. The color icon is amber while the picker is open and white while it is closed.
        if (colorPicker.getVisibility() == View.VISIBLE)
        {
            colorPicker.setVisibility(View.GONE);
            iconColor = 0xffffffff;
        } else {
            colorPicker.setAlpha(1f);
            colorPicker.setVisibility(View.VISIBLE);
            iconColor = ColorUtils.getColor(R.color.amber_500);
        }
        // Mutated so the amber or white tint applies only to this item's icon.
        colorItem.getIcon().mutate().setColorFilter(iconColor, SRC_IN);
    }

    @Override
    public void showEraserPanel()
    {
        // Only gives a keyboard-tap haptic on the canvas; no panel is shown.
        drawingView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    @Override
    public Bitmap captureBitmap()
    {
        // Supplies the canvas bitmap that the presenter saves.
        return drawingView.getBitmap();
    }

    @Override
    public void onStrokeStarted()
    {
        // Marks the start of a stroke on the canvas to the presenter.
        presenter.enterPreviewMode();
    }

    @Override
    public void showBrushPanel()
    {
        // Reached from the toolbar redo path and redoes the last canvas step.
        drawingView.redo();
    }

    @Override
    public void undo()
    {
        // Reached from the clear-all path and hides the canvas strokes.
        drawingView.hideStrokes();
    }

    @Override
    public void hideBrushPanel()
    {
        // Reached from the toolbar undo path and undoes the last canvas step.
        drawingView.undo();
    }

    @Override
    public void onStrokeFinished()
    {
        // Marks the end of a stroke on the canvas to the presenter.
        presenter.enterDrawMode();
    }

    @Override
    public void redo()
    {
        // Toggles erase mode, then renames the weight item with the same rule the size dialog uses
        // for its title.
        drawingView.setEraseMode(!drawingView.isEraseMode());
        weightItem.setTitle(drawingView.isEraseMode()? R.string.rubber_weight :
                drawingView.getBrushType() == 1?
                        R.string.pencil_weight : R.string.highlighter_weight);
    }

    @Override
    public void onDragStart()
    {
        // Tells the presenter that a drag on the color picker has started.
        presenter.showEraser();
    }

    @Override
    public void onDragEnd()
    {
        // The picked color reaches the brush only when a drag ends, not while it moves.
        drawingView.setPaintColor(colorPicker.getCurrentColor());
    }

    @Override
    public void onEraseModeChanged(boolean enabled)
    {
        // Lets the presenter update the color highlight whenever the canvas enters or leaves erase
        // mode.
        presenter.setColorHighlight(enabled);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Clipping is turned off here and on the coordinator so children can draw outside their
        // own bounds.
        container.setClipChildren(false);
        container.setClipToPadding(false);

        InsetsAwareCoordinatorLayout coordinatorLayout =
                new InsetsAwareCoordinatorLayout(getContext());

        Context context = coordinatorLayout.getContext();
        coordinatorLayout.setClipChildren(false);
        coordinatorLayout.setClipToPadding(false);

        drawingView = new SignatureView(context);
        coordinatorLayout.addView(drawingView,
                new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The canvas fills the screen on a white background, and the later children are added on
        // top of it.
        drawingView.setBackgroundColor(0xffffffff);

        infoText = new TextView(context);
        LayoutParams textParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        textParams.setMargins(Utils.dp(64), Utils.dp(64),
                    Utils.dp(64), Utils.dp(64));
        coordinatorLayout.addView(infoText, textParams);

        // The hint is neither clickable nor focusable, so touches on it fall through to the canvas
        // below.
        infoText.setClickable(false);
        infoText.setFocusable(false);
        infoText.setFocusableInTouchMode(false);
        infoText.setTypeface(Typeface.MONOSPACE);
        infoText.setGravity(Gravity.CENTER);
        infoText.setText(R.string.info_tv_desc);
        infoText.setTextColor(ColorUtils.getColor(R.color.blue_grey_300));

        // A 24 by 300 dp picker placed at the top end, kept hidden until clearDrawing shows it.
        colorPicker = new LinearColorPickerView(context);
        LayoutParams pickerParams = new LayoutParams(Utils.dp(24), Utils.dp(300));
        pickerParams.gravity = Gravity.END;
        pickerParams.leftMargin = pickerParams.rightMargin = Utils.dp(16);
        pickerParams.topMargin = Utils.dp(12);
        coordinatorLayout.addView(colorPicker, pickerParams);
        colorPicker.setVisibility(View.GONE);

        sendFab = new FloatingActionButton(context);
        LayoutParams sendParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Anchors the send button to the view with id R.id.bottom_app_bar, which the bar receives
        // below.
        sendParams.setAnchorId(R.id.bottom_app_bar);
        coordinatorLayout.addView(sendFab, sendParams);
        sendFab.setImageResource(R.drawable.ic_send_24dp);
        sendFab.setColorFilter(0xffffffff);

        bottomAppBar = new BottomAppBar(context);
        LayoutParams barParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        barParams.gravity = Gravity.BOTTOM;
        coordinatorLayout.addView(bottomAppBar, barParams);
        // Starting bar tint; a non-default theme replaces it in onViewCreated.
        bottomAppBar.setBackgroundTint(ColorStateList.valueOf(ThemeColors.barColor));
        bottomAppBar.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_END);
        bottomAppBar.setId(R.id.bottom_app_bar);

        return coordinatorLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The bar's menu is filled only after createContentView has built the bar, and before the
        // toolbar's menu resets the tools (nothing drawn yet).
        addMenuItems(bottomAppBar.getMenu());
        // Runs after addMenuItems, so the bottom-bar items exist before the base class and the
        // toolbar menu are set up.
        super.onViewCreated(view, savedInstanceState);

        getToolbar().setContentInsetStartWithNavigation(0);
        getToolbar().setNavigationIcon(R.drawable.ic_close_white_24dp);
        // Without these delegates, canvas and picker events would not reach this fragment.
        drawingView.setDelegate(this);
        colorPicker.setDelegate(this);

        applyNavigationBarColor(ColorUtils.getColor(R.color.colorAccentDark));

        //noinspection ConstantConditions
        Drawable navIcon = getToolbar().getNavigationIcon();
        // Tints the close icon grey after mutating it, so the tint stays on this toolbar.
        navIcon.mutate().setColorFilter(ColorUtils.getColor(R.color.grey_700), SRC_IN);

        sendFab.setOnClickListener(this::onSendClick);

        // A non-default theme recolors the close icon, bar, system navigation bar and send button
        // with theme colors.
        if (!presenter.isDefaultTheme())
        {
            navIcon.mutate().setColorFilter(
                    new PorterDuffColorFilter(ThemeColors.get(ThemeColors.iconColorKey), SRC_IN));
            bottomAppBar.setBackgroundTint(ColorStateList.valueOf(
                    ThemeColors.get(ThemeColors.barColorKey)));
            applyNavigationBarColor(ThemeColors.get(ThemeColors.barColorKey));
            sendFab.setBackgroundTintList(ColorStateList.valueOf(
                    ThemeColors.get(ThemeColors.barColorKey)));
            sendFab.setBackgroundTintMode(SRC_IN);
        }

        // The screen starts with the color highlight off.
        presenter.setColorHighlight(false);
    }

    @Override
    public void onUndoStateChanged(boolean undoEnabled, boolean eraserEnabled)
    {
        // Passes the canvas's undo and eraser availability to the presenter.
        presenter.setEditingState(undoEnabled, eraserEnabled);
    }

    @Override
    public void onRedoStateChanged(boolean redoEnabled, boolean colorEnabled)
    {
        // Passes the canvas's redo and color availability to the presenter.
        presenter.setEditingEnabled(redoEnabled, colorEnabled);
    }

    @Override
    public void onHideStateChanged(boolean hides, boolean shows)
    {
        // Passes the canvas's hide and show state to the presenter.
        presenter.setToolsActive(hides, shows);
    }

    @Override
    public void showColorIndex(int index)
    {
        int iconResId, brushType;
        // Index 0 selects the pen icon and brush type 1, and any other index selects the marker
        // icon and brush type 2.
        if (index == 0)
        {
            iconResId = R.drawable.ic_pen_24;
            brushType = 1;
        } else {
            iconResId = R.drawable.ic_brush_marker_24;
            brushType = 2;
        }
        // Picking a brush always leaves erase mode first.
        if (drawingView.isEraseMode())
            drawingView.setEraseMode(false);
        drawingView.setBrushType(brushType);

        // setIcon loads a fresh drawable, so the white tint has to be applied again.
        penItem.setIcon(iconResId);
        //noinspection ConstantConditions
        penItem.getIcon().setColorFilter(0xffffffff, SRC_IN);

        weightItem.setTitle(brushType == 1?
                R.string.pencil_weight : R.string.highlighter_weight);
    }

    @Override
    public void setEraserEnabled(boolean enabled)
    {
        if (eraserItem == null)
            return;

        // Disabling the eraser while erasing also leaves erase mode and clears the highlight, so
        // the canvas does not stay in a mode with no enabled control.
        if (!enabled && drawingView.isEraseMode())
        {
            drawingView.setEraseMode(false);
            presenter.setColorHighlight(false);
        }

        eraserItem.setEnabled(enabled);
        eraserItem.getIcon().setAlpha(enabled? 0xff : 0x55);
    }

    @Override
    public void setColorPickerAlpha(float alpha)
    {
        // Ignored while the picker is hidden. The picker accepts touches only at full opacity, so
        // an alpha of 0.5 leaves it faded and disabled.
        if (colorPicker.getVisibility() != View.VISIBLE)
            return;

        colorPicker.setEnabled(alpha == 1f);
        colorPicker.setAlpha(alpha);
    }

    @Override
    public boolean isStatusBarLight()
    {
        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // An expanded action view such as search is collapsed first. Otherwise a failed result is
        // sent and the screen closes, and either way the press is consumed.
        if (getToolbar() != null && getToolbar().hasExpandedActionView())
        {
            getToolbar().collapseActionView();
            return true;
        }

        dispatchResult(false, null);
        Navigator.close(this);
        return true;
    }
}
