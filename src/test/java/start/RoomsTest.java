package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.click;
import static start.Launch.described;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.cyvevo.ondjoss.widget.FAB;

import app.compose.CreateBrivoviaFragment;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.settings2.SettingsFragment;
import app.stories.ShareSelectFragment;
import app.ui.ConversationItemView;
import app.ui.LiveRoomView;
import app.voip.group.GroupCallFragment;
import app.wire.LongList;
import app.wire.StringList;
import app.voip.ui.SetupPromptFragment;
import brivovia.Badge;
import brivovia.Profile;
import messages.OutgoingMessage;
import peers.ChatPeer;
import protocol.ProfilePacket;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;
import net.lordatro.schema.CallCountRequest;
import net.lordatro.schema.CallIdResponse;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallStateUpdate;
import net.lordatro.schema.ChatParticipantsInfo;
import net.lordatro.schema.EditGroupCallRequest;
import net.lordatro.schema.Participant;
import standin.server.AppOnServer;
import standin.server.TestClient;
import theming.ThemeRequest;

/** The live rooms from home: setup, preferences, creating a room, nearby rooms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomsTest {

    /** A call left running would stay with the next test (the call service is one per process). */
    @After
    public void hangUp() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
            // The leave is answered before the next test joins, so it can't end that test's call.
            waitFor("the call left", () -> VoIPService.getSharedInstance() == null || !VoIPService.getSharedInstance().isJoined());
            Launch.idle();
        }
    }

    /** Runs the toolbar item with this title, as a tap on it does. */
    static void menu(View root, String title) {
        Toolbar toolbar = toolbar(root);
        assertNotNull("no toolbar", toolbar);
        Launch.run(toolbar.getMenu(), title);
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar && view.isShown() && ((Toolbar) view).getMenu().size() > 0) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row (the nearest clickable view) holding this text. */
    static void tap(FragmentActivity root, String text) {
        tap(screen(root), text);
    }

    static void tap(View screen, String text) {
        View view = ScreenDump.find(screen, text);
        assertNotNull("no '" + text + "' on screen", view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        Launch.idle();
    }

    /** Touches the row holding this text in a list that takes taps from touches. */
    static void touch(View screen, String text) {
        View row = ScreenDump.find(screen, text);
        assertNotNull("no '" + text + "' on screen", row);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        Launch.tap(row);
    }

    /** The shown view of this type, last in drawing order. */
    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, true);
    }

    static <T extends View> T find(View view, Class<T> type, boolean shown) {
        if (shown && !view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) view).getChildAt(i), type, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    private static void waitForText(FragmentActivity root, String text) {
        waitFor("'" + text + "'", () -> ScreenDump.find(screen(root), text) != null);
    }

    /** A new user opening the rooms tab is asked to set up its languages and themes first. */
    @Test
    public void roomsTabAsksForSetup() throws Exception {
        FragmentActivity root = home("+237650027001");
        root.findViewById(R.id.navigation_brivovia).performClick();
        waitFor("the setup prompt", () -> shown(root, SetupPromptFragment.class) != null);
        ScreenDump.show("rooms-setup", screen(root));
        click(root, root.getString(R.string.brivovia_settings));
        waitFor("room preferences", () -> shown(root, SettingsFragment.class) != null);
    }

    /** Room preferences: languages and themes picked and saved at the server. */
    @Test
    public void roomPreferencesSaveLanguagesAndThemes() throws Exception {
        FragmentActivity root = home("+237650027002");
        CallCountRequest own = new CallCountRequest();
        own.flags = 1;
        assertEquals(0, AppOnServer.call(own).codes.size());
        root.findViewById(R.id.navigation_brivovia).performClick();
        waitFor("the setup prompt", () -> shown(root, SetupPromptFragment.class) != null);
        click(root, root.getString(R.string.brivovia_settings));
        waitFor("room preferences", () -> shown(root, SettingsFragment.class) != null);
        waitForText(root, root.getString(R.string.undefined));
        ScreenDump.show("room-preferences", screen(root));
        tap(root, root.getString(R.string.languages));
        waitForText(root, "French");
        ScreenDump.show("languages", screen(root));
        tap(root, "French");
        menu(screen(root), root.getString(R.string.done));
        waitForText(root, "French");
        ScreenDump.show("room-preferences-2", screen(root));
        tap(root, root.getString(R.string.brivovia_themes));
        waitForText(root, "Music");
        touch(screen(root), "Music");
        touch(screen(root), "Sport");
        ScreenDump.show("themes", screen(root));
        find(screen(root), FAB.class).performClick();
        waitForText(root, "Music, Sport");
        ScreenDump.show("room-preferences-3", screen(root));
        assertEquals("[fr]", String.valueOf(AppOnServer.call(own).codes));
        ThemeRequest themes = new ThemeRequest();
        themes.flags = 1;
        assertEquals(2, AppOnServer.call(themes).items.size());
    }

    /** Bob opens a room (joining a new id makes it). */
    static void openRoom(TestClient bob, long roomId) {
        CallListUpdate open = new CallListUpdate();
        open.callId = roomId;
        open.ids.add(bob.user.id);
        bob.call(open);
    }

    /** The feed's card of this room. */
    static LiveRoomView card(View view, long roomId) {
        if (view instanceof LiveRoomView && view.isShown() && ((LiveRoomView) view).getBrivovia() != null
                && ((LiveRoomView) view).getBrivovia().created == roomId) {
            return (LiveRoomView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LiveRoomView found = card(((ViewGroup) view).getChildAt(i), roomId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ada joins the open room from her rooms feed. */
    static GroupCallFragment joinFromFeed(FragmentActivity root, long roomId) {
        AppOnServer.call(languages());
        AppOnServer.call(themes());
        root.findViewById(R.id.navigation_brivovia).performClick();
        // The feed may lay its cards out again as it loads: the join is tapped on the card shown.
        waitFor("the room's join in the feed", () -> {
            View card = card(screen(root), roomId);
            if (card != null && card.isAttachedToWindow()) {
                ScreenDump.find(card, root.getString(R.string.brivovia_item_join_now)).performClick();
                Launch.idle();
            }
            return shown(root, GroupCallFragment.class) != null;
        });
        waitFor("the live room", () -> shown(root, GroupCallFragment.class) != null
                && VoIPService.getSharedInstance() != null && VoIPService.getSharedInstance().isJoined());
        return shown(root, GroupCallFragment.class);
    }

    /** Ada's state in the room as the server keeps it. */
    static Participant at(TestClient other, long roomId, int userId) {
        CallIdResponse info = new CallIdResponse();
        info.callId = roomId;
        return other.call(info).calls.stream().filter(p -> p.userId == userId).findFirst().orElse(null);
    }

    /** Ada makes a room for everyone from the rooms tab's FAB sheet (refused first without a subject) and is in it. */
    static long createRoom(FragmentActivity root, String title) {
        AppOnServer.call(languages());
        AppOnServer.call(themes());
        root.findViewById(R.id.navigation_brivovia).performClick();
        fabSheet(root, root.getString(R.string.brivovia_access_all_sheet_title));
        waitFor("the new room form", () -> shown(root, CreateBrivoviaFragment.class) != null);
        menu(screen(root), root.getString(R.string.brivovia_menu_create));
        EditText subject = find(screen(root), EditText.class);
        assertEquals(root.getString(R.string.field_required), String.valueOf(subject.getError()));
        subject.setText(title);
        menu(screen(root), root.getString(R.string.brivovia_menu_create));
        // A room for everyone asks for its themes first.
        waitForText(root, "Sport");
        touch(screen(root), "Sport");
        find(screen(root), FAB.class).performClick();
        waitFor("the live room", () -> shown(root, GroupCallFragment.class) != null
                && VoIPService.getSharedInstance() != null && VoIPService.getSharedInstance().isJoined());
        Launch.idle();
        return VoIPService.getSharedInstance().groupCall.chatId;
    }

    /** Room languages (English) and themes (Music), as a user's preferences screen saves them. */
    static StringList languages() {
        StringList languages = new StringList();
        languages.items.add("en");
        return languages;
    }

    static LongList themes() {
        LongList themes = new LongList();
        themes.values.add(1L);
        return themes;
    }

    /** The FAB's sheet on the rooms tab: a room for everyone, refused without a subject, then seen in Bob's feed. */
    @Test
    public void createARoomForEveryone() throws Exception {
        FragmentActivity root = home("+237650027003");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027004", "Bob")) {
            bob.call(languages());
            bob.call(themes());
            createRoom(root, "Jazz tonight");
            ScreenDump.show("new-room-live", screen(root));
            Badge feed = new Badge();
            feed.level = 10;
            Profile room = bob.call(feed).feed.stream().filter(r -> r.posX == me).findFirst().get();
            assertEquals("Jazz tonight", room.bio);
            assertEquals(me, room.posX);
            assertEquals(1, room.depth);
        }
    }

    /** Nearby rooms from the drawer: Bob's room placed a few km away shows, with the device's fix. */
    @Test
    public void nearbyRoomsShowARoomCloseBy() throws Exception {
        FragmentActivity root = home("+237650027005");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027006", "Bob")) {
            ChatParticipantsInfo create = new ChatParticipantsInfo();
            create.flags = 8;
            create.title = "Douala nights";
            create.hasGeo = true;
            create.latitude = 4.05;
            create.longitude = 9.70;
            bob.call(create);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(4.06);
            fix.setLongitude(9.72);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).simulateLocation(fix);
            NavigationView drawer = find(screen(root), NavigationView.class, false);
            drawer.getMenu().performIdentifierAction(R.id.nav_nearby_brivovia, 0);
            waitFor("a room nearby", () -> find(screen(root), LiveRoomView.class) != null);
            ScreenDump.show("nearby", screen(root));
            assertEquals("Douala nights", find(screen(root), LiveRoomView.class).getBrivovia().bio);
        }
    }

    /** The live room stays open as others come and go, and shows who is in. */
    @Test
    public void liveRoomStaysOpenAsOthersJoin() throws Exception {
        FragmentActivity root = home("+237650027007");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027008", "Bob");
             TestClient cleo = TestClient.signedIn(AppOnServer.server, "+237650027009", "Cleo")) {
            openRoom(bob, 2700701);
            joinFromFeed(root, 2700701);
            CallListUpdate join = new CallListUpdate();
            join.callId = 2700701;
            join.ids.add(cleo.user.id);
            cleo.call(join);
            waitFor("Cleo in the room", () -> VoIPService.getSharedInstance().groupCall.participants.get(cleo.user.id) != null);
            Launch.idle();
            ScreenDump.show("live-room", screen(root));
            assertNotNull(shown(root, GroupCallFragment.class));
            assertNotNull(ScreenDump.find(screen(root), cleo.user.getDisplayName()));
        }
    }

    /** In a room where listeners ask to speak: Ada raises her hand, Bob allows it, and Ada speaks. */
    @Test
    public void raiseHandThenSpeak() throws Exception {
        FragmentActivity root = home("+237650027010");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027011", "Bob")) {
            openRoom(bob, 2701001);
            EditGroupCallRequest listenersAsk = new EditGroupCallRequest();
            listenersAsk.flags = 1;
            listenersAsk.chatId = 2701001;
            listenersAsk.newCanSpeak = false;
            bob.call(listenersAsk);
            joinFromFeed(root, 2701001);
            waitFor("the raise-hand button", () -> described(screen(root), "Muted by admin") != null);
            ScreenDump.show("room-listener", screen(root));
            described(screen(root), "Muted by admin").performClick();
            Launch.idle();
            waitFor("the raised hand at the server", () -> at(bob, 2701001, me).handRaised);

            CallStateUpdate allow = new CallStateUpdate();
            allow.canSpeak = true;
            allow.flags = 8;
            allow.timestamp = 2701001;
            allow.count = me;
            bob.call(allow);
            waitFor("the unmute button", () -> described(screen(root), "Unmute") != null);
            described(screen(root), "Unmute").performClick();
            Launch.idle();
            waitFor("Ada speaking", () -> !at(bob, 2701001, me).muted);
            assertTrue(at(bob, 2701001, me).canSpeak);
        }
    }

    /** Leaving a room drops Ada at the server; the host ending it for all ends the room. */
    @Test
    public void leaveAndEndForAll() throws Exception {
        FragmentActivity root = home("+237650027012");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027013", "Bob")) {
            openRoom(bob, 2701201);
            joinFromFeed(root, 2701201);
            find(screen(root), VoIPActivity.CallActionsView.class).buttons[3].performClick();
            Launch.idle();
            waitFor("Ada gone from the room", () -> at(bob, 2701201, me) == null);
            waitFor("the room screen closed", () -> shown(root, GroupCallFragment.class) == null);

            long roomId = createRoom(root, "Last call");
            CallListUpdate join = new CallListUpdate();
            join.callId = roomId;
            join.ids.add(bob.user.id);
            bob.call(join);
            waitFor("Bob in the room", () -> VoIPService.getSharedInstance().groupCall.participants.get(bob.user.id) != null);
            find(screen(root), VoIPActivity.CallActionsView.class).buttons[3].performClick();
            Launch.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ScreenDump.show("leave-room", dialog.getWindow().getDecorView());
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Launch.idle();
            CallIdResponse info = new CallIdResponse();
            info.callId = roomId;
            waitFor("the room ended", () -> "GROUPCALL_INVALID".equals(bob.error(info)));
        }
    }

    /** A room for people with the link: made, then kept out of others' feeds (room settings). */
    @Test
    public void createALinkOnlyRoom() throws Exception {
        FragmentActivity root = home("+237650027014");
        AppOnServer.call(languages());
        AppOnServer.call(themes());
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027015", "Bob")) {
            bob.call(languages());
            bob.call(themes());
            root.findViewById(R.id.navigation_brivovia).performClick();
            Launch.idle();
            find(screen(root), FAB.class).performClick();
            Launch.idle();
            touch(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.brivovia_access_link_sheet_title));
            waitFor("the new room form", () -> shown(root, CreateBrivoviaFragment.class) != null);
            find(screen(root), EditText.class).setText("By invitation");
            menu(screen(root), root.getString(R.string.brivovia_menu_create));
            waitFor("the room listed by link only", () -> AppOnServer.server.getLog().stream().anyMatch(l -> l.endsWith(" listed false")));
            waitFor("the form closed", () -> shown(root, CreateBrivoviaFragment.class) == null);
            ScreenDump.show("link-room", screen(root));
            Badge feed = new Badge();
            feed.level = 10;
            assertTrue(bob.call(feed).feed.stream().noneMatch(r -> "By invitation".equals(r.bio)));
        }
    }

    /** Taps the rooms tab's FAB, again until its sheet shows (the tab asks to wait until loaded), then the sheet's row. */
    private static void fabSheet(FragmentActivity root, String row) {
        waitFor("the FAB sheet", () -> {
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), row) != null) {
                return true;
            }
            find(screen(root), FAB.class).performClick();
            Launch.idle();
            return false;
        });
        touch(ShadowDialog.getLatestDialog().getWindow().getDecorView(), row);
    }

    /**
     * A room for a group's members: the group chosen from the FAB sheet, a subject, and Ada hosts its room; Bob, a member, is told.
     * Ada is no admin of Bob's group: it keeps its name, and she manages its room, so she can end it for everyone.
     */
    @Test
    public void createARoomForAGroup() throws Exception {
        FragmentActivity root = home("+237650880001");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        AppOnServer.call(languages());
        AppOnServer.call(themes());
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650880002", "Bob")) {
            OutgoingMessage group = new OutgoingMessage();
            group.text = "Choir";
            group.entityIds.add(me);
            group.randomId = 880001;
            long choir = bob.call(group).entities.get(0).id;
            ChatPeer peer = new ChatPeer();
            peer.chatId = choir;
            ProfilePacket hello = new ProfilePacket();
            hello.name = "Who sings tonight?";
            hello.details = peer;
            hello.sequence = 1;
            bob.call(hello);
            waitFor("the group in the chat list", () -> Launch.row(screen(root), -choir) != null);
            root.findViewById(R.id.navigation_brivovia).performClick();
            fabSheet(root, root.getString(R.string.brivovia_access_group_sheet_title));
            waitFor("the group in the picker", () -> shown(root, ShareSelectFragment.class) != null && Launch.pickerRow(screen(root), (int) -choir) != null);
            Launch.tap(root, Launch.pickerRow(screen(root), (int) -choir));
            waitFor("the new room form", () -> shown(root, CreateBrivoviaFragment.class) != null);
            find(screen(root), EditText.class).setText("Rehearsal");
            menu(screen(root), root.getString(R.string.brivovia_menu_create));
            waitFor("the live room", () -> shown(root, GroupCallFragment.class) != null
                    && VoIPService.getSharedInstance() != null && VoIPService.getSharedInstance().isJoined());
            Launch.idle();
            ScreenDump.show("group-room-live", screen(root));
            assertEquals(choir, VoIPService.getSharedInstance().groupCall.chatId);
            assertTrue("Bob is told", PaymentRoomPushesTest.pushed("CHAT_TALK_STARTED", bob.user.id));
            assertEquals("Choir", ChatManager.getInstance().getChat(choir).title);
            find(screen(root), VoIPActivity.CallActionsView.class).buttons[3].performClick();
            Launch.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("no end for everyone", ScreenDump.find(dialog.getWindow().getDecorView(), root.getString(R.string.end_brivovia_for_all)));
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Launch.idle();
            CallIdResponse info = new CallIdResponse();
            info.callId = choir;
            waitFor("the room ended", () -> "GROUPCALL_INVALID".equals(bob.error(info)));
            root.findViewById(R.id.navigation_discusses).performClick();
            waitFor("the group's row", () -> Launch.row(screen(root), -choir) != null);
            assertEquals("Choir", ((ConversationItemView) Launch.row(screen(root), -choir)).getTitle());
        }
    }
}
