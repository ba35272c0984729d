package app.chatsettings;

import java.util.function.Consumer;

import app.base.BaseView;

/**
 * The chat and media settings screen as its presenter drives it: rows to rebind, the choice
 * dialogs and the background screens.
 */
interface DiscussesFragment extends BaseView {

    void updateItems(int... positions);

    void showMultiChoiceDialog(int titleRes, String[] dialogItems, boolean[] selectedItems, Runnable doneRunnable);

    void showFontSizeDialog(float selectedValue, String[] dialogItems, float[] mapTable, Consumer<Float> callback);

    void showBackgroundDialog(String[] dialogItems, int[] returnedValues, int selectedValue, Consumer<Integer> callback);

    void openBackgroundChooser(Integer backgroundType);

    void openImagePicker(int requestId, int operationId);

    void openBackgroundPreview(int backgroundType, String backgroundValue);
}
