/*
 * Returns -1 for every row, whatever data is passed.
 */
package app.ui;

public final class RowDefaults
{
    public static int getDefaultValue(ListRowView.RowData data)
    {
        return -1;
    }
}
