package media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song from the device's music list or a share intent, handed between the audio picker, the
 * story composer and the audio editor.
 */
public class AudioItem implements Parcelable {

    /** Row id in the media store, 0 when the song did not come from it. */
    public int id;
    public int type;
    public String path;
    public Uri uri;
    public String title;
    public String subtitle;
    public String artist;
    public String displayName;
    /** Whole seconds. */
    public int duration;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        path = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        subtitle = in.readString();
        artist = in.readString();
        displayName = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeParcelable(uri, flags);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(artist);
        dest.writeString(displayName);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
