/*
 * Two-tab pager: position 0 is the all-stickers StickerSetListFragment, position 1 the
 * installed-sets StickerListFragment.
 */
package sticker;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

class StickerPagerAdapter extends FragmentStatePagerAdapter {

	private StickerSetListFragment allStickersFragment;

	public StickerPagerAdapter(FragmentManager fragmentManager) {
		// Only the visible page is resumed, so StickerListFragment holds its update observer only
		// while its tab is shown.
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return AppShell.getLocalizedString(position == 0 ? R.string.all_stickers : R.string.my_stickers);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			// Kept so the host can refresh rows on the first page.
			allStickersFragment = StickerSetListFragment.newInstance();
			return allStickersFragment;
		}
		return StickerListFragment.newInstance();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Fragments restored from saved state skip getItem, so the first-page reference is taken
		// again here.
		Object item = super.instantiateItem(container, position);
		if (position == 0) {
			allStickersFragment = (StickerSetListFragment) item;
		}
		return item;
	}

	public StickerSetListFragment getAllStickersFragment() {
		return allStickersFragment;
	}
}
