/*
 * Chunk upload request that differs from the large variant only in its class id.
 */
package net.soltetix;

public class SaveFilePartSmall extends SaveFilePart {
    @Override
    public int getClassId() {
        return -2091447158;
    }
}
