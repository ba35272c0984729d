package stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static standin.server.AppOnServer.server;
import static standin.server.AppOnServer.waitFor;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvevo.ondjoss.R;

import app.chat.message.User;
import app.dispatch.ChatSyncManager;
import app.protocol.GroupData;
import sticker.StickerSetPresenter;
import sticker.StickerSetsView;
import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;

/** Installing and removing sticker sets from the store and from a link, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StickerInstallOnServerTest {

    private final List<RecordingView<?>> views = new ArrayList<>();

    @After
    public void close() {
        for (RecordingView<?> view : views) {
            view.destroy();
        }
        AppOnServer.signOut();
    }

    private static List<Long> appList() {
        List<Long> ids = new ArrayList<>();
        for (GroupData set : ChatSyncManager.getInstance().getStickers()) {
            ids.add(set.id);
        }
        return ids;
    }

    private RecordingView<StickerDetailsView> detailsView() {
        RecordingView<StickerDetailsView> view = new RecordingView<>(StickerDetailsView.class);
        views.add(view);
        return view;
    }

    private static Bundle link(String shortName) {
        Bundle args = new Bundle();
        args.putString("short_name", shortName);
        return args;
    }

    @Test
    public void installedSetsReachTheServerAndReloadIntoTheApp() throws Exception {
        User me = AppOnServer.signIn("+237650760001", "Sticky");
        RecordingView<StickerSetsView> storeView = new RecordingView<>(StickerSetsView.class);
        views.add(storeView);
        StickerSetPresenter store = new StickerSetPresenter(storeView.resumed());
        store.onScrolledToEnd();
        waitFor(() -> !store.getSets().isEmpty());
        GroupData dogs = store.getSets().get(1);

        // From the store: the server's list holds it and the app's list is reloaded from there.
        store.installSet(dogs, 1);
        waitFor(() -> server.stickers.installed(me.id).contains(dogs.id));
        waitFor(() -> appList().equals(List.of(dogs.id)));

        // From a link: the set is fetched by its short name and goes on top.
        RecordingView<StickerDetailsView> view = detailsView();
        StickerDetailsPresenter details = new StickerDetailsPresenter(view.resumed(), link("faces"), null);
        details.loadIfNeeded();
        waitFor(() -> details.getStickerSet() != null);
        long faces = details.getStickerSet().id;
        assertFalse(details.isInstalled());
        details.install();
        waitFor(() -> appList().equals(List.of(faces, dogs.id)));
        assertEquals(List.of(faces, dogs.id), server.stickers.installed(me.id));
        assertEquals(details.getStickerSet().stickerCount, ChatSyncManager.getInstance().getStickerById(faces).items.size());

        details.uninstall();
        waitFor(() -> server.stickers.installed(me.id).equals(List.of(dogs.id)));
        ChatSyncManager.getInstance().sync(false, false);
        waitFor(() -> ChatSyncManager.getInstance().getStickerById(faces) == null && appList().equals(List.of(dogs.id)));
    }

    @Test
    public void aLinkToAnUnknownSetShowsAnError() throws Exception {
        AppOnServer.signIn("+237650760002", "Linky");
        RecordingView<StickerDetailsView> view = detailsView();
        StickerDetailsPresenter details = new StickerDetailsPresenter(view.resumed(), link("nosuchset"), null);
        details.loadIfNeeded();
        waitFor(() -> view.calls.containsKey("showErrorCode"));
        assertEquals(R.string.error_when_process, view.calls.get("showErrorCode")[0]);
        assertNull(details.getStickerSet());
        assertFalse(details.isLoading());
    }
}
