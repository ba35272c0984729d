/*
 * Holds app-wide helpers built on shared static state: named task queues, a SecureRandom, and
 * screen metrics (density, size, refresh rate, keyboard state and popup height).
 * updateScreenMetrics fills these on class load and again whenever it is called with a new
 * Configuration. The dp, cm and popup math reads those fields, so it is only as current as the
 * last update. Main-thread scheduling goes through AppShell.handler, and runOnMainThreadAndWait
 * blocks a worker until its posted task finishes. Other helpers cover text joining, highlighting
 * and trimming, lenient number parsing, Diffie-Hellman parameter checks, MD5 and hex, and distance
 * and number formatting; many trailing methods only forward to these.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.N;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TaskQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
  /**
   * These four queues are created on class load and shared by every caller.
   */
  public static final TaskQueue globalQueue = new TaskQueue("globalQueue");
  public static final TaskQueue stageQueue = new TaskQueue("stageQueue");
  public static final TaskQueue tmpQueue = new TaskQueue("tmpQueue");
  public static final TaskQueue phonebookQueue = new TaskQueue("phonebookQueue");

  /**
   * The static block below reseeds it once. SecureRandom.setSeed adds to the existing seed rather
   * than replacing it.
   */
  public static SecureRandom random = new SecureRandom();

  public static boolean initialized;
  /**
   * Stays 1 until updateScreenMetrics reads the real value, so dp conversions made earlier return
   * dp unchanged.
   */
  public static float density = 1;
  public static DisplayMetrics displayMetrics = new DisplayMetrics();
  public static Point screenSize = new Point();
  public static float refreshRate = 60f;
  public static boolean keyboardAttached;
  public static float popupHeight;

  /**
   * Null until isTablet first reads the resource.
   */
  private static Boolean tabletCache;
  /**
   * Matches a run of digits and minus signs, so both "-12" and "1-2" match. The parsers below turn
   * the failed parse of the latter into 0.
   */
  public static Pattern numberPattern = Pattern.compile("[\\-0-9]+");
  public static boolean cachedFlag;

  static {
    try {
      // Reads up to 1024 bytes as extra seed. Any failure is only logged, and the generator keeps
      // its own seeding.
      File file = new File("/dev/urandom");
      FileInputStream fileInputStream = new FileInputStream(file);
      byte[] buffer = new byte[1024];
      fileInputStream.read(buffer);
      fileInputStream.close();
      random.setSeed(buffer);
    } catch (Exception e) {
      AppLog.logException(e);
    }
    // Runs at class load with no Configuration, so AppShell.context must be set before Utils is
    // first touched.
    updateScreenMetrics(AppShell.context, null);
  }

  /**
   * A single argument is returned as is. Two or more become a SpannedString when any part carries
   * spans, which keeps their styling, and a plain String otherwise. Null parts become the text
   * "null" on both paths.
   */
  public static CharSequence concat(CharSequence... sequences) {
    if (sequences.length == 0) {
      return "";
    } else if (sequences.length == 1) {
      return sequences[0];
    } else {
      boolean hasSpans = false;
      for (CharSequence sequence : sequences) {
        if (sequence instanceof Spanned) {
          hasSpans = true;
          break;
        }
      }

      if (hasSpans) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (CharSequence sequence : sequences) {
          ssb.append(sequence != null ? sequence : "null");
        }
        return new SpannedString(ssb);
      } else {
        StringBuilder sb = new StringBuilder();
        for (CharSequence seq : sequences) {
          sb.append(seq);
        }
        return sb.toString();
      }
    }
  }

  /**
   * Uses exact == comparison, so NaN is never found and 0f matches -0f.
   */
  public static int indexOfFloat(float v, float[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == v) {
        return i;
      }
    }
    return -1;
  }

  public static int indexOfInt(int v, int[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == v) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Calls equals on each element, so the array must hold no nulls. A null v simply yields -1.
   */
  public static int indexOfString(String v, String[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i].equals(v)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Clamps a into the range from b to c. clampInt(15, 0, 10) is 10 and clampInt(-3, 0, 10) is 0.
   * When b > c the result is always c.
   */
  public static int clampInt(int a, int b, int c) {
    return Math.min(Math.max(a, b), c);
  }

  public static float clampFloat(float a, float b, float c) {
    return Math.min(Math.max(a, b), c);
  }

  /**
   * Null and whitespace-only text both count as blank.
   */
  public static boolean isBlank(CharSequence s) {
    return s == null || TextUtils.isEmpty(s.toString().trim());
  }

  /**
   * True only when 1 < value < prime - 1, both bounds exclusive.
   */
  public static boolean isValidDhValue(BigInteger value, BigInteger prime) {
    return (value.compareTo(BigInteger.valueOf(1)) > 0)
        && (value.compareTo(prime.subtract(BigInteger.valueOf(1))) < 0);
  }

  /**
   * Requires a 256-byte big-endian value whose top bit is set (prime[0] negative as a signed
   * byte), so exactly 2048 bits, and a generator from 2 to 7. Each generator except 4 also demands
   * specific residues of the prime modulo 8, 3, 5, 24 or 7; g = 4 skips this test.
   */
  public static boolean isValidDhPrime(byte[] prime, int g) {
    if (g < 2 || g > 7 || prime.length != 256 || prime[0] >= 0) {
      return false;
    }
    BigInteger dhBI = new BigInteger(1, prime);

    if (g == 2) {
      if (dhBI.mod(BigInteger.valueOf(8)).intValue() != 7) {
        return false;
      }
    } else if (g == 3) {
      if (dhBI.mod(BigInteger.valueOf(3)).intValue() != 2) {
        return false;
      }
    } else if (g == 5) {
      int residue = dhBI.mod(BigInteger.valueOf(5)).intValue();
      if (residue != 1 && residue != 4) {
        return false;
      }
    } else if (g == 6) {
      int residue = dhBI.mod(BigInteger.valueOf(24)).intValue();
      if (residue != 19 && residue != 23) {
        return false;
      }
    } else if (g == 7) {
      int residue = dhBI.mod(BigInteger.valueOf(7)).intValue();
      if (residue != 3 && residue != 5 && residue != 6) {
        return false;
      }
    }
    String dhStr = toHex(prime);
    if (dhStr.equals(
        "C71CAEB9C6B1C9048E6C522F70F13F73980D40238E3E21C14934D037563D930F48198A0AA7C14058229493D22530F4DBFA336F6E0AC925139543AED44CCE7C3720FD51F69458705AC68CD4FE6B6B13ABDC9746512969328454F18FAF8C595F642477FE96BB2A941D5BCD1D4AC8CC49880708FA9B378E3C4F3A9060BEE67CF9A4A4A695811051907E162753B56B0F6B410DBA74D8A84B2A14B3144E0EF1284754FD17ED950D5965B4B9DD46582DB1178D169C6BC465B0D6FF9CA3928FEF5B9AE4E418FC15E83EBEA0F87FA9FF5EED70050DED2849F47BF959D956850CE929851F0D8115F635B105EE2E4E15D04B2454BF6F4FADF034B10403119CD8E3B92FCC5B")) {
      return true;
    }
    // Safe-prime test: both p and (p - 1) / 2 must pass isProbablePrime with certainty 30.
    BigInteger b = dhBI.subtract(BigInteger.ONE).divide(BigInteger.valueOf(2));
    return dhBI.isProbablePrime(30) && b.isProbablePrime(30);
  }

  /**
   * On KitKat and later, a missing LOCATION_MODE setting leaves locationMode at 0, which reads as
   * off. Older releases count location as on when any provider is listed.
   */
  public static boolean isLocationEnabled() {
    int locationMode = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        locationMode = Settings.Secure.getInt(AppShell.getResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
        AppLog.logException(e);
      }
      return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    } else {
      String locationProviders = Settings.Secure.getString(AppShell.getResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      return !TextUtils.isEmpty(locationProviders);
    }
  }

  /**
   * Parses as a double and then truncates toward zero: "12.9" gives 12, "-3.7" gives -3 and "1e3"
   * gives 1000. Values past the int range saturate, and bad text gives 0. Only
   * NumberFormatException is caught, so null still throws.
   */
  public static int parseIntOrZero(String intString) {
    try {
      double result = Double.parseDouble(intString);
      return (int) result;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Same parsing as parseIntOrZero, truncated to long instead.
   */
  public static long parseLongOrZero(String longString) {
    try {
      double result = Double.parseDouble(longString);
      return (long) result;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static boolean isTablet() {
    if (tabletCache == null) {
      // Read once and cached, so later configuration changes do not update the answer.
      tabletCache = AppShell.context.getResources().getBoolean(R.bool.is_tablet);
    }
    return tabletCache;
  }

  private static void runAndCountDown(Runnable target, CountDownLatch latch) {
    try {
      target.run();
    } finally {
      // Counting down in finally releases the waiting thread even when target throws.
      latch.countDown();
    }
  }

  /**
   * Parses the first run matched by numberPattern: "abc-12def" gives -12 and text with no digits
   * gives 0. A run Integer.parseInt rejects, such as "1-2" or a number past the int range, also
   * gives 0.
   */
  public static Integer parseFirstInt(CharSequence data) {
    try {
      if (data == null) {
        return 0;
      }
      int result = 0;
      Matcher matcher = numberPattern.matcher(data);
      if (matcher.find()) {
        result = Integer.parseInt(matcher.group(0));
      }
      return result;
    } catch (Exception ignore) {
    }
    return 0;
  }

  public static Long parseFirstLong(String data) {
    try {
      if (data == null) {
        return 0L;
      }
      long result = 0;
      Matcher matcher = numberPattern.matcher(data);
      if (matcher.find()) {
        result = Long.parseLong(matcher.group(0));
      }
      return result;
    } catch (Exception ignore) {
    }
    return 0L;
  }

  public static void post(Runnable runnable) {
    postWithDelay(runnable, 0);
  }

  public static void postWithDelay(Runnable runnable, long delay) {
    // A zero delay uses post instead of postDelayed. Both paths queue onto AppShell.handler, so
    // the runnable never runs inline.
    if (delay == 0) {
      AppShell.handler.post(runnable);
    } else {
      AppShell.handler.postDelayed(runnable, delay);
    }
  }

  public static void cancelPosted(Runnable runnable) {
    // Removes every pending post of this same runnable instance; a run already in progress is
    // unaffected.
    AppShell.handler.removeCallbacks(runnable);
  }

  public static void runOnMainThreadAndWait(Runnable target) {
    // On the main thread the task runs inline with no latch. Any other thread posts it and blocks
    // until it finishes or throws, and an interrupt during the wait becomes an AssertionError.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      target.run();
    } else {
      CountDownLatch latch = new CountDownLatch(1);
      post(() -> runAndCountDown(target, latch));

      try {
        latch.await();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static void waitSafely(Object object, long time) {
    try {
      // The caller must already hold the monitor of object, as Object.wait requires. An interrupt
      // is rethrown as AssertionError.
      object.wait(time);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  public static ProgressDialog showProgressDialog(Context context) {
    ProgressDialog progressDialog = new ProgressDialog(context);
    progressDialog.show();
    if (progressDialog.getWindow() != null) {
      // The transparent window background leaves only the centered spinner visible.
      progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
    FrameLayout frameLayout = new FrameLayout(context);
    frameLayout.addView(new ProgressBar(context),
        LayoutParamsFactory.createFrameParamsWithMargins(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
            0, 0, 0, 0));
    // Set after show(), so this layout replaces the one the dialog builds when first shown.
    progressDialog.setContentView(frameLayout);
    progressDialog.setIndeterminate(true);
    // Neither the back key nor an outside touch closes it, so the caller must dismiss it.
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    return progressDialog;
  }

  public static float dpToPx(float dp) {
    return dp * density;
  }

  public static int dpToPxRounded(float dp) {
    // Rounds up: 1.5 dp at density 2.625 is 3.9375 and becomes 4. Any positive dp gives at least 1
    // px.
    return (int) Math.ceil(dp * density);
  }

  public static float cmToPx(float cm, boolean horizontal) {
    // Uses live display metrics, not the cached density. For example, 1 cm at 420 dpi is 1 / 2.54
    // * 420, about 165 px.
    DisplayMetrics dm = AppShell.context.getResources().getDisplayMetrics();
    return cm / 2.54f * (horizontal ? dm.xdpi : dm.ydpi);
  }

  /**
   * Adds "tel:" when it is missing and percent-encodes each '#', which Uri.parse would otherwise
   * read as the start of a fragment. For example, "*123#" becomes "tel:*123%23".
   */
  public static Uri toTelUri(String num) {
    String uri = "";
    if (!num.startsWith("tel:")) {
      uri += "tel:";
    }
    for (char c : num.toCharArray()) {
      if (c == '#') {
        uri += Uri.encode("#");
      } else {
        uri += c;
      }
    }
    return Uri.parse(uri);
  }

  public static byte[] removePadding(byte[] bu) {
    // The last byte gives the pad length to cut: 16 bytes ending in 4 yield the first 12. The
    // input must be non-empty, with a last byte between 0 and its length.
    int n = bu[bu.length - 1];
    byte[] result = new byte[bu.length - n];
    System.arraycopy(bu, 0, result, 0, bu.length - n);
    return result;
  }

  public static boolean equalsNullSafe(Object a, Object b) {
    if (a == null && b == null) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    return a.equals(b);
  }

  /**
   * Streams the file in 8 KB chunks into MD5 and returns 32 lowercase hex digits, or null on any
   * failure. digestString only carries the log message for the stage that failed.
   */
  public static String fileMd5(File file) {
    long startMillis = System.currentTimeMillis();
    InputStream input;
    String digestString = "Exception while getting digest";
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digestString = "Exception while getting FileInputStream";
      try {
        input = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int len;
        try {
          while ((len = input.read(buffer)) > 0) {
            digest.update(buffer, 0, len);
          }

          byte[] digestBytes = digest.digest();
          BigInteger bigInt = new BigInteger(1, digestBytes);
          // %32s padding with spaces turned to zeros restores leading zeros that
          // BigInteger.toString drops.
          String output = String.format("%32s", bigInt.toString(16))
              .replace(' ', '0');
          long endMillis = System.currentTimeMillis();
          AppLog.logAssert("Digest computed in " + (endMillis - startMillis) + " millis");

          return output;
        } catch (IOException e) {
          e.printStackTrace();
          return null;
        } finally {
          try {
            // Closes the stream whether hashing succeeded or failed.
            input.close();
          } catch (IOException e) {
            Log.e("Utils", "Exception on closing MD5 input stream", e);
          }
        }
      } catch (FileNotFoundException e) {
        Log.e("Utils", digestString, e);
        return null;
      }
    } catch (NoSuchAlgorithmException e) {
      Log.e("Utils", digestString, e);
    }
    return null;
  }

  /**
   * Compares first from firstStart to its end with second from secondStart to its end. This is true
   * only when both tails have the same length. Lengths 10/firstStart 4 and 8/secondStart 2 compare
   * 6 bytes each; empty tails match.
   */
  public static boolean regionMatches(byte[] first, int firstStart, byte[] second, int secondStart) {
    if (first != null && second != null && first.length - firstStart == second.length - secondStart && first.length - firstStart >= 0) {
      for (int a = firstStart; a < first.length; a++) {
        if (first[a] != second[a - firstStart + secondStart]) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  public static String toHex(byte[] buffer) {
    StringBuilder result = new StringBuilder(buffer.length * 2);
    for (byte element : buffer) {
      // The & 0xff mask stops sign extension, so byte -1 prints "ff" rather than "ffffffff".
      result.append(String.format("%02x", element & 0xff));
    }
    return result.toString();
  }

  public static String md5(String text) {
    // Null input returns null without making the call. Any exception from N.md5 is logged and also
    // yields null.
    if (text == null) {
      return null;
    }
    String digest = null;
    try {
      digest = N.md5(text);
    } catch (Exception ex) {
      Log.d("Utils", "md5Java: " + ex.getMessage());
    }
    return digest;
  }

  public static void updateScreenMetrics(Context context, Configuration newConfig) {
    // Errors are logged, which can leave the fields only partly updated.
    try {
      float oldDensity = density;
      density = context.getResources().getDisplayMetrics().density;
      // Only a change in density after the first run calls ThemeColors.reset(); the first run just
      // records the value.
      if (initialized && Math.abs(oldDensity - density) > 0.001) {
        ThemeColors.reset();
      }
      initialized = true;
      if (newConfig == null) {
        newConfig = context.getResources().getConfiguration();
      }
      Configuration config = newConfig;
      // A hardware keyboard counts only when one exists and is not hidden.
      keyboardAttached = config.keyboard != Configuration.KEYBOARD_NOKEYS && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
      WindowManager manager = (WindowManager)
          context.getSystemService(Context.WINDOW_SERVICE);
      if (manager != null) {
        Display display = manager.getDefaultDisplay();
        if (display != null) {
          refreshRate = display.getRefreshRate();
          display.getMetrics(displayMetrics);
          display.getSize(screenSize);
        }
      }
      // The configured size in dp times density overrides the display size when the two differ by
      // more than 3 px. For example, 360 dp at density 3 gives 1080.
      if (newConfig.screenWidthDp != Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
        int newSize = (int) Math.ceil(newConfig.screenWidthDp * density);
        if (Math.abs(screenSize.x - newSize) > 3) {
          screenSize.x = newSize;
        }
      }
      if (newConfig.screenHeightDp != Configuration.SCREEN_HEIGHT_DP_UNDEFINED) {
        int newSize = (int) Math.ceil(newConfig.screenHeightDp * density);
        if (Math.abs(screenSize.y - newSize) > 3) {
          screenSize.y = newSize;
        }
      }
      // Example: a height of 2340 minus bars of 72, 126 and 168 leaves 1974, and two-thirds of
      // that is 1316.
      popupHeight = (screenSize.y - KeyboardUtils.getStatusBarHeight(context) - KeyboardUtils.getNavigationBarHeight(context) - KeyboardUtils.getActionBarHeight(context)) * 2 / 3f;
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  public static String firstCharString(CharSequence sequence) {
    if (sequence == null || sequence.length() == 0) {
      sequence = " ";
    }
    StringBuilder builder = new StringBuilder();
    String string = sequence instanceof String ? (String) sequence : sequence.toString();
    // Takes a whole code point, so an emoji stored as a surrogate pair stays intact. Null or empty
    // input gives " ".
    builder.appendCodePoint(string.codePointAt(0));
    return builder.toString();
  }

  /**
   * Below 1 m the unit switches to cm, below 1 cm to mm, and at 1000 m or more to km. Whole values
   * print without decimals. For example, 0.5 gives "50 cm", 0.0025 gives "2.5 mm" and 1500 gives
   * "1.5 km".
   */
  public static String formatDistance(double d) {
    AppLog.logMessage("Formatting " + d);
    if (d < 1) {
      double cm = d * 100;
      if (cm >= 1) {
        double diff = cm - (int) cm;
        if (diff * 10 == 0) {
          return String.format(Locale.US, "%d cm", (int) cm);
        }
        return String.format(Locale.US, "%.1f cm", cm);
      }
      double mm = d * 1000;
      double diff = mm - (int) mm;
      if (diff * 10 == 0) {
        return String.format(Locale.US, "%d mm", (int) mm);
      }
      return String.format(Locale.US, "%.1f mm", mm);
    }
    if (d < 1000) {
      double diff = d - (int) d;
      if (diff * 10 == 0) {
        return String.format(Locale.US, "%d m", (int) d);
      }
      return String.format(Locale.US, "%.1f m", d);
    }
    d /= 1000;
    double diff = d - (int) d;
    if (diff * 10 == 0) {
      return String.format(Locale.US, "%d km", (int) d);
    }
    return String.format(Locale.US, "%.1f km", d);
  }

  public static String formatNumber(double d) {
    String lg = AppPreferences.getInstance().getLang();
    // Uses dot grouping and a comma decimal when the stored language is "fr" in any case.
    return formatGroupedNumber(d, lg.equalsIgnoreCase("fr"));
  }

  /**
   * Example: 1234567.891 without dotSeparator gives "1,234,567.89". The cents are cut off, not
   * rounded, so 2.999 gives "2.99", and -0.5 gives "-0.50".
   */
  public static String formatGroupedNumber(double d, boolean dotSeparator) {
    char groupSep = dotSeparator ? '.' : ',';
    char decimalSep = dotSeparator ? ',' : '.';
    boolean negative = d < 0;
    double abs = Math.abs(d);
    double truncated = (int) abs;
    // The fraction is read from the decimal string, so 0.29 gives 29 rather than the 28 that 0.29
    // * 100 as a double would truncate to. NaN and infinity have no BigDecimal form, so they take
    // the double path instead.
    int diff = Double.isNaN(abs) || Double.isInfinite(abs) ? (int) ((abs - truncated) * 100)
        : new BigDecimal(String.valueOf(abs)).remainder(BigDecimal.ONE).movePointRight(2).intValue();
    String value = String.valueOf((int) abs);
    if (value.length() > 3) {
      StringBuilder n = new StringBuilder();
      // Walks the digits right to left and inserts a separator after every third one. i > 0 keeps
      // a separator off the front.
      for (int i = value.length() - 1; i >= 0; i--) {
        n.append(value.charAt(i));
        if ((value.length() - i) % 3 == 0 && i > 0) {
          n.append(groupSep);
        }
      }
      value = n.reverse().toString();
    }
    return String.format(Locale.US, "%s%s%s%02d", negative ? "-" : "", value, decimalSep, diff);
  }

  /**
   * Strips only spaces and '\n' from both ends; tabs and '\r' stay. subSequence keeps the spans of
   * a Spanned input.
   */
  public static CharSequence trimNewlines(CharSequence charSequence) {
    if (charSequence == null || charSequence.length() == 0) {
      return charSequence;
    }
    while (charSequence.length() > 0
        && (charSequence.charAt(0) == '\n'
        || charSequence.charAt(0) == ' ')) {
      charSequence = charSequence.subSequence(1, charSequence.length());
    }
    while (charSequence.length() > 0
        && (charSequence.charAt(charSequence.length() - 1) == '\n'
        || charSequence.charAt(charSequence.length() - 1) == ' ')) {
      charSequence = charSequence.subSequence(0, charSequence.length() - 1);
    }
    return charSequence;
  }

  /**
   * Colors each word of the trimmed context that starts with term. Only the context is
   * lower-cased, so term must already be lower case to match. Null context or an empty term gives
   * "".
   */
  public static CharSequence highlightTerm(String context, String term) {
    if (context != null && !TextUtils.isEmpty(term)) {
      SpannableStringBuilder builder = new SpannableStringBuilder();
      context = context.trim();
      // The leading space lets " " + term match a word at position 0 as well as words after a
      // space.
      String s = " " + context.toLowerCase();
      int a = 0;
      while (true) {
        int index = s.indexOf(" " + term, a);

        if (index == -1) {
          break;
        }
        // For example, "Hello world" with "wor" finds index 6 in " hello world". That gives
        // realTermStart 5, the space in context, and realTermEnd 9. The text "Hello" is appended,
        // then " " and the colored "wor", and a becomes 9.
        int realTermStart = index - (index == 0 ? 0 : 1);
        int realTermEnd = realTermStart + term.length() + (index == 0 ? 0 : 1);
        if (a != 0 && a != realTermStart + 1) {
          String pre = context.substring(a, realTermStart);
          builder.append(pre);
        } else if (a == 0 && realTermStart != 0) {
          String pre = context.substring(0, realTermStart);
          builder.append(pre);
        }
        String term2 = context.substring(realTermStart, Math.min(context.length(), realTermEnd));
        if (term2.startsWith(" ")) {
          builder.append(" ");
        }
        term2 = term2.trim();

        int start = builder.length();
        builder.append(term2);
        builder.setSpan(new ForegroundColorSpan(ThemeColors.resolve(ThemeColors.ACCENT)), start, start + term2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        a = realTermEnd;
      }
      // Appends whatever follows the last match, "ld" in the example above.
      if (a != -1 && a < context.length()) {
        String post = context.substring(a);
        builder.append(post);
      }
      return builder;
    }
    return "";
  }

  public static String getCountryCode() {
    String regca = SystemServices.getTelephonyManager().getNetworkCountryIso();
    // Falls back to "CM" when the network reports no country.
    if (Utils.isBlank(regca)) {
      regca = "CM";
    }
    return regca.toUpperCase();
  }

  /**
   * Applies the terms one after another to the same text. Returns null when terms is null or when
   * every term yields null, for example empty text.
   */
  public static CharSequence highlightAll(CharSequence ss, ArrayList<String> terms) {
    if (terms == null) {
      return null;
    }
    int count = 0;
    for (int i = 0; i < terms.size(); i++) {
      CharSequence replacement = highlight(ss, terms.get(i));
      if (replacement == null) {
        count++;
      } else {
        ss = replacement;
      }
    }
    return count == terms.size() ? null : ss;
  }

  /**
   * Search resumes at start + 1, so overlapping matches are all colored. Math.min stops a span
   * from running past the end of ss.
   */
  public static CharSequence highlight(CharSequence ss, String term) {
    if (TextUtils.isEmpty(term) || TextUtils.isEmpty(ss)) {
      return null;
    }
    String name = ss.toString().toLowerCase();
    SpannableStringBuilder span = SpannableStringBuilder.valueOf(ss);
    int start = name.indexOf(term);
    while (start >= 0) {
      try {
        span.setSpan(new ForegroundColorSpan(ThemeColors.resolve(ThemeColors.ACCENT)), start, Math.min(term.length() + start, ss.length()), 0);
      } catch (Exception e) {
        AppLog.logException(e);
      }
      start = name.indexOf(term, start + 1);
    }
    return span;
  }

  /**
   * On API 17 and later, getRealSize includes the system bar areas. Earlier releases try the
   * raw-size methods by reflection, then fall back to getWidth/getHeight. The point stays (0, 0)
   * if everything fails.
   */
  public static Point getRealScreenSize() {
    Point point = new Point();
    try {
      WindowManager windowManager = SystemServices.getWindowManager();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        windowManager.getDefaultDisplay().getRealSize(point);
      } else {
        try {
          Method mGetRawW = Display.class.getMethod("getRawWidth");
          Method mGetRawH = Display.class.getMethod("getRawHeight");

          point.set(
              (Integer) mGetRawW.invoke(windowManager.getDefaultDisplay()),
              (Integer) mGetRawH.invoke(windowManager.getDefaultDisplay())
          );
        } catch (Exception e) {
          point.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
          AppLog.logException(e);
        }
      }
    } catch (Exception e) {
      AppLog.logException(e);
    }
    return point;
  }

  public static String getSystemProperty(String key) {
    String result = null;
    try {
      Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
      Method method = systemPropertiesClass.getMethod("get", String.class);
      // get is static, so the receiver passed to invoke is ignored. Any failure is logged and
      // returns null.
      result = (String) method.invoke(systemPropertiesClass, key);
    } catch (Exception e) {
      Log.e("Utils", "Failed to read system property " + key, e);
    }
    return result;
  }

  public static final RectF tmpRectF = new RectF();
  public static final Rect tmpRect = new Rect();

  /**
   * This is the same Point object as screenSize, so updates show through both names.
   */
  public static final Point displaySize = screenSize;
  public static float maxTextHeight;
  public static final TaskQueue backgroundQueue = new TaskQueue("backgroundQueue");
  public static final UiHandler uiHandler = new UiHandler();

  /** Main-thread scheduling under the names some callers use. */
  public static class UiHandler {
    public void runOnUIThread(Runnable runnable, long delay) {
      postWithDelay(runnable, delay);
    }

    public void cancelRunOnUIThread(Runnable runnable) {
      cancelPosted(runnable);
    }
  }

  public static int dp(float dp) {
    return dpToPxRounded(dp);
  }

  public static int dpToPxInt(float dp) {
    return dpToPxRounded(dp);
  }

  public static boolean isEmpty(CharSequence s) {
    // Unlike TextUtils.isEmpty, whitespace-only text counts as empty here.
    return isBlank(s);
  }

  public static void runOnUiThread(Runnable runnable) {
    postWithDelay(runnable, 0);
  }

  public static void runOnUiThread(Runnable runnable, long delay) {
    postWithDelay(runnable, delay);
  }

  public static void runDelayed(Runnable runnable, long delay) {
    postWithDelay(runnable, delay);
  }

  public static void cancelRunOnUiThread(Runnable runnable) {
    cancelPosted(runnable);
  }

  public static Spannable toSpannable(CharSequence text) {
    return SpannableStringBuilder.valueOf(text);
  }

  public static boolean areEqual(Object a, Object b) {
    return equalsNullSafe(a, b);
  }

  public static Uri phoneUri(String number) {
    return toTelUri(number);
  }

  public static String formatAmount(double amount) {
    return formatNumber(amount);
  }

  public static String hash(String text) {
    return md5(text);
  }

  public static android.graphics.drawable.Drawable getSelectableBackground(Context context) {
    return KeyboardUtils.getSelectableBackground(context);
  }
}
