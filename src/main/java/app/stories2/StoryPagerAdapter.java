/*
 * Pages through stories by id, one StoryShowFragment per position, and FragmentStatePagerAdapter
 * creates each page only when the pager needs it. Fragments it creates are kept in a position map
 * so callers can reach a live page, and the current primary page is tracked separately. The
 * starting index is handed only to the first fragment this adapter creates.
 */
package app.stories2;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cyvevo.ondjoss.ui.main.stories.show.StoryShowFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoryPagerAdapter extends FragmentStatePagerAdapter
{
    private final ArrayList<Integer> ids;
    private int startIndex;
    private final boolean showHeader;
    /**
     * Holds only pages created through getItem and not yet destroyed; pages restored from saved
     * state skip getItem, so they are missing here.
     */
    private final Map<Integer, StoryShowFragment> fragments = new HashMap<>();
    private StoryShowFragment currentFragment;

    public StoryPagerAdapter(FragmentManager fm, ArrayList<Integer> ids, int startIndex, boolean showHeader)
    {
        super(fm, 1);
        this.ids = ids;
        this.startIndex = startIndex;
        this.showHeader = showHeader;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        // Keeps the map in step with the pager, so getFragment returns null for a page that has
        // been torn down.
        fragments.remove(position);
    }

    @Override
    public int getCount()
    {
        return ids.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        // The field changes only when a different page becomes primary.
        if (getCurrentFragment() != object) {
            currentFragment = (StoryShowFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position)
    {
        // For example, with startIndex 3 the first fragment created opens at 3 and every later one
        // gets -1; whichever page the pager builds first gets the index.
        StoryShowFragment fragment = StoryShowFragment.newInstance(ids.get(position), startIndex, showHeader);
        // Only the first created page starts at the given index
        startIndex = -1;
        fragments.put(position, fragment);
        return fragment;
    }

    public StoryShowFragment getCurrentFragment()
    {
        return currentFragment;
    }

    public StoryShowFragment getFragment(int position)
    {
        // Returns null for a position that has not been created yet or was already destroyed.
        return fragments.get(position);
    }
}
