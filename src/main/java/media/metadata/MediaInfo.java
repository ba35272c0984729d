/*
 * Base type for audio and video metadata. fromFile checks the file's first bytes and its extension
 * to choose an MP4 or MP3 parser subclass. That subclass fills the protected fields that the
 * getters return. A file matching neither check, and any failure while reading or parsing, gives
 * null instead of an exception.
 */
package media.metadata;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

import mp3.Mp3Info;
import mp4.Mp4Info;

public abstract class MediaInfo {

    public static MediaInfo fromFile(File file) {

        try {
            // Only the first 8 bytes are filled; bytes 4 to 7 are compared against the container
            // signature below.
            byte[] buf = new byte[12];

            try (RandomAccessFile file1 = new RandomAccessFile(file, "r")) {

                // readFully throws on a file shorter than 8 bytes, which the outer catch turns
                // into a null result.
                file1.readFully(buf, 0, 8);
            }

            // A fresh stream starts again at offset 0, so the chosen parser also sees the header
            // bytes already checked.
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                MediaInfo mi;

                // "ftyp" box at offset 4 marks an MP4 container
                if (buf[4] == 'f' && buf[5] == 't' && buf[6] == 'y' && buf[7] == 'p') {

                    mi = new Mp4Info(input);

                } else if (file.getAbsolutePath().endsWith("mp3")) {

                    // The extension test is case-sensitive and has no dot, so "song.MP3" gives
                    // null while any path ending in "mp3" matches; the MP3 parser also receives
                    // the file length.
                    mi = new Mp3Info(input, file.length());

                } else {

                    mi = null;

                }

                return mi;

            }

        } catch (Exception ex) {
            // I/O errors and parser exceptions alike end here, so callers must handle a null
            // result.
            return null;
        }
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public String getGenre() {
        return genre;
    }

    public String getComposer() {
        return composer;
    }

    public String getAuthor() {
        return author;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public Bitmap getPreviewFrame() {
        return previewFrame;
    }

    public String getFilePath() {
        return filePath;
    }

    public short getRotation() {
        return rotation;
    }

    public short getBitDepth() {
        return bitDepth;
    }

    public short getChannelCount() {
        return channelCount;
    }

    public boolean isVideoPresent() {
        return videoPresent;
    }

    protected String fileName;
    protected String mimeType;
    protected String artist;
    protected String album;
    protected String genre;
    protected String composer;
    protected String author;
    protected String title;

    /**
     * Dimensions, rotation, channel count and bit depth are shorts, so values above 32767 cannot
     * be held.
     */
    protected short width, height;
    protected Bitmap thumbnail, previewFrame;

    protected String codec;
    protected boolean videoPresent;
    protected short rotation;
    protected short channelCount;
    protected long duration;
    protected short bitDepth;
    protected String date;
    protected String location;

    protected String filePath;
}
