/*
 * Backs the phonebook ListView and its fast-scroll index. Rows are the contacts handed to
 * setContacts, while section lookups read the shared AppDataStore section keys and per-section
 * contact lists. Both lookups are memoized in two sparse caches that notifyDataSetChanged empties
 * whenever the data changes. The query from setQuery is passed to each row and switches the
 * section list off while searching.
 */
package phonebook;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import app.contacts.AppDataStore;
import app.contacts.Contact;

import java.util.List;

import app.ui.MessageBubbleView;

import app.util.AppLog;

class PhonebookAdapter extends BaseAdapter implements SectionIndexer {
    private List<Contact> contacts;
    /**
     * Both caches use -1 as "not computed", so a lookup whose own answer is -1 is recomputed on
     * every call.
     */
    private final SparseIntArray sectionForPositionCache = new SparseIntArray();
    private final SparseIntArray positionForSectionCache = new SparseIntArray();
    private String query;

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return contacts.get(position).index;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int pos = positionForSectionCache.get(sectionIndex, -1);
        // Sums the sizes of all sections before the requested key; e.g. keys A, B, C holding 2, 3
        // and 1 contacts give section C the position 5.
        if (pos == -1) {
            String key = AppDataStore.getInstance().sectionKeys.get(sectionIndex);
            int sectionsCount = AppDataStore.getInstance().sectionKeys.size();
            int sum = 0;
            for (int i = 0; i < sectionsCount; i++) {
                String k = AppDataStore.getInstance().sectionKeys.get(i);
                if (k.equals(key)) {
                    break;
                }
                sum += AppDataStore.getInstance().contactsBySection.get(k).size();
            }
            positionForSectionCache.put(sectionIndex, pos = sum);
        }
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        int i = sectionForPositionCache.get(position, -1);
        if (i == -1) {
            // Maps a row to the index of its contact's initial among the section keys.
            String key = getItem(position).getInitial();
            sectionForPositionCache.put(position, i = AppDataStore.getInstance().sectionKeys.indexOf(key));
        }
        return i;
    }

    @Override
    public String[] getSections() {
        // While a query is active the fast scroller gets no letters for the filtered list.
        if (query != null) {
            return new String[0];
        }
        String[] strings = AppDataStore.getInstance().sectionKeys.toArray(new String[0]);
        for (final String string : strings) {
            AppLog.logMessage(string);
        }
        return strings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new MessageBubbleView(parent.getContext(), true, false, false);
        }
        MessageBubbleView bubbleView = (MessageBubbleView) convertView;
        bubbleView.setSearchQuery(query, false);
        if (!bubbleView.setData(getItem(position))) {
            bubbleView.requestLayout();
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    void setQuery(String query) {
        // An empty query is stored as null, so getSections and the rows treat it as no search.
        // Nothing is redrawn here; the rows refresh on the presenter's following showContacts
        // call.
        this.query = query != null && query.isEmpty() ? null : query;
    }

    @Override
    public void notifyDataSetChanged() {
        // Cached positions belong to the previous contact list and are dropped before the views
        // rebind.
        sectionForPositionCache.clear();
        positionForSectionCache.clear();
        super.notifyDataSetChanged();
    }
}
