/*
 * Loads sticker sets twenty at a time into a list that the set list reads directly, tracking
 * whether a page is pending and whether the last page has arrived. loadNextPage sends a request
 * with the current list size as its offset. The result is posted through Utils.post to
 * onSetsLoaded, which appends it, updates the flags and redraws the whole list. Install, uninstall
 * and remove go through ChatSyncManager. Forwarding keeps the chosen set in pendingSet until
 * onForwardResult sends it to each picked id.
 */
package sticker;

import android.os.Bundle;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import app.dispatch.ChatSyncManager;
import app.protocol.GroupData;
import app.protocol.GroupListFactory;
import app.session.MessageSender;
import app.session.ChatManager;
import app.util.Utils;

import rpc.RpcError;
import rpc.RpcVector;

public class StickerSetPresenter extends BasePresenter<StickerSetsView> {

    private final ArrayList<GroupData> sets = new ArrayList<GroupData>();
    private boolean isAllLoaded;
    private boolean isLoading;
    /**
     * Set by forwardSet; cleared once onForwardResult sends it, or when the result holds no ids.
     */
    private GroupData pendingSet;

    public StickerSetPresenter(StickerSetsView view) {
        super(view);
        ChatSyncManager.getInstance().refreshIfStale();
    }

    private static void removeSetFromLibrary(final GroupData set) {
        ChatSyncManager.getInstance().setStickerSetInstalled(set, false);
    }

    private void onSetsLoaded(final RpcVector vs, final GroupListFactory f) {
        // Cleared even when the result is null, so another request can be made; isAllLoaded then
        // stays unchanged. A short page ends paging: 7 returned of 20 requested sets it, while
        // exactly 20 allows one more request.
        isLoading = false;
        if (vs != null) {
            sets.addAll(vs);
            isAllLoaded = f.limit > vs.size();
        }
        getView().notifyItemChanged(-1);
    }

    private void onRpcResult(final GroupListFactory f, final RpcVector vs, final RpcError e) {
        Utils.post(() -> onSetsLoaded(vs, f));
    }

    private void loadNextPage() {
        // Together these guards make repeated scroll calls harmless: nothing is sent after the
        // last page or while a page is pending.
        if (isAllLoaded) {
            return;
        }
        if (isLoading) {
            return;
        }
        isLoading = true;
        final GroupListFactory f = new GroupListFactory();
        f.limit = 20;
        // The offset is the number of sets already held, e.g. 40 after two
        // pages.
        f.offset = sets.size();
        bindRequest(getDataManager().performRPCRequest(f, (vs, e) -> onRpcResult(f, vs, e)));
    }

    public void confirmRemoveSet(final GroupData setData) {
        // The set is removed only in the confirm callback; declining leaves it installed.
        getView().showConfirm(
            true,
            0,
            R.string.do_you_want_to_remove_this_sticker_set,
            R.string.remove,
            R.string.no,
            () -> removeSetFromLibrary(setData)
        );
    }

    public void forwardSet(final GroupData setData) {
        pendingSet = setData;
        getView().showForwardPicker();
    }

    public void showSetDetail(final GroupData setData) {
        getView().showSetInfo(setData);
    }

    public void showSetPreview(final GroupData setData) {
        getView().showSetInfo(setData);
    }

    public void installSet(final GroupData setData, final int pos) {
        ChatSyncManager.getInstance().setStickerSetInstalled(setData, true);
        getView().notifyItemChanged(pos);
    }

    public void uninstallSet(final GroupData setData, final int pos) {
        ChatSyncManager.getInstance().setStickerSetInstalled(setData, false);
        getView().notifyItemChanged(pos);
    }

    public boolean isAllLoaded() {
        return isAllLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void onForwardResult(final int code, final boolean ok, final Bundle args) {
        if (code == 1 && ok) {
            if (args == null) {
                return;
            }
            if (pendingSet == null) {
                return;
            }
            // The picker returns target ids under "ids". With no ids the pending set is dropped,
            // while a null bundle returns early and keeps it.
            final ArrayList<Long> ids = (ArrayList<Long>)args.getSerializable("ids");
            if (ids == null) {
                pendingSet = null;
                return;
            }
            // Each target gets one message carrying the set's path under the chat base URL's
            // /stickers/ folder.
            final String srcPath = ChatManager.getInstance().baseUrl + "/stickers/" + pendingSet.path;
            for (int i = 0; i < ids.size(); ++i) {
                final long id = ids.get(i);
                MessageSender.getInstance().sendMessage(
                    srcPath,
                    id,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    0xFF00FFFF,
                    null,
                    null
                );
            }
            getView().showErrorCode(R.string.forwarded);
            pendingSet = null;
        }
    }

    public void onScrolledToEnd() {
        loadNextPage();
    }

    public void onListCreated() {
        loadNextPage();
    }

    /**
     * Returns the held list itself, which the adapter indexes directly.
     */
    public ArrayList<GroupData> getSets() {
        return sets;
    }
}
