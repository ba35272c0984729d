package app.stories2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.chat.message.MessageItem;

/** The blurred picture of a pinned story, as its view shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailViewTest {

    /** Bound to an item with a picture, then at once to one without: the first picture never shows. */
    @Test
    public void aReboundViewShowsNoEarlierPicture() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        activity.setContentView(content);
        ThumbnailView rebound = new ThumbnailView(activity);
        ThumbnailView other = new ThumbnailView(activity);
        content.addView(rebound);
        content.addView(other);
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        MessageItem withPicture = new MessageItem(null, null, null, null, false);
        withPicture.thumbnail = png.toByteArray();

        rebound.bind(withPicture);
        rebound.bind(new MessageItem(null, null, null, null, false));
        // Another view's load of the same picture, started later, lands.
        other.bind(withPicture);
        long end = System.currentTimeMillis() + 60000;
        while (other.getChildAt(1).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, other.getChildAt(1).getVisibility());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, rebound.getChildAt(1).getVisibility());
        assertTrue(rebound.getImageView().getBackground() instanceof ColorDrawable);
    }
}
