package app.util;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutParamsFactoryTest {

    @Test
    public void frameFormTakesGravityThenLeftTopRightBottomMargins() {
        FrameLayout.LayoutParams lp = LayoutParamsFactory.createFrame(-2, -2, Gravity.CENTER, 1, 2, 3, 4);
        assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, lp.width);
        assertEquals(Gravity.CENTER, lp.gravity);
        assertEquals(1, lp.leftMargin);
        assertEquals(2, lp.topMargin);
        assertEquals(3, lp.rightMargin);
        assertEquals(4, lp.bottomMargin);
    }

    @Test
    public void shortLinearFormsKeepSizesAndGravity() {
        LinearLayout.LayoutParams lp = LayoutParamsFactory.linearGravity(-1, 48, Gravity.BOTTOM);
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(48, lp.height);
        assertEquals(Gravity.BOTTOM, lp.gravity);
        assertEquals(0f, LayoutParamsFactory.createLinear(-1, -2).weight, 0f);
    }
}
