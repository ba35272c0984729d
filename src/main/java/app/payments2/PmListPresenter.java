/*
 * Keeps the list of payment methods shown by a PmListView and runs the load, add, rename, flag and
 * remove requests for it. Each request goes through getDataManager().performRPCRequest, its
 * callback hands the result to Utils.post, and a finish method there updates the list or entry and
 * asks the view to redraw. Per-entry busy state is kept in three SparseBooleanArrays keyed by the
 * entry's pageCount, so a second operation of the same kind on one entry is ignored until the
 * first ends. A request counts as successful only when the response is an EmptyMessageB.
 */
package app.payments2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TextInputDialog;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.session.ChatManager;

import sessionmanager.NetworkManager;

import rpc.RpcError;

import wire2.EmptyMessageB;
import wire2.Envelope;

import app.rpc.CounterValue;
import app.rpc.ConditionalPayload;
import app.rpc.LimitedValue;
import app.rpc.PersonInfo;
import app.rpc.FileEntry;
import app.rpc.ItemBundle;

import app.util.Utils;

public class PmListPresenter extends BasePresenter<PmListView> {

    /**
     * True while a rename request for that pageCount is pending; unset keys read as false.
     */
    private final SparseBooleanArray renaming = new SparseBooleanArray();
    /**
     * Replaced as a whole by each successful load, so a reference taken earlier from
     * getPaymentMethods stops tracking the list.
     */
    private ArrayList<FileEntry> paymentMethods = new ArrayList<>();
    private final SparseBooleanArray flagging = new SparseBooleanArray();
    private final SparseBooleanArray removing = new SparseBooleanArray();
    /**
     * Guards loadPaymentMethods against overlapping loads and blocks onAddClicked until the list
     * is known.
     */
    private boolean loading;

    public PmListPresenter(PmListView view) {
        super(view);
    }

    private void removePaymentMethod(final FileEntry user, final int position) {
        // A pending removal for the same entry makes repeated taps do nothing.
        if (removing.get(user.pageCount)) return;
        if (NetworkManager.getInstance().isConnected()) {
            // Marks the row busy before sending, so the redraw below can show progress through
            // isRemoving.
            removing.put(user.pageCount, true);
            getView().notifyItemChanged(position);
            final CounterValue r = new CounterValue();
            r.value = user.pageCount;
            // The request carries only the entry's pageCount as its value.
            bindRequest(getDataManager().performRPCRequest(r,
                    (ret,err)-> onRemoveResult(user,position,ret,err)));
        } else {
            getView().showErrorCode(R.string.not_connected);
        }
    }
    private void onRemoveResult(final FileEntry user,final int position,Envelope wr,RpcError r) {
        // The error argument is not used; the outcome is judged later only by the response type.
        Utils.post(()-> finishRemove(user,wr,position));
    }
    /**
     * Clears the busy mark first, so the row is redrawn in its normal state whether or not the
     * removal worked.
     */
    private void finishRemove(final FileEntry user, Envelope wr,int position) {
        removing.put(user.pageCount, false);
        if (!(wr instanceof EmptyMessageB)) {
            getView().setTitleRes(R.string.error_when_process);
            getView().notifyItemChanged(position);
        } else {
            // ArrayList.remove(Object) drops the first element equal to user; -1 then asks for a
            // full redraw, as the load paths do.
            paymentMethods.remove(user);
            getView().notifyItemChanged(-1);
        }
    }
    private void onRenameConfirmed(final FileEntry user, final int position, final TextInputDialog t) {
        Editable text = t.getInput().getText();
        // An empty field sets an error on the input and keeps the dialog open.
        if (TextUtils.isEmpty(text)) {
            t.getInput().setErrorText(AppShell.getLocalizedString(R.string.label_required));
            return;
        }
        String newName =text.toString().trim();
        // A name equal to the current one after trimming both closes the dialog without any
        // request.
        if (newName.equals(user.summary.trim())) {
            t.dismiss();
            return;
        }
        // The length is measured after trimming; for example, 33 characters shows the snackbar and
        // keeps the dialog open.
        if (newName.length() > 32) {
            getView().showSnackbar(AppShell.getLocalizedString(R.string.too_long).concat(" MAX -> 32"));
            return;
        }
        // renamePaymentMethod checks again with Utils.isBlank and the rename guard; the dialog is
        // dismissed even when it returns early.
        renamePaymentMethod(user, position, newName);
        t.dismiss();
    }

    private void confirmRemove(final FileEntry v, final int position) {
        removePaymentMethod(v, position);
    }

    /**
     * Called after the first confirmation from onRemoveRequested, so a flagged entry needs two
     * confirmations.
     */
    private void onRemoveClicked(final FileEntry user, final int position) {
        // flagged entries ask for confirmation before removal
        if ((user.pageIndex & 2) != 0) {
            getView().confirmRemoveReceivingAccount(user, ()-> confirmRemove(user,position));
        } else {
            removePaymentMethod(user, position);
        }
    }
    /**
     * Runs through Utils.post. It clears loading and swaps in the new list, which redraws with -1.
     */
    private void onPaymentMethodsLoaded(final ItemBundle listItemBundle) {
        loading = false;
        paymentMethods = listItemBundle.entries;
        getView().notifyItemChanged(-1);
    }

