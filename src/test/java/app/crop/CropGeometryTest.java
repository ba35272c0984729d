package app.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropGeometryTest {

    @Test
    public void centredFrameKeepsTheRatioAndStaysInside() {
        assertArrayEquals(new int[]{50, 0, 350, 300}, ImageCropper.centerCrop(400, 300, 1, 1));
        assertArrayEquals(new int[]{0, 116, 300, 284}, ImageCropper.centerCrop(300, 400, 16, 9));
        assertArrayEquals(new int[]{0, 0, 400, 300}, ImageCropper.centerCrop(400, 300, 0, 0));
        assertArrayEquals(new int[]{100, 0, 400, 300}, ImageCropper.moveCrop(new int[]{50, 0, 350, 300}, 100, -20, 400, 300));
    }

    /** A 400 x 200 picture, red on the left half, blue on the right, cut to a centred square. */
    @Test
    public void squareFrameCutsTheCentreAndFollowsFlipAndTurn() {
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, x < 200 ? Color.RED : Color.BLUE);
            }
        }
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.setBitmap(picture, 0, false, false);
        view.setAspectRatio(1);
        Bitmap cut = view.getBitmap();
        assertEquals(200, cut.getWidth());
        assertEquals(200, cut.getHeight());
        assertEquals(Color.RED, cut.getPixel(10, 100));
        assertEquals(Color.BLUE, cut.getPixel(190, 100));

        view.flip();
        cut = view.getBitmap();
        assertEquals(Color.BLUE, cut.getPixel(10, 100));
        assertEquals(Color.RED, cut.getPixel(190, 100));

        // A quarter turn left of the mirrored picture: the halves lie top and bottom.
        view.rotate();
        cut = view.getBitmap();
        assertEquals(200, cut.getWidth());
        assertEquals(200, cut.getHeight());
        assertEquals(cut.getPixel(100, 10) == Color.RED ? Color.BLUE : Color.RED, cut.getPixel(100, 190));
    }
}
