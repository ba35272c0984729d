package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.lock.LockActivity;
import app.main.MainFragment;
import app.settings.AppPreferences;
import app.ui.CheckableRowView;
import app.ui.ConversationItemView;
import sessionmanager.NetworkManager;
import standin.server.AppOnServer;

/** Starts the program from its launcher and drives its screens as a user does. */
final class Launch {

    /** The root screen's controller: the system turns the phone through it. */
    static ActivityController<RootActivity> controller;

    private Launch() {
    }

    /** The launcher's splash starts the root screen, which shows what its intent presenter picks. */
    static FragmentActivity launch() {
        // Robolectric starts the program offline: hand it the network and the config fetch it would make at start.
        AppOnServer.online();
        NetworkManager.postStartConfigFetch(1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(RootActivity.class, next).setup();
        FragmentActivity root = controller.get();
        idle();
        return root;
    }

    /** Signed in, the program starts on home. */
    static FragmentActivity home(String phone) throws Exception {
        AppOnServer.signIn(phone, "Ada");
        // As the profile setup does once the server has registered the user.
        AppPreferences.getInstance().setRegistrationCompleted(true);
        FragmentActivity root = launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        return root;
    }

    /** The system starts the root screen with an intent (a link, a share). */
    static FragmentActivity open(Intent intent) {
        FragmentActivity root = Robolectric.buildActivity(RootActivity.class, intent).setup().get();
        idle();
        return root;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Generous: on a busy machine a step can take minutes; a quiet one is done at once.
        long end = System.currentTimeMillis() + 180000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
            for (Fragment child : f.isAdded() ? f.getChildFragmentManager().getFragments() : List.<Fragment>of()) {
                if (type.isInstance(child) && child.isVisible()) {
                    return type.cast(child);
                }
            }
        }
        return null;
    }

    static View screen(FragmentActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static void click(FragmentActivity activity, String text) {
        View button = ScreenDump.find(screen(activity), text);
        assertNotNull("no '" + text + "' on screen", button);
        button.performClick();
        idle();
    }

    /** The first view of this type in the tree, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, false);
    }

    /** The first view of this type in the tree, depth first; with shown, the first one shown. */
    static <T extends View> T find(View view, Class<T> type, boolean shown) {
        if (type.isInstance(view) && (!shown || view.isShown())) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, shown);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first visible view that matches, depth first. */
    static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown views of this type, depth first, added to found. */
    static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** The shown view whose description starts with this text. */
    static View described(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view that takes a tap on this text: itself or the nearest parent with a click listener. */
    static View clickable(View view) {
        assertNotNull(view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The chat list's shown row of this dialog (a user's id; other tests' users share the names). */
    static View row(View view, long dialogId) {
        for (ConversationItemView row : all(view, ConversationItemView.class, new ArrayList<>())) {
            if (row.getDialogId() == dialogId) {
                return row;
            }
        }
        return null;
    }

    /** The chat picker draws its rows itself: the row of the dialog with this user. */
    static View pickerRow(View view, int userId) {
        if (view instanceof CheckableRowView && ((CheckableRowView) view).getOptData().isPresent()
                && ((CheckableRowView) view).getData().getId() == userId) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = pickerRow(((ViewGroup) view).getChildAt(i), userId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the menu's item (or its submenu's) with this title, as a tap on it does. */
    static void run(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()).trim())) {
                assertTrue(title + " offered", item.isVisible());
                ((MenuBuilder) menu).performItemAction(item, 0);
                idle();
                return;
            }
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                MenuItem sub = item.getSubMenu().getItem(j);
                if (title.equals(String.valueOf(sub.getTitle()).trim())) {
                    ((MenuBuilder) item.getSubMenu()).performItemAction(sub, 0);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The send button of the media editor, which opens in a window of its own. */
    static View editorSend(FragmentActivity root) {
        ArrayList<View> found = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            window.findViewsWithText(found, root.getString(R.string.send), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        return found.isEmpty() || !found.get(0).isShown() ? null : found.get(0);
    }

    /** A tap on a list's row; the list takes it once no second tap can follow. */
    static void tap(View row) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        idle();
    }

    /** A finger's tap at the view's centre. */
    static void tap(FragmentActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tapAt(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap at this point of the window, dispatched to it as the system does. */
    static void tapAt(FragmentActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        View decor = screen(activity);
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A single tap is confirmed once the double-tap time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
        idle();
    }

    /** A touch at the view's centre held this long. */
    static void touch(FragmentActivity activity, View view, long held) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View decor = screen(activity);
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + held, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        idle();
    }

    /** The PIN typed on the lock screen's keys. */
    static void pin(LockActivity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            ScreenDump.find(lock.getView(), String.valueOf(digit)).performClick();
        }
        idle();
    }

    /** A picture in the device's media store (the host's part); its bytes. */
    static String image(String name, int color) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.BUCKET_ID, 7);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Pictures");
        return store(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, out -> {
            Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        });
    }

    interface Content {
        void write(OutputStream out) throws Exception;
    }

    /** A row of the media store and its file; the file's bytes. */
    static String store(Uri table, ContentValues values, Content content) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String path;
        try (Cursor row = resolver.query(resolver.insert(table, values), new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            path = row.getString(0);
        }
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            content.write(out);
        }
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
    }

    /** The device's phone book (the host's part) holds these people: name, phone, name, phone... */
    static void phonebook(String... namesAndPhones) {
        Phonebook.rows.clear();
        for (int i = 0; i + 1 < namesAndPhones.length; i += 2) {
            Phonebook.rows.add(new Object[]{"lk" + (i / 2 + 1), namesAndPhones[i + 1], 2, null, namesAndPhones[i], "com.google"});
        }
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
    }

    /** The phone book's provider: the rows phonebook() put in it. */
    public static class Phonebook extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor found = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                for (Object[] row : rows) {
                    found.addRow(row);
                }
            }
            return found;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
