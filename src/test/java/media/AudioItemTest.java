package media;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioItemTest {

    @Test
    public void songSurvivesTheEditorBundle() {
        AudioItem song = new AudioItem();
        song.id = 7;
        song.path = "/music/a.mp3";
        song.title = "Title";
        song.artist = "Artist";
        song.duration = 181;
        Bundle args = new Bundle();
        args.putParcelable("audio_edit.extra_music", song);
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle back = Bundle.CREATOR.createFromParcel(parcel);
        back.setClassLoader(AudioItem.class.getClassLoader());

        AudioItem read = back.getParcelable("audio_edit.extra_music");

        assertEquals("/music/a.mp3", read.path);
        assertEquals("Artist", read.artist);
        assertEquals(181, read.duration);
        assertEquals(7, read.id);
        parcel.recycle();
    }
}
