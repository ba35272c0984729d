package attributes;

/**
 * A property of a media file. Size attributes carry the pixel size; others leave it 0.
 */
public abstract class Attribute {
    public int width;
    public int height;
}
