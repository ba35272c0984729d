/*
 * Backs a country list with a fast-scroll section index keyed on the upper-cased first letter of
 * each name. updateCountries copies the given list, rebuilds the letter sections in one pass and
 * tells the list to redraw. getView binds each row to a reused DualTextRow.
 */
package app.countrypicker;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.cyvevo.ondjoss.widget.DualTextRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CountryListAdapter extends BaseAdapter implements SectionIndexer {

    private final Context context;

    /**
     * Maps each section letter to the position of its first country.
     */
    private final HashMap<String, Integer> sectionIndex;
    /**
     * Memo of position to section index, emptied on every update.
     */
    private final SparseIntArray sectionCache;
    private final List<Country> countries;
    private final List<String> sectionTitles;

    CountryListAdapter(Context context) {
        this.context = context;
        this.countries = new ArrayList<>();
        this.sectionCache = new SparseIntArray();
        this.sectionIndex = new HashMap<>();
        this.sectionTitles = new ArrayList<>();
    }

    @Override
    public Country getItem(int i) {
        return countries.get(i);
    }

    @Override
    public String[] getSections() {
        return sectionTitles.toArray(new String[0]);
    }

    /**
     * Updates the list with new countries.
     *
     * @param countries new countries
     */
    void updateCountries(List<Country> countries) {
        this.countries.clear();
        this.sectionIndex.clear();
        this.sectionCache.clear();
        this.sectionTitles.clear();

        int size = countries.size();
        for (int i = 0; i < size; i++) {
            Country country = countries.get(i);
            this.countries.add(country);

            // For ["Albania", "Algeria", "Belgium"] this yields titles [A, B] with A at 0 and B at
            // 2; sections are contiguous only when the input is sorted by name, as the loaded list
            // is.
            String curCh = country.getName().substring(0, 1).toUpperCase();
            if (!sectionIndex.containsKey(curCh)) {
                sectionIndex.put(curCh, i);
                sectionTitles.add(curCh);
            }
        }

        notifyDataSetChanged();
    }

    // ~ Overrides ======================================================================================================

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public long getItemId(int i) {
        Country country = getItem(i);
        // Returns the 1-based id given at load time, not the list position.
        return country.getCountryId();
    }

    // ~ Section Indexer

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections fall back to the top of the list.
        if (section < 0 || section >= sectionTitles.size()) {
            return 0;
        }

        Integer integer = sectionIndex.get(sectionTitles.get(section));

        return integer == null ? 0 : integer;
    }

    @Override
    public int getSectionForPosition(int position) {
        // -1 marks a missing cache entry; the letter is then found again with the same
        // upper-casing as updateCountries, so it matches a title.
        int section = sectionCache.get(position, -1);

        if (section == -1) {
            String curCh = getItem(position).getName().substring(0, 1).toUpperCase();
            section = sectionTitles.indexOf(curCh);

            sectionCache.put(position, section);
        }

        return section;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Country country = getItem(i);

        ViewHolder viewHolder;
        View finalView;
        // Rows are recycled: a new DualTextRow is built only when the list has no view to reuse,
        // and its holder travels in the view tag.
        if (view == null) {
            DualTextRow countryView = new DualTextRow(context);
            finalView = countryView;

            viewHolder = new ViewHolder();
            viewHolder.view = countryView;

            finalView.setTag(viewHolder);
        } else {
            finalView = view;
            viewHolder = (ViewHolder) finalView.getTag();
        }

        // A prefix of 44 is shown as "+44".
        viewHolder.view.bind(country.getName(),
                "+" + country.getPhonePrefix(), false);

        return finalView;
    }

    static class ViewHolder {
        DualTextRow view;
    }
}
