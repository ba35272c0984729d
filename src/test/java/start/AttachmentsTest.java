package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.editorSend;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.image;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.store;
import static start.Launch.tap;
import static start.Launch.tapAt;
import static start.Launch.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.FAB;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.SignatureView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.contacts.Contact;
import app.drawing.PaintFragment;
import audiopicker.AudioPickerFragment;
import app.map.LocationPickerFragment;
import app.selection.SelectionFragment;
import app.session.MessageSender;
import app.ui.MessageView;
import app.util.Utils;
import chat.ConversationFragment;
import documents.picker.DocumentPickerFragment;
import messages.GetMessageHistoryV2;
import net.tl.GeoPoint;
import net.tl.ListPayload;
import net.tl.MessageMedia;
import phonebook.PhonebookFragment;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The compose bar's attachments, from a chat opened in the chat list, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsTest {

    @Test
    public void pickedImagesReachTheOtherUser() throws Exception {
        Set<String> pictures = Set.of(image("red.png", Color.RED), image("blue.png", Color.BLUE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Chat chat = open("+237650021001", "+237650021002");

        attach(chat, 2);
        waitFor("the albums", () -> ScreenDump.find(screen(chat.root), "Pictures") != null);
        ScreenDump.show("gallery-albums", screen(chat.root));
        tap(chat.root, ScreenDump.find(screen(chat.root), "Pictures"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SelectionFragment album = shown(chat.root, SelectionFragment.class);
        ViewGroup grid = (ViewGroup) album.getRecyclerView();
        // Held, the first picture starts a pick; a tap adds the second; the tick sends both.
        find(grid.getChildAt(0), View::isLongClickable).performLongClick();
        find(grid.getChildAt(1), View::isClickable).performClick();
        idle();
        ScreenDump.show("gallery-picked", screen(chat.root));
        find(screen(chat.root), v -> v instanceof FAB).performClick();
        waitFor("the media editor", () -> editorSend(chat.root) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenDump.show("gallery-editor", editorSend(chat.root).getRootView());
        editorSend(chat.root).performClick();
        int ada = AppOnServer.server.findUser("+237650021001").id;
        waitFor("both images sent", () -> AppOnServer.server.getLog().stream().filter(line -> line.matches("message \\d+ from " + ada + " to user \\d+")).count() == 2);
        assertEquals(pictures, received(chat.bob, ada, 2));
    }

    @Test
    public void drawingReachesTheOtherUser() throws Exception {
        Chat chat = open("+237650021003", "+237650021004");
        attach(chat, 5);
        waitFor("the drawing screen", () -> shown(chat.root, PaintFragment.class) != null);
        View paint = shown(chat.root, PaintFragment.class).getView();
        View send = find(paint, v -> v instanceof FloatingActionButton);
        send.performClick();
        idle();
        assertEquals(chat.root.getString(R.string.no_drawing_done), ShadowToast.getTextOfLatestToast());

        View canvas = find(paint, v -> v instanceof SignatureView);
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 80, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 90, 0));
        idle();
        ScreenDump.show("drawing", screen(chat.root));
        send.performClick();
        waitFor("the media editor", () -> editorSend(chat.root) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editorSend(chat.root).performClick();
        int ada = AppOnServer.server.findUser("+237650021003").id;
        waitFor("the drawing sent", () -> AppOnServer.server.getLog().stream().anyMatch(line -> line.matches("message \\d+ from " + ada + " to user \\d+")));
        assertTrue(received(chat.bob, ada, 1).iterator().next().startsWith("\u00ff\u00d8"));
    }

    @Test
    public void brushWeightStaysWhenItsDialogIsConfirmed() throws Exception {
        Chat chat = open("+237650021015", "+237650021016");
        attach(chat, 5);
        waitFor("the drawing screen", () -> shown(chat.root, PaintFragment.class) != null);
        View paint = shown(chat.root, PaintFragment.class).getView();
        int[] progress = new int[2];
        for (int i = 0; i < 2; i++) {
            find(paint, v -> v instanceof ActionMenuItemView && chat.root.getString(R.string.pencil_weight)
                    .equals(String.valueOf(((ActionMenuItemView) v).getItemData().getTitle()))).performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            progress[i] = ((SeekBar) dialog.findViewById(R.id.seek_bar)).getProgress();
            dialog.findViewById(R.id.done_btn).performClick();
            idle();
        }
        assertEquals("the weight confirmed unchanged stays", progress[0], progress[1]);
    }

    @Test
    public void myLocationAndAVenueReachTheOtherUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        Chat chat = open("+237650021005", "+237650021006");
        int ada = AppOnServer.server.findUser("+237650021005").id;

        attach(chat, 4);
        waitFor("the map", () -> shown(chat.root, LocationPickerFragment.class) != null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.0511);
        fix.setLongitude(9.7679);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        idle();
        ScreenDump.show("location", screen(chat.root));
        find(screen(chat.root), v -> v instanceof LocationPickerFragment.LocationHeaderView).performClick();
        waitFor("my location sent", () -> sent(ada) == 1);
        GeoPoint mine = (GeoPoint) last(chat.bob, ada).media;
        assertEquals(4.0511, mine.latitude, 1e-6);
        assertEquals(9.7679, mine.longitude, 1e-6);

        attach(chat, 4);
        waitFor("the map", () -> shown(chat.root, LocationPickerFragment.class) != null);
        LocationPickerFragment map = shown(chat.root, LocationPickerFragment.class);
        MenuItem search = ((Toolbar) map.getView().findViewById(R.id.toolbar)).getMenu().findItem(1);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("fish", true);
        waitFor("the venue", () -> ScreenDump.find(map.getView(), "Fish Market") != null);
        ScreenDump.show("venues", screen(chat.root));
        View row = ScreenDump.find(map.getView(), "Fish Market");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        waitFor("the venue sent", () -> sent(ada) == 2);
        GeoPoint venue = (GeoPoint) last(chat.bob, ada).media;
        assertEquals(4.0510, venue.latitude, 1e-6);
        assertTrue(venue.text, venue.text.contains("Fish Market"));
    }

    @Test
    public void audioFileReachesTheOtherUser() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "river.mp3");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.TITLE, "River Song");
        values.put(MediaStore.Audio.Media.ARTIST, "Ada");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.DURATION, 3000);
        String song = store(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, out -> out.write("ID3 river song".getBytes(StandardCharsets.ISO_8859_1)));
        Chat chat = open("+237650021007", "+237650021008");
        int ada = AppOnServer.server.findUser("+237650021007").id;

        attach(chat, 1);
        waitFor("the song", () -> shown(chat.root, AudioPickerFragment.class) != null && ScreenDump.find(screen(chat.root), "River Song") != null);
        ScreenDump.show("audio-picker", screen(chat.root));
        View row = ScreenDump.find(screen(chat.root), "River Song");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        // Held, the song is picked; Send asks to confirm.
        row.performLongClick();
        idle();
        ((Toolbar) shown(chat.root, AudioPickerFragment.class).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(2, 0);
        idle();
        confirmSend(chat.root);
        waitFor("the song sent", () -> sent(ada) == 1);
        assertEquals(Set.of(song), received(chat.bob, ada, 1));
    }

    @Test
    public void documentsReachTheOtherUser() throws Exception {
        // The device's MIME table, as a phone has it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        String pdf = document("report.pdf", "application/pdf", "%PDF-1.4 report");
        String text = document("notes.txt", "text/plain", "shopping notes");
        Chat chat = open("+237650021009", "+237650021010");
        int ada = AppOnServer.server.findUser("+237650021009").id;

        for (String title : new String[]{"report", "notes"}) {
            attach(chat, 6);
            waitFor("the documents", () -> shown(chat.root, DocumentPickerFragment.class) != null && ScreenDump.find(screen(chat.root), title) != null);
            ScreenDump.show("documents", screen(chat.root));
            tap(chat.root, ScreenDump.find(screen(chat.root), title));
            confirmSend(chat.root);
            idle();
        }
        waitFor("both documents sent", () -> sent(ada) == 2);
        assertEquals(Set.of(pdf, text), received(chat.bob, ada, 2));
        // Each shows in the chat as its file card, titled with its file's name (as the device stored it).
        idle();
        Set<String> cards = new HashSet<>();
        for (MessageView row : Launch.all(screen(chat.root), MessageView.class, new ArrayList<>())) {
            Field title = MessageView.class.getDeclaredField("titleLayout");
            title.setAccessible(true);
            if (title.get(row) != null) {
                cards.add(((Layout) title.get(row)).getText().toString());
            }
        }
        assertTrue(cards.toString(), cards.size() == 2 && cards.stream().anyMatch(t -> t.startsWith("report"))
                && cards.stream().anyMatch(t -> t.startsWith("notes")));

        // Opened again from the chat list, the chat still knows Ada's report is on the phone: its card's button opens
        // it, and the media host serves no copy of it.
        chat.root.onBackPressed();
        int bob = chat.bob.user.id;
        waitFor("the chat list", () -> shown(chat.root, ConversationFragment.class) == null && row(screen(chat.root), bob) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(chat.root, row(screen(chat.root), bob));
        waitFor("the report in the chat again", () -> shown(chat.root, ConversationFragment.class) != null && card(chat.root, "report") != null);
        opensWithNothingFetched(chat.root, card(chat.root, "report"), "application/pdf");

        // After a restart, the notes (the chat's last message, stored again from the server's chat list) still open.
        FragmentActivity again = HomeListTest.restarted(chat.root);
        waitFor("Bob after the restart", () -> row(screen(again), bob) != null);
        tap(again, row(screen(again), bob));
        waitFor("the notes in the chat", () -> card(again, "notes") != null);
        opensWithNothingFetched(again, card(again, "notes"), "text/plain");
    }

    /** The card's button opens its file with the system's viewer, and the media host serves no copy of it. */
    private static void opensWithNothingFetched(FragmentActivity root, MessageView card, String type) throws Exception {
        StickerStoreTest.tapButton(card);
        idle();
        Intent viewer = shadowOf(root).getNextStartedActivity();
        assertNotNull("the file opened", viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(type, viewer.getType());
        long file = ((MessageMedia) card.getMessage().message.media).id;
        assertTrue(AppOnServer.server.getLog().stream().noneMatch(line -> line.startsWith("media /media/" + file)));
    }

    /** The chat's file card whose file name starts with this name. */
    private static MessageView card(FragmentActivity root, String name) {
        return Launch.all(screen(root), MessageView.class, new ArrayList<>()).stream().filter(row -> row.getMessage().isDocument()
                && row.getMessage().message.media.fileName.startsWith(name)).findFirst().orElse(null);
    }

    private static String document(String name, String mime, String content) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.SIZE, content.length());
        return store(MediaStore.Files.getContentUri("external"), values, out -> out.write(content.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void phoneBookContactReachesTheOtherUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(List.of("lookup", "data1", "data2", "data3", "display_name", "account_type"));
        phones.setResults(new Object[][]{{"k1", "+237 650 021 099", 2, null, "Carol Ngo", "com.google"},
                {"k2", "+237 650 021 098", 2, null, "Dan Eko", "com.google"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
        Chat chat = open("+237650021013", "+237650021014");
        int ada = AppOnServer.server.findUser("+237650021013").id;

        attach(chat, 0);
        // The rows draw their names: the row of this contact.
        waitFor("the phone book", () -> find(screen(chat.root), v -> v instanceof ListView) != null
                && ((ListView) find(screen(chat.root), v -> v instanceof ListView)).getCount() == 2);
        ScreenDump.show("phonebook", screen(chat.root));
        ListView list = (ListView) find(screen(chat.root), v -> v instanceof ListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Contact) list.getItemAtPosition(i)).buildTitle().equals("Carol Ngo")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        idle();
        // The contact's sheet, all its numbers checked: done.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ScreenDump.show("phonebook-sheet", sheet.getWindow().getDecorView());
        assertNotNull(ScreenDump.find(sheet.getWindow().getDecorView(), "Carol Ngo"));
        sheet.findViewById(R.id.sheet_done_btn).performClick();
        waitFor("the contact sent", () -> sent(ada) == 1);
        ListPayload card = (ListPayload) last(chat.bob, ada).media;
        assertEquals("Carol Ngo", card.label);
        assertEquals(List.of("+237650021099"), card.strings);
    }

    /** Clicks the open dialog's Send button. */
    private static void confirmSend(FragmentActivity root) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (root.getString(R.string.send).contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
            }
        }
        idle();
    }

    private static long sent(int from) {
        return AppOnServer.server.getLog().stream().filter(line -> line.matches("message \\d+ from " + from + " to user \\d+")).count();
    }

    private static protocol.Message last(TestClient bob, int from) {
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(from, 0);
        history.limit = 1;
        return bob.call(history).messages.get(0);
    }

    /** The files of the last messages the other user holds from this user, as the server keeps them. */
    private static Set<String> received(TestClient bob, int from, int count) {
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(from, 0);
        history.limit = count;
        Set<String> files = new HashSet<>();
        for (protocol.Message message : bob.call(history).messages) {
            long file = message.media instanceof MessageMedia ? ((MessageMedia) message.media).id : message.media.userId;
            files.add(new String(AppOnServer.server.uploadedFile(file), StandardCharsets.ISO_8859_1));
        }
        return files;
    }

    /** Clicks the compose bar's attach button at this index. */
    private static void attach(Chat chat, int index) {
        InputPanel panel = (InputPanel) find(screen(chat.root), v -> v instanceof InputPanel);
        panel.attachmentBar.buttons[index].performClick();
        idle();
    }

    /** Home signed in, another user who wrote first, and their chat opened from the chat list. */
    private static Chat open(String phone, String otherPhone) throws Exception {
        AppOnServer.signIn(phone, "Ada");
        // A new account starts with no chat list, so home loads it from the server.
        app.session.ChatManager.getInstance().clearCache();
        Chat chat = new Chat();
        chat.bob = TestClient.signedIn(StandInServer.shared(), otherPhone, "Bob");
        ProfilePacket hello = new ProfilePacket();
        hello.name = "hello Ada";
        hello.details = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
        hello.sequence = Utils.random.nextLong();
        chat.bob.call(hello);
        chat.root = home(phone);
        int bob = chat.bob.user.id;
        waitFor("Bob in the chat list", () -> row(screen(chat.root), bob) != null);
        tap(chat.root, row(screen(chat.root), bob));
        waitFor("the chat", () -> shown(chat.root, ConversationFragment.class) != null);
        // A tip on the money button covers the chat when it first opens: a tap beside it closes it.
        waitFor("the money tip", () -> find(screen(chat.root), v -> v instanceof TapTargetView) != null);
        tapAt(chat.root, 1, 1);
        return chat;
    }

    private static final class Chat {
        FragmentActivity root;
        TestClient bob;
    }
}