    /**
     * On error the previous list stays and only the loading state is reset.
     */
    private void onPaymentMethodsResponse(ItemBundle listItemBundle,RpcError r) {
        if (r != null) {
            Utils.post(()-> { loading = false; getView().notifyItemChanged(-1); });
            return;
        }
        if (!listItemBundle.entries.isEmpty()) {
            // Profiles are keyed by email; if two share an email, the later one wins.
            final Map<String, PersonInfo> profiles = new HashMap<>();
            for (PersonInfo p : listItemBundle.items) {
                profiles.put(p.email, p);
            }
            for (FileEntry p : listItemBundle.entries) {
                // Matches each entry's title against the emails; an entry with no matching profile
                // gets a null cover.
                p.cover = profiles.get(p.title);
            }
        }
        // The profiles are attached before posting, so the posted step only swaps the list.
        Utils.post(()->this.onPaymentMethodsLoaded(listItemBundle));
    }
    private void finishFlagUpdate(final FileEntry user, Envelope wr,final boolean flag,final int position) {
        flagging.put(user.pageCount, false);
        if (wr instanceof EmptyMessageB) {
            // Sets or clears bit 2 of pageIndex, the same bit onRemoveClicked tests, so a
            // successful flag makes later removal ask for extra confirmation.
            user.pageIndex = flag ? (user.pageIndex | 2)
                    : (user.pageIndex & ~2);
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
        getView().notifyItemChanged(position);
    }
    private void onFlagResponse(final FileEntry user, final boolean flag, final int position, Envelope wr, RpcError r) {
        Utils.post(()-> finishFlagUpdate(user,wr,flag,position));
    }
    private void finishRename(FileEntry user,Envelope wr, String newName, int position) {
        // The rename guard is cleared before the result is checked, so a failed rename can be
        // retried at once.
        renaming.put(user.pageCount, false);
        if (wr instanceof EmptyMessageB) {
            // The local summary changes only on success; a failure keeps the old name.
            user.summary = newName;
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
        getView().notifyItemChanged(position);
    }
    private void onRenameResponse(final FileEntry user, final String newName, final int position, Envelope wr, RpcError r) {
        Utils.post(()-> finishRename(user,wr,newName,position));
    }
    private void loadPaymentMethods() {
        if (loading) {
            return;
        }
        // Set before the request, so the redraw below can already report isLoading as true.
        loading = true;
        final LimitedValue limitedValue = new LimitedValue();
        // The request is sent with mask 0.
        limitedValue.mask = 0;
        final int requestId = getDataManager()
                .performRPCRequest(limitedValue,(bundle,r)-> onPaymentMethodsResponse(bundle, r));
        getView().notifyItemChanged(-1);
        bindRequest(requestId);
    }

    private void renamePaymentMethod(final FileEntry user, final int position, final String newName) {
        if (Utils.isBlank(newName)) {
            getView().showErrorCode(R.string.label_required);
            return;
        }
        if (renaming.get(user.pageCount)) {
            return; // already an operation running
        }
        renaming.put(user.pageCount, true);
        getView().notifyItemChanged(position);
        final ConditionalPayload r = new ConditionalPayload();
        r.kind = user.pageCount;
        // Adds bits 1 and 8 to the payload flags; kind carries the entry id and extra carries the
        // new name.
        r.flags = r.flags | 1 | 8;
        r.extra = newName;
        bindRequest(getDataManager().performRPCRequest(r, (empty,err)-> onRenameResponse(user, newName, position, empty, err)));
    }

    public void onAddClicked() {
        if (loading) {
            getView().showErrorCode(R.string.please_wait_for_the_loading_to_finish);
            return;
        }
        // With the limit at 5, for example, a list of 5 entries already blocks adding another.
        if (paymentMethods.size() >= ChatManager.getInstance().maxPaymentMethods) {
            getView().showErrorCode(R.string.max_user_pm_reached_msg);
            return;
        }
        getView().openAddPaymentMethod();
    }

    /**
     * Returns without opening a dialog while a rename of this entry is pending.
     */
    public void showRenameDialog(final FileEntry user, final int position) {
        if (renaming.get(user.pageCount)) {
            return; // already an operation running
        }
        this.getView().showRenameDialog(user,(dialog -> onRenameConfirmed(user, position, dialog)));
    }

    /**
     * First confirmation step; onRemoveClicked may ask a second time for flagged entries.
     */
    public void onRemoveRequested(final FileEntry user, final int position) {
        getView().confirmRemovePaymentMethod(user,()->onRemoveClicked(user, position));
    }

    public boolean isRemoving(int pmId) {
        // These three getters default to false for ids that never had an operation.
        return removing.get(pmId,false);
    }

    public boolean isFlagging(int pmId) {
        return flagging.get(pmId,false);
    }

    public boolean isRenaming(int pmId) {
        return renaming.get(pmId,false);
    }

    public boolean isLoading() {
        return loading;
    }
    public ArrayList<FileEntry> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * Subject to the same loading guard as the first load.
     */
    void reloadPaymentMethods() {
        loadPaymentMethods();
    }

    public void onActivityResult(int requestCode, boolean ok, Bundle results) {
        if (ok && requestCode == 31) {
            // If a load is already running, loadPaymentMethods returns early, and the cleared list stays
            // empty until that response replaces it.
            paymentMethods.clear();
            loadPaymentMethods();
        }
    }
    public void setFlag(final boolean flag,final FileEntry user, final int position) {
        if (flagging.get(user.pageCount)) {
            return; // already an operation running
        }
        flagging.put(user.pageCount, true);
        ConditionalPayload payload = new ConditionalPayload();
        payload.kind = user.pageCount;
        // The flags start at 4 and only bit 2 changes: setting gives 6 and clearing leaves 4.
        payload.flags = 4;
        payload.flags = flag ? payload.flags | 2
                : payload.flags & ~2;
        bindRequest(getDataManager().performRPCRequest(payload,(empty,err)-> onFlagResponse(user, flag, position, empty, err)));
        // The busy mark was set above, so this redraw can show progress through isFlagging.
        getView().notifyItemChanged(position);
    }
}
