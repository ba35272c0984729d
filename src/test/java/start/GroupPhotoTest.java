package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.clickable;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.image;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.BadgeView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.chat.MediaViewer;
import app.chat.detail.ChatDetailFragment;
import app.chat.message.Chat;
import app.crop.CropFragment;
import app.groupedit.GroupEditFragment;
import app.main.MainFragment;
import app.selection.SelectionFragment;
import app.ui.ConversationItemView;
import chat.ConversationFragment;
import messages.GetDialogs;
import messages.OutgoingMessage;
import peers.ChatPeer;
import photopicker.PhotoPickerFragment;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** A group's photo, set by its creator from the group's details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupPhotoTest {

    /** The photo shows in the details and on the members' chat lists; the avatar preview opens it. */
    @Test
    public void groupPhotoShowsInDetailsAndChatListsAndOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        image("team.png", Color.GREEN);
        String phone = "+237650530011";
        AppOnServer.signIn(phone, "Ada");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650530012", "Bob");
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Squad";
        create.entityIds.add(bob.user.id);
        create.randomId = 530011;
        long chatId = AppOnServer.call(create).entities.get(0).id;
        ChatPeer group = new ChatPeer();
        group.chatId = chatId;
        ProfilePacket hello = new ProfilePacket();
        hello.name = "Hello squad";
        hello.details = group;
        hello.sequence = 1;
        bob.call(hello);
        app.session.ChatManager.getInstance().clearCache();
        FragmentActivity root = home(phone);

        // The group's chat, its header: the details; their menu's Edit.
        waitFor("the group in the chat list", () -> Launch.row(screen(root), -chatId) != null);
        tap(root, Launch.row(screen(root), -chatId));
        waitFor("the group's chat", () -> shown(root, ConversationFragment.class) != null
                && ScreenDump.find(shown(root, ConversationFragment.class).getView(), "Squad") != null);
        clickable(ScreenDump.find(shown(root, ConversationFragment.class).getView(), "Squad")).performClick();
        waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null);
        ChatDetailFragment details = shown(root, ChatDetailFragment.class);
        menu(details, details.getString(R.string.edit));
        waitFor("the edit screen", () -> shown(root, GroupEditFragment.class) != null);
        GroupEditFragment edit = shown(root, GroupEditFragment.class);

        // The avatar opens the photo sheet: gallery, the picture, its crop.
        find(edit.getView(), v -> v instanceof BadgeView && v.hasOnClickListeners()).performClick();
        String title = root.getString(R.string.group_icon);
        waitFor("the photo sheet", () -> shown(root, PhotoPickerFragment.class) != null
                && ScreenDump.find(shown(root, PhotoPickerFragment.class).getView(), title) != null);
        ((ViewGroup) ScreenDump.find(shown(root, PhotoPickerFragment.class).getView(), title).getParent()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the albums", () -> ScreenDump.find(screen(root), "Pictures") != null && ScreenDump.find(screen(root), "Pictures").getWidth() > 0);
        tap(root, ScreenDump.find(screen(root), "Pictures"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the album's pictures", () -> shown(root, SelectionFragment.class) != null
                && ((ViewGroup) shown(root, SelectionFragment.class).getRecyclerView()).getChildCount() > 0);
        find(((ViewGroup) shown(root, SelectionFragment.class).getRecyclerView()).getChildAt(0), View::isClickable).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the crop", () -> shown(root, CropFragment.class) != null
                && ScreenDump.find(shown(root, CropFragment.class).getView(), root.getString(R.string.done)) != null);
        clickable(ScreenDump.find(shown(root, CropFragment.class).getView(), root.getString(R.string.done))).performClick();
        waitFor("back on the edit screen", () -> shown(root, CropFragment.class) == null && shown(root, GroupEditFragment.class) != null);
        menu(edit, edit.getString(R.string.done));

        // The server keeps the picture where the media host serves it; Bob's chat list has it.
        waitFor("the group edited", () -> AppOnServer.server.getLog().stream().anyMatch(line -> line.startsWith("group " + chatId + " edited")));
        Chat bobs = null;
        GetDialogs dialogs = new GetDialogs();
        dialogs.limit = 10;
        for (Chat chat : bob.call(dialogs).chats) {
            if (chat.id == chatId) {
                bobs = chat;
            }
        }
        assertTrue(green(fetched(bobs.getPictureUrl())));

        // The edit screen closes on the details: they show it, and their avatar opens it in the viewer.
        waitFor("the details", () -> shown(root, GroupEditFragment.class) == null && shown(root, ChatDetailFragment.class) != null);
        View avatar = shown(root, ChatDetailFragment.class).getView().findViewById(R.id.profile_avatar);
        waitFor("the photo in the details", () -> green(middle(((ImageView) avatar).getDrawable())));
        ScreenDump.show("group-photo-details", screen(root));
        avatar.performClick();
        waitFor("the photo opened", () -> MediaViewer.getInstance().isAttached() && viewer(root) != null
                && find(viewer(root), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && green(middle(((ImageView) v).getDrawable()))) != null);
        ScreenDump.show("group-photo-viewer", viewer(root));

        // Back home, the chat list shows it on the group's row.
        viewer(root).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the viewer closed", () -> !MediaViewer.getInstance().isAttached());
        for (int i = 0; i < 4 && shown(root, MainFragment.class) == null; i++) {
            root.onBackPressed();
            idle();
        }
        waitFor("the photo on the group's row", () -> Launch.row(screen(root), -chatId) != null
                && green(middle(new BitmapDrawable(root.getResources(), ((ConversationItemView) Launch.row(screen(root), -chatId)).getAvatarBitmap()))));
        ScreenDump.show("group-photo-home", screen(root));
        bob.close();
    }

    /** The media viewer's window, over the program's. */
    private static View viewer(FragmentActivity root) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            if (find(window, v -> v.getClass().getName().startsWith(MediaViewer.class.getName())) != null) {
                return window;
            }
        }
        return null;
    }

    /** The row of the screen's toolbar menu with this title, as a tap on it acts. */
    private static void menu(Fragment screen, String title) {
        for (Toolbar bar : Launch.all(screen.requireView(), Toolbar.class, new ArrayList<>())) {
            for (int i = 0; i < bar.getMenu().size(); i++) {
                if (title.contentEquals(bar.getMenu().getItem(i).getTitle())) {
                    Launch.run(bar.getMenu(), title);
                    return;
                }
            }
        }
        throw new AssertionError("no menu");
    }

    private static int fetched(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap photo = BitmapFactory.decodeStream(in);
            return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        }
    }

    /** Green as the picture was, give or take its compression. */
    private static boolean green(int color) {
        return Color.green(color) > 200 && Color.red(color) < 60 && Color.blue(color) < 60;
    }

    private static int middle(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }
}
