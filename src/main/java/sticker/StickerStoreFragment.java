/*
 * Hosts the sticker store as two tabs: a ViewPager with StickerPagerAdapter under a TabLayout
 * added to the app bar. It is the view for StickerSetPresenter and the listener for both child
 * pages, forwarding their clicks, install and remove actions and paging queries to the presenter.
 * Forwarding opens a share picker for a result, which comes back through onDataReceived to the
 * presenter, and the presenter's row updates reach the first page through notifyItemChanged.
 */
package sticker;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.cyvevo.ondjoss.R;

import java.util.ArrayList;

import app.base.Navigator;

import app.base2.ContainerBaseFragment;

import app.protocol.GroupData;

import app.stories.ShareSelectFragment;

import app.util.ThemeColors;
import app.util.LayoutParamsFactory;

import stickers.StickerDetailsFragment;

public class StickerStoreFragment extends ContainerBaseFragment implements StickerSetsView, StickerSetListFragment.Listener, StickerListFragment.StickerActionListener {

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private StickerSetPresenter presenter;
	private StickerPagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleRes2(R.string.sticker_store);
		// Created before any view exists; the child pages reach it only through this fragment's
		// listener methods.
		presenter = new StickerSetPresenter(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The search action only shows a coming-soon message.
		MenuItem item = menu.add(R.string.action_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.ic_search_black_24dp);
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ACTION_BAR_ICON), PorterDuff.Mode.SRC_IN);
		item.getIcon().mutate().setColorFilter(porterDuffColorFilter);

		item.setOnMenuItemClickListener(this::onComingSoonClicked);
	}

	@Override
	public void onUninstallClick(GroupData group, int position) {
		presenter.uninstallSet(group, position);
	}

	@Override
	public void onInstallClick(GroupData group, int position) {
		presenter.installSet(group, position);
	}

	private boolean onComingSoonClicked(MenuItem item) {
		showErrorCode(R.string.coming_soon);
		// Returning false leaves the click unconsumed, so normal menu handling still runs.
		return false;
	}

	@Override
	public void showSetInfo(GroupData group) {
		StickerDetailsFragment.open(requireActivity(), group, null, -1);
	}

	@Override
	public boolean isLoading() {
		return presenter.isLoading();
	}

	@Override
	public void onListCreated() {
		presenter.onListCreated();
	}

	@Override
	public void loadMore() {
		presenter.onScrolledToEnd();
	}

	@Override
	public void onSetSelected(GroupData group) {
		presenter.showSetPreview(group);
	}

	@Override
	public boolean isAllLoaded() {
		return presenter.isAllLoaded();
	}

	@Override
	public void showForwardPicker() {
		Bundle args = new Bundle();
		// Request code 1 is the id handed on to presenter.onForwardResult when the picker returns.
		args.putBoolean("need_story_row", true);
		args.putBoolean("only_select", true);
		args.putString(Intent.EXTRA_TITLE, getString(R.string.forward));
		Navigator.openForResult(getActivity(), ShareSelectFragment.class, args, 1, this);
	}

	@Override
	public void onDataReceived(int id, boolean add, Bundle res) {
		super.onDataReceived(id, add, res);

		presenter.onForwardResult(id, add, res);
	}

	@Override
	public ArrayList<GroupData> getSets() {
		return presenter.getSets();
	}

	// ================> Override Methods <================

	@Override
	protected void populateLayout(FrameLayout layout, Bundle savedInstanceState, LayoutInflater inflater) {
		viewPager = new ViewPager(layout.getContext()) {
			@Override
			public boolean hasOverlappingRendering() {
				// Tells the framework the pager has no overlapping content, so alpha changes need
				// no offscreen buffer.
				return false;
			}
		};
		// A fragment pager needs its container to have an id to attach page fragments.
		viewPager.setId(R.id.view_pager);
		layout.addView(viewPager, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		((AppBarLayout.LayoutParams) toolbar2.getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

		// The tab strip goes in the app bar below the toolbar and snaps when scrolled.
		tabLayout = new TabLayout(appBarLayout.getContext());

		AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
		appBarLayout.addView(tabLayout, params);

		super.onViewCreated(view, savedInstanceState);
		// The child fragment manager makes the pages children of this fragment, which
		// StickerListFragment needs since it casts its parent to StickerActionListener.
		viewPager.setAdapter(pagerAdapter = new StickerPagerAdapter(getChildFragmentManager()));

		// Tab labels come from the adapter's getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setSelectedTabIndicatorColor(ThemeColors.getColor(ThemeColors.TAB_SELECTED));
		tabLayout.setTabTextColors(ThemeColors.getColor(ThemeColors.TAB_TEXT), ThemeColors.getColor(ThemeColors.TAB_SELECTED));

		// With the feature off, the tabs get the action bar background and a fixed unselected text
		// color.
		if (!isFeatureEnabled()) {
			tabLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.ACTION_BAR_BACKGROUND));
			tabLayout.setTabTextColors(1358954495, ThemeColors.getColor(ThemeColors.TAB_SELECTED));
		}
	}

	@Override
	public void onSetClick(GroupData group) {
		presenter.showSetDetail(group);
	}

	@Override
	public void onRemoveClick(GroupData group) {
		presenter.confirmRemoveSet(group);
	}

	@Override
	public void onForwardClick(GroupData group) {
		presenter.forwardSet(group);
	}

	@Override
	public void notifyItemChanged(int position) {
		// Null until the first page has been created, so updates before then are dropped.
		StickerSetListFragment fragment = pagerAdapter.getAllStickersFragment();
		if (fragment != null) {
			fragment.refreshPosition(position);
		}
	}
}
