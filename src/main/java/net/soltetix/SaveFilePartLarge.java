/*
 * Chunk upload request that differs from the small variant only in its class id.
 */
package net.soltetix;

public class SaveFilePartLarge extends SaveFilePart {

    @Override
    public int getClassId() {
        return -1960003649;
    }
}
