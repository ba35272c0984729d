/*
 * Shows a chat's shared files as a tabbed pager of five media categories, each page a
 * SharedMediaFragment for that chat. onCreate reads the chat_id and recipient_id arguments and
 * builds the presenter, which later reports the title back through showTitle. createContentView
 * supplies the ViewPager. onViewCreated adds a TabLayout to the app bar before delegating to the
 * superclass, then attaches the adapter and links the tabs to the pager. A back press first
 * collapses an expanded toolbar action view and only otherwise navigates back.
 */
package app.files;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import com.cyvevo.ondjoss.R;
import app.base.BackHandler;
import app.base.Navigator;
import app.base2.AppBarFragment;
import app.permission.RuntimePermissions;
import app.util.ThemeColors;

public class ChatFilesFragment extends AppBarFragment
        implements SharedMediaView, BackHandler {

    /**
     * Created in onCreate and used by onViewCreated and the adapter's getItem, so both depend on
     * onCreate having run first.
     */
    private SharedMediaPresenter<SharedMediaView> mPresenter;

    private ViewPager mViewPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments default to 0, but getArguments() itself must be non-null or this
        // throws NullPointerException.
        long chatId = getArguments().getLong("chat_id", 0L);
        int recipientId = getArguments().getInt("recipient_id", 0);
        mPresenter = new SharedMediaPresenter<>(this, chatId, recipientId);

        setTitleRes(R.string.shared_files);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewPager = new ViewPager(container.getContext());
        // The pager needs an id because FragmentPagerAdapter builds its child fragment tags from
        // the container id to find them again.
        mViewPager.setId(R.id.view_pager);

        return mViewPager;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The tab strip is added to the app bar before the superclass call, so it is already in
        // place when that call runs.
        TabLayout tabLayout = new TabLayout(appBarLayout.getContext());
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(
                AppBarLayout.LayoutParams.MATCH_PARENT,
                AppBarLayout.LayoutParams.WRAP_CONTENT
        );
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        // Scrollable mode lets the five tabs scroll sideways instead of being squeezed to the
        // screen width.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        appBarLayout.addView(tabLayout, params);

        super.onViewCreated(view, savedInstanceState);

        mViewPager.setAdapter(new FilesPagerAdapter(getChildFragmentManager()));
        // Keeps one page on each side of the current page alive.
        mViewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(mViewPager);

        // When isFeatureEnabled returns false, the tab strip takes its background and selected
        // text color from ThemeColors.
        if (!isFeatureEnabled()){
            tabLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.HEADER_BACKGROUND));
            // Semi-transparent white for unselected tabs
            tabLayout.setTabTextColors(0x50FFFFFF, ThemeColors.getColor(ThemeColors.HEADER_SELECTED_TEXT));
        }

        // The presenter answers through showTitle, which sets the app bar title.
        mPresenter.updateTitle();
    }

    /**
     * Runs callback only once WRITE_EXTERNAL_STORAGE is granted; nothing here runs on denial.
     */
    public void requestStoragePermission(Runnable callback) {
        RuntimePermissions.withFragment(this)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(callback)
                .request();
    }

    @Override
    public boolean onBackPressed() {
        // Both branches return true, so the press is always consumed; an expanded action view is
        // collapsed instead of leaving the screen.
        if (toolbar2 != null && toolbar2.hasExpandedActionView()) {
            toolbar2.collapseActionView();
        } else {
            Navigator.goBack(this);
            return true;
        }
        return true;
    }

    @Override
    public void showTitle(String title) {
        setTitle(title);
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the others stay
     * started.
     */
    private class FilesPagerAdapter extends FragmentPagerAdapter {

        private final int[] titles = new int[] {
                R.string.photos,
                R.string.videos,
                R.string.audios,
                R.string.documents,
                R.string.voice_notes,
        };

        private Fragment mCurrentFragment;

        FilesPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        /**
         * Remembers the fragment the pager reports as primary so getCurrentFragment returns the
         * visible page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (getCurrentFragment() != object) {
                mCurrentFragment = (Fragment) object;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Tab order differs from media type order: position 3 (documents) gives type 5 and
            // position 4 (voice notes) gives type 4, so titles and this switch must change
            // together.
            int mediaType;
            switch (position) {
                case 0: mediaType = 1; break;
                case 1: mediaType = 2; break;
                case 2: mediaType = 3; break;
                case 3: mediaType = 5; break;
                case 4: mediaType = 4; break;
                // getCount returns 5, so the pager only asks for positions 0 to 4.
                default: throw new IllegalArgumentException();
            }
            return SharedMediaFragment.newInstance(mediaType, mPresenter.getChatId());
        }

        Fragment getCurrentFragment() {
            return mCurrentFragment;
        }
    }
}
