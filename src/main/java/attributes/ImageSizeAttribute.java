package attributes;

/**
 * The pixel size of a picture or video.
 */
public class ImageSizeAttribute extends Attribute {

    public ImageSizeAttribute(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
