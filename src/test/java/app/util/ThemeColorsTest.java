package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    @Test
    public void keysReadTheTableAndFixedColorsPassThrough() {
        assertEquals(ThemeColors.getThemeColor(ThemeColors.colorKeyTitle), ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
        assertEquals(ThemeColors.confirmedColor, ThemeColors.resolveColor(ThemeColors.COLOR_SUCCESS));
        assertEquals(ThemeColors.accentColor, ThemeColors.getColor(ThemeColors.ACCENT_COLOR));
    }

    @Test
    public void refreshRecolorsKeysAndPaintsForTheOtherTheme() {
        AppPreferences.getInstance().setUseLightTheme(true);
        ThemeColors.refresh();
        int light = ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND);
        AppPreferences.getInstance().setUseLightTheme(false);
        ThemeColors.refresh();
        assertNotEquals(light, ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));
        assertEquals(0xff1f2a33, ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));
        assertEquals(0xff1f2a33, ThemeColors.getThemeColor(ThemeColors.windowBackground));
    }
}
