package app.dorbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import media.MediaItem;
import standin.server.AppOnServer.RecordingView;

@RunWith(RobolectricTestRunner.class)
public class PickerSelectionTest {

    private final RecordingView<MediaShareView> view = new RecordingView<>(MediaShareView.class);

    private MediaSharePresenter<MediaShareView> picker(boolean multiple) {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_allow_multiple", multiple);
        extras.putBoolean("extra_for_stories", true);
        return new MediaSharePresenter<>(view.resumed(), extras, null);
    }

    private static MediaItem item(int id) {
        return new MediaItem(1, id, id, "/sdcard/DCIM/" + id + ".jpg", 0, false);
    }

    @Test
    public void singlePickerIgnoresLongPressAndMultiplePickerCountsSelection() {
        // A long press (onMediaClick) starts a selection only where several items may be picked.
        MediaSharePresenter<MediaShareView> single = picker(false);
        single.onMediaClick(item(1), 0);
        assertTrue(view.calls.isEmpty());

        MediaSharePresenter<MediaShareView> multiple = picker(true);
        multiple.onMediaClick(item(1), 0);
        assertTrue(view.calls.containsKey("showSingleItem"));
        multiple.enterPickMode();
        multiple.onMediaClick(item(2), 4);
        assertEquals(4, view.calls.get("showItemAt")[1]);

        Set<MediaItem> checked = new LinkedHashSet<>(List.of(item(1), item(2)));
        multiple.onSelectionChanged(checked);
        assertEquals(2, view.calls.get("showSelectionCount")[0]);
        multiple.onSelectionChanged(new LinkedHashSet<>());
        assertTrue(view.calls.containsKey("showEmptyState"));

        // One picked item opens its editor, several go to the share list, both to the story.
        multiple.onOpenSelected(Set.of(item(3)));
        assertEquals(true, view.calls.get("showSingleItemWithTitle")[3]);
        assertFalse(view.calls.containsKey("showItemsToShare"));
        multiple.onOpenSelected(checked);
        assertEquals(2, ((List<?>) view.calls.get("showItemsToShare")[0]).size());
    }
}
