/*
 * Calls the screen makes for the payment-method list: redraw rows, ask for confirmations, open the
 * add screen or the rename dialog.
 */
package app.payments2;

import com.cyvevo.ondjoss.components.TextInputDialog;

import java.util.function.Consumer;

import app.base.BaseView;
import app.rpc.FileEntry;

public interface PmListView extends BaseView {
    /**
     * The consumer receives the dialog when the user confirms it.
     */
    void showRenameDialog(FileEntry user, Consumer<TextInputDialog> consumer);
    void openAddPaymentMethod();
    void confirmRemovePaymentMethod(FileEntry user, Runnable runnable);
    /**
     * The presenter passes -1 when the whole list changes.
     */
    void notifyItemChanged(int position);
    void confirmRemoveReceivingAccount(final FileEntry v, Runnable runnable);
}
