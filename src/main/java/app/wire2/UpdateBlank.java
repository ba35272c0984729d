/*
 * Update variant that defines only its class id; serialization is inherited.
 */
package app.wire2;

public class UpdateBlank extends Update {

    @Override
    public int getClassId() {
        return -589602571;
    }
}
