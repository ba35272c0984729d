package transfer;

import org.json.JSONObject;

/**
 * What the media server answers for an uploaded file: where it is stored and how to name it in
 * later requests.
 */
public class UploadResult {

    /** Stored file name and the datacenter holding it. */
    public String name;
    public int dc;
    /** Public address of the file. */
    public String url;
    public int imageId;
    /** MD5 of the stored bytes, hex. */
    public String digest;
    public int version;
    /** Link other users load the file from. */
    public String location;
    public int flags;

    public static UploadResult fromJson(JSONObject json) {
        UploadResult result = new UploadResult();
        result.name = json.optString("name", null);
        result.dc = json.optInt("dc");
        result.url = json.optString("url", null);
        result.imageId = json.optInt("imageId");
        result.digest = json.optString("digest", null);
        result.version = json.optInt("version");
        result.location = json.optString("location", result.url);
        result.flags = json.optInt("flags");
        return result;
    }
}
