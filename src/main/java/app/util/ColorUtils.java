/*
 * Produces ARGB colors in several ways: brightness scaling, alpha replacement, resource colors
 * memoized by resource id, and random picks from R.array.mdcolor_500, which colorForKey pins to
 * each string key for the life of the process. The resource and random paths read
 * AppShell.context, so it must be set before they run. The caches are plain static maps with no
 * locking. The remaining public methods forward to these under other names.
 */
package app.util;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class ColorUtils {

  private static final Map<String, Integer> COLOR_CACHE = new HashMap<>();

  private static int lastRandomIndex = -1;

  private static final SparseIntArray COLOR_RES_CACHE = new SparseIntArray();

  /**
   * Scales only the HSV value channel, so factor 0.5 halves brightness at the same hue.
   * Color.HSVToColor here always returns an opaque color, so any input alpha is lost.
   */
  public static int scaleBrightness(int color, double factor) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    hsv[2] = (float) (hsv[2] * factor);
    return Color.HSVToColor(hsv);
  }

  /**
   * The first call for a key draws a random color and stores it. Later calls with that key return
   * the same color until the process ends.
   */
  public static int colorForKey(final String key) {
    Integer colorRef = COLOR_CACHE.get(key);
    int color;
    if (colorRef == null) {
      color = randomMaterialColor();
      COLOR_CACHE.put(key, color);
    } else {
      color = colorRef;
    }
    return color;
  }

  public static int getResolvedColor(int colorResId) {
    SparseIntArray cache = COLOR_RES_CACHE;
    // -1 marks a cache miss, so a color that resolves to 0xFFFFFFFF is looked up again on every
    // call.
    int cached = cache.get(colorResId, -1);
    if (cached == -1) {
      cached = ContextCompat.getColor(AppShell.context, colorResId);
      cache.put(colorResId, cached);
    }
    return cached;
  }

  public static int randomMaterialColor() {
    TypedArray colors = AppShell.context.getResources().obtainTypedArray(R.array.mdcolor_500);
    Random random = new Random();
    int idx = random.nextInt(colors.length());
    // retry up to twice to avoid repeating the previous pick
    if (idx == lastRandomIndex) {
      idx = random.nextInt(colors.length());
      if (idx == lastRandomIndex) {
        idx = random.nextInt(colors.length());
      }
    }
    // Kept across calls so the next pick can avoid it. Three equal draws in a row still repeat the
    // previous color.
    lastRandomIndex = idx;
    int color = colors.getColor(idx, 0xFFFF00FF);
    // The TypedArray is released after its one read.
    colors.recycle();
    return color;
  }

  public static int withAlpha(int color, int alpha) {
    // Keeps the RGB bits and puts alpha in the top byte. For example, withAlpha(0xFF112233, 0x80)
    // gives 0x80112233. Only the low 8 bits of alpha survive the shift.
    return (color & 0x00FFFFFF) | (alpha << 24);
  }

  public static int getColor(int colorResId) {
    return getResolvedColor(colorResId);
  }

  public static int fromRes(int colorResId) {
    return getResolvedColor(colorResId);
  }

  public static int fromResource(int colorResId) {
    return getResolvedColor(colorResId);
  }

  public static int adjustColor(int color, double factor) {
    return scaleBrightness(color, factor);
  }

  public static int darken(int color, double factor) {
    return scaleBrightness(color, factor);
  }

  public static int colorForName(String name) {
    return colorForKey(name);
  }
}
