/*
 * Describes a file for the picker and can be carried through an Android Parcel. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, or later fields get
 * read from the wrong bytes. The extension is derived lazily from the MIME type and cached, and
 * that cache travels in the parcel too.
 */
package documents.picker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

public class FileItem implements Parcelable {
	public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
		@Override
		public FileItem createFromParcel(Parcel source) {
			return new FileItem(source);
		}

		@Override
		public FileItem[] newArray(int size) {
			return new FileItem[size];
		}
	};
	// identifier
	public long id;
	public String name, path, mimeType;

	public long size, dateModified;
	public Uri uri;
	private String extension;

	public FileItem() {
	}

	protected FileItem(Parcel source) {
		this.id = source.readLong();
		this.name = source.readString();
		this.size = source.readLong();
		this.dateModified = source.readLong();
		this.path = source.readString();
		this.mimeType = source.readString();
		this.extension = source.readString();
		// The Uri is read with its own class loader to match writeParcelable on the writing side.
		this.uri = source.readParcelable(Uri.class.getClassLoader());
	}

	/**
	 * Looks the extension up once through MimeTypeMap. An unmapped type caches an empty string so
	 * the lookup is not repeated, while a null mimeType leaves the result null.
	 */
	public String getExtension() {
		if (extension == null && mimeType != null) {
			if ((extension = MimeTypeMap
					.getSingleton()
					.getExtensionFromMimeType(mimeType)) == null) {
				extension = "";
			}
		}
		return extension;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeLong(this.size);
		dest.writeLong(this.dateModified);
		dest.writeString(this.path);
		dest.writeString(this.mimeType);
		dest.writeString(this.extension);
		dest.writeParcelable(this.uri, flags);
	}
}
