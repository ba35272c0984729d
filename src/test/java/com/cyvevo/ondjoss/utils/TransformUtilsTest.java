package com.cyvevo.ondjoss.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransformUtilsTest {

    @Test
    public void scaleBitmapFitsKeepingAspectAndLeavesSmallOnes() {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Bitmap scaled = TransformUtils.scaleBitmap(wide, 100, 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());

        Bitmap small = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        assertSame(small, TransformUtils.scaleBitmap(small, 100, 100));
        assertNull(TransformUtils.scaleBitmap(null, 100, 100));
    }

    @Test
    public void blurMixesAcrossAnEdgeAndKeepsFlatAreas() {
        Bitmap bitmap = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                bitmap.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }

        assertSame(bitmap, TransformUtils.blur(bitmap, 6));

        // Far from the edge the colours stay, at the edge they meet in grey.
        assertEquals(Color.BLACK, bitmap.getPixel(0, 5));
        assertEquals(Color.WHITE, bitmap.getPixel(39, 5));
        int edge = Color.red(bitmap.getPixel(20, 5));
        assertTrue("edge " + edge, edge > 60 && edge < 200);
        assertEquals(255, Color.alpha(bitmap.getPixel(20, 5)));
    }
}
