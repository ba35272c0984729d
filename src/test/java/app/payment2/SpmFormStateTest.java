package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpmFormStateTest {

    @Test
    public void chosenMethodSurvivesRecreation() {
        SpmFormState state = new SpmFormState(42);
        state.fees = 150.0;
        state.displayName = "MTN Mobile Money";
        state.merchantCode = "MTN";
        Bundle saved = new Bundle();
        state.toBundle(saved);

        SpmFormState restored = SpmFormState.fromBundle(saved);
        assertEquals(42, restored.spmHash);
        assertEquals(150.0, restored.fees, 0.0);
        assertEquals("MTN Mobile Money", restored.displayName);
        assertEquals("MTN", restored.merchantCode);
    }

    @Test
    public void nothingSavedOrNoCodeRestoresNoMethod() {
        assertNull(SpmFormState.fromBundle(new Bundle()));
        Bundle saved = new Bundle();
        new SpmFormState(-1).toBundle(saved);
        assertNull(SpmFormState.fromBundle(saved));
    }
}
