/*
 * Static pin, mute and sort-order lookups for checkable row data; each returns a fixed value.
 */
package app.ui;

public final class RowStateUtil {

    public static boolean isPinned(CheckableRowView.CheckableRowData d) { return false; }
    public static boolean isMuted(CheckableRowView.CheckableRowData d)  { return false; }

    
    public static int getSortOrder(CheckableRowView.CheckableRowData d) { return -1; }
}
