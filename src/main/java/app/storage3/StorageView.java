/*
 * Screen operations the storage presenter drives: row refreshes, loading and done states, option
 * and confirm dialogs, and the size breakdown.
 */
package app.storage3;

import java.util.function.Consumer;

import app.base.BaseView;

interface StorageView extends BaseView
{
    void refreshItems(int... pos);
    void showDone();
    void showClearDataConfirm();
    void showOptionsDialog(int title, CharSequence[] options,
                           int selctdIx, Consumer<Integer> consumer);
    void updateStats(long pic, long vid, long cache, long audio, long doc);
    void hideLoading6();
}
