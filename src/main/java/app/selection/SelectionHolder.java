/*
 * Enum singleton with one item-list slot. takeSelected returns the list and empties the slot, so a
 * second take yields null until setSelected runs again.
 */
package app.selection;

import java.util.ArrayList;

import media.MediaItem;

enum SelectionHolder {

    INSTANCE;

    private ArrayList<MediaItem> selected;

    static ArrayList<MediaItem> takeSelected() {
        ArrayList<MediaItem> selected = INSTANCE.selected;
        INSTANCE.selected = null;
        return selected;
    }

    static boolean hasSelected() {
        return INSTANCE.selected != null;
    }

    static void setSelected(ArrayList<MediaItem> selected) {
        INSTANCE.selected = selected;
    }

}
