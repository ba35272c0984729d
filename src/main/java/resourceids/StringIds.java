package resourceids;

/**
 * A single integer constant that holds a string resource id.
 */
public final class StringIds {
  public static final int dialogButtonText = 2131886284;
  }
