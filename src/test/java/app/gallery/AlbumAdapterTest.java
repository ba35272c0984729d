package app.gallery;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.cyvevo.ondjoss.R;

import media.MediaAlbum;
import media.MediaItem;

/** The gallery's album grid. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAdapterTest {

    /** Albums that arrive after the grid was laid out show up in it. */
    @Test
    public void albumsArrivingLaterAreShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 2));
        AlbumAdapter adapter = new AlbumAdapter();
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        ShadowLooper.idleMainLooper();

        MediaItem picture = new MediaItem(7, 1, 0, "/sdcard/Pictures/red.png", 0, false);
        MediaAlbum album = new MediaAlbum(7, "Pictures", picture);
        album.addItem(picture);
        adapter.setAlbums(List.of(album));
        ShadowLooper.idleMainLooper();

        assertEquals(1, grid.getChildCount());
        assertEquals("Pictures", ((TextView) grid.getChildAt(0).findViewById(R.id.name_tv)).getText().toString());
    }
}
