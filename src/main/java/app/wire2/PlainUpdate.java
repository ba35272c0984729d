/*
 * An Update2 variant that only supplies its own class id.
 */
package app.wire2;

public class PlainUpdate extends Update2{

    @Override
    public int getClassId() {
        return 0xe1f96b0b;
    }
}
