package stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dispatch.ChatSyncManager;
import app.protocol.GroupData;

/** The set details screen against the installed sets kept by ChatSyncManager. */
@RunWith(RobolectricTestRunner.class)
public class StickerDetailsPresenterTest {

    private static GroupData set(long id, String key) {
        GroupData set = new GroupData();
        set.id = id;
        set.accessHash = 1700000000L + id;
        set.shortName = key;
        set.title = key;
        return set;
    }

    private static StickerDetailsPresenter open(long setId) {
        Bundle args = new Bundle();
        args.putLong("set_id", setId);
        return new StickerDetailsPresenter(new FakeView(), args, null);
    }

    @Test
    public void installedSetShowsAsInstalledUntilUninstalled() {
        GroupData set = set(701, "cats701");
        ChatSyncManager.getInstance().addSticker(set);

        StickerDetailsPresenter presenter = open(701);
        assertSame(set, presenter.getStickerSet());
        assertTrue(presenter.isInstalled());

        presenter.uninstall();
        assertFalse(presenter.isInstalled());
        assertFalse(ChatSyncManager.getInstance().getStickers().contains(set));
    }

    @Test
    public void newSetsComeFirstAndInstallMovesASetToTheFront() {
        GroupData older = set(711, "dogs711");
        GroupData newer = set(712, "birds712");
        ChatSyncManager.getInstance().addSticker(older);
        ChatSyncManager.getInstance().addSticker(newer);
        // The same set again (by key) changes nothing.
        ChatSyncManager.getInstance().addSticker(set(713, "dogs711"));
        ArrayList<GroupData> installed = ChatSyncManager.getInstance().getStickers();
        assertEquals(0, installed.indexOf(newer));
        assertEquals(1, installed.indexOf(older));
        assertFalse(ChatSyncManager.getInstance().hasSticker(713));

        open(711).install();
        installed = ChatSyncManager.getInstance().getStickers();
        assertEquals(0, installed.indexOf(older));
        assertEquals(1, installed.indexOf(newer));
    }

    static class FakeView implements StickerDetailsView {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

        FakeView() {
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override public void showLoading(boolean load) { }
        @Override public void showForwardDialog() { }
        @Override public boolean isHostFinishing() { return false; }
        @Override public void showError(String message) { }
        @Override public void dismissDialog() { }
        @Override public boolean isActive() { return true; }
        @Override public void hideLoading() { }
        @Override public void setLoadingState(boolean loadingState) { }
        @Override public void refresh() { }
        @Override public void showToast(String mess) { }
        @Override public void showDialog(boolean cancelable, int headerStringID, int messageStringID, int type, int typeID, int typeCancel, Runnable okRunnable, Object... args) { }
        @Override public void close() { }
        @Override public void showSnackbar(String mess) { }
        @Override public void showConfirm(boolean cancelable, int titleStringID, int messageStringID, int typeID, int typeCancel, Runnable okRunnable) { }
        @Override public void setTitleRes(int titleRes) { }
        @Override public void resetState() { }
        @Override public void showInfo(String message) { }
        @Override public void showErrorCode(int errorCode) { }
    }
}
