package resourceids;

/**
 * Integer constants that hold color resource ids, one for each color name.
 */
public final class ColorIds {
  public static final int primaryColor = 2131099745;

  public static final int accentColor = 2131099746;

  public static final int dividerColor = 2131099747;

  public static final int surfaceColor = 2131099748;
  }
