package media.attachments;

import java.util.ArrayList;
import java.util.List;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Base type for media containers; {@link #create} picks the subtype by class id.
 *
 * @see MediaDocument
 * @see MediaGroup
 * @see MediaPhoto
 * @see MediaVideo
 */
public abstract class MediaContent extends RpcObject {
	public String thumbUrl;
	public String url;
	public String caption;
	public int size;
	public int flags;
	public List<String> tags = new ArrayList<>();

	/**
	 * Unknown ids throw AssertionError when safe is set; otherwise null is returned and the stream
	 * is left unread. Each case id must equal its subtype's getClassId.
	 */
	public static MediaContent create(DataStream stream, int clazz, boolean safe) {
		MediaContent object;

		switch (clazz) {
			case -1832386766:
				object = new MediaDocument();
				break;
			case -1170474793:
				object = new MediaGroup();
				break;
			case -821756914:
				object = new MediaPhoto();
				break;
			case -476921140:
				object = new MediaVideo();
				break;
			default:
				object = null;
				break;
		}
		if (object == null) {
			if (safe) throw new AssertionError();
		} else {
			object.readFrom(stream, safe);
		}
		return object;
	}
}
