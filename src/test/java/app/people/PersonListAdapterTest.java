package app.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.chat.message.User;
import app.contacts.Contact;
import app.util.Utils;

/** The picked people's strip: each place shows its own person's photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonListAdapterTest {

    private static Contact person(int id, String name, String photo) {
        Contact contact = new Contact();
        contact.firstName = name;
        contact.user = new User();
        contact.user.id = id;
        contact.user.pictureName = photo;
        return contact;
    }

    private static int middle(View place) {
        Bitmap drawn = Bitmap.createBitmap(place.getWidth(), place.getHeight(), Bitmap.Config.ARGB_8888);
        place.draw(new Canvas(drawn));
        return drawn.getPixel(place.getWidth() / 2, place.getWidth() / 2 * 54 / 82);
    }

    /** Bob's place is reused for Cleo while his photo still loads: Cleo's place never gets it. */
    @Test
    public void aReusedPlaceShowsNoEarlierPhoto() throws Exception {
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.setExecutor(Executors.newCachedThreadPool());
        host.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        host.start();
        try {
            String photo = "http://127.0.0.1:" + host.getAddress().getPort() + "/bob.png";
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            RecyclerView strip = new RecyclerView(activity);
            strip.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            PersonListAdapter adapter = new PersonListAdapter(c -> { });
            strip.setAdapter(adapter);
            activity.setContentView(strip);

            adapter.setItems(new LinkedHashSet<>(List.of(person(1, "Bob", photo))));
            ShadowLooper.idleMainLooper();
            assertTrue("Bob's photo asked", asked.await(60, TimeUnit.SECONDS));
            adapter.setItems(new LinkedHashSet<>());
            ShadowLooper.idleMainLooper();
            // Cleo takes Bob's place; Dan, with the same photo, the next one.
            adapter.setItems(new LinkedHashSet<>(List.of(person(2, "Cleo", null), person(3, "Dan", photo))));
            ShadowLooper.idleMainLooper();
            answer.countDown();
            View dan = strip.findViewHolderForAdapterPosition(1).itemView;
            long end = System.currentTimeMillis() + 60000;
            while (middle(dan) != Color.GREEN && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Dan's photo shows", Color.GREEN, middle(dan));
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertNotEquals(Color.GREEN, middle(strip.findViewHolderForAdapterPosition(0).itemView));
        } finally {
            host.stop(0);
        }
    }

    /** Bob's photo, already loaded once, lands in his place at once, so Cleo taking the place clears it. */
    @Test
    public void aPlaceTakenOverAfterItsPhotoArrivesShowsNoEarlierPhoto() throws Exception {
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        host.start();
        CountDownLatch busy = new CountDownLatch(1);
        try {
            Contact bob = person(1, "Bob", "http://127.0.0.1:" + host.getAddress().getPort() + "/bob.png");
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            RecyclerView strip = new RecyclerView(activity);
            strip.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            PersonListAdapter adapter = new PersonListAdapter(c -> { });
            strip.setAdapter(adapter);
            activity.setContentView(strip);

            adapter.setItems(new LinkedHashSet<>(List.of(bob)));
            ShadowLooper.idleMainLooper();
            long end = System.currentTimeMillis() + 60000;
            while (middle(strip.findViewHolderForAdapterPosition(0).itemView) != Color.GREEN && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Bob's photo shows", Color.GREEN, middle(strip.findViewHolderForAdapterPosition(0).itemView));
            // The app's shared worker queue is busy elsewhere while Bob is shown again and Cleo takes his place.
            Utils.globalQueue.postRunnable(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            adapter.setItems(new LinkedHashSet<>(List.of(bob)));
            ShadowLooper.idleMainLooper();
            adapter.setItems(new LinkedHashSet<>());
            ShadowLooper.idleMainLooper();
            adapter.setItems(new LinkedHashSet<>(List.of(person(2, "Cleo", null))));
            ShadowLooper.idleMainLooper();
            busy.countDown();
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertNotEquals(Color.GREEN, middle(strip.findViewHolderForAdapterPosition(0).itemView));
        } finally {
            busy.countDown();
            host.stop(0);
        }
    }
}
