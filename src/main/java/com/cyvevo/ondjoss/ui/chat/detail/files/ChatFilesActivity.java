/*
 * Shows a chat's shared media in five tabs (photos, videos, audios, documents, voice notes), each
 * a MediaListFragment in a ViewPager. onCreate reads the chat_id and recipient_id extras and
 * builds a ChatFilesPresenter for them. setupViews then wires the pager, tabs and toolbar,
 * registers for two EventBus events and starts the presenter. Fragment callbacks and bus events go
 * to the presenter, which calls back through the ChatFilesView methods here to reach the visible
 * tab's fragment or open the full-screen MediaViewer. Storage permission requests and their
 * results go through PermissionHelper.
 */
package com.cyvevo.ondjoss.ui.chat.detail.files;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.q;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.async.PendingResult;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.core.media.viewer.transition.EmptyThumbnailSource;
import com.cyvevo.ondjoss.core.media.viewer.transition.MediaEditListener;
import com.cyvevo.ondjoss.core.media.viewer.transition.ThumbnailLoader;
import com.cyvevo.ondjoss.data.db.model.ChatMessage;
import com.cyvevo.ondjoss.permissions.PermissionHelper;
import com.cyvevo.ondjoss.ui.media.viewer.MediaViewer;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

import java.util.List;

public class ChatFilesActivity
        extends BaseActivity
        implements ChatFilesView,
        MediaListFragment.FilesCallback,
        EventBus.EventListener {
    /**
     * Created in onCreate before setupViews; the view and callback methods here delegate to it, so
     * it must exist before start is called.
     */
    private ChatFilesPresenter<ChatFilesView> presenter;

    private Toolbar toolbar;
    private AppBarLayout appBar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Finds the visible tab's fragment: first the one tracked by FilesPagerAdapter, then, if that
     * is still null, by fragment tag. Returns null when the pager has no adapter or neither lookup
     * finds one.
     */
    private MediaListFragment getCurrentFragment() {
        FilesPagerAdapter adapter = (FilesPagerAdapter) viewPager.getAdapter();
        if (adapter == null) {
            return null;
        }

        MediaListFragment fragment = (MediaListFragment) adapter.getPrimaryFragment();
        if (fragment == null) {
            // The tag joins the pager's view id and the current item; for the third tab it ends in
            // ":2".
            Fragment mediaFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
            if (mediaFragment != null) {
                fragment = (MediaListFragment) mediaFragment;
            }
        }

        return fragment;
    }

    /**
     * From API 21 the status bar takes the theme color and the navigation bar is black; from API
     * 23 the bar icon style follows the presenter's theme. Only the dark-theme branch of
     * setupViews calls it.
     */
    private void applyWindowTheme() {
        int c = ThemeColors.getColor(ThemeColors.statusBar);
        int c1 = 0xff000000;

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(c);
            getWindow().setNavigationBarColor(c1);
            if (Build.VERSION.SDK_INT >= 23) {
                if (presenter.isLightTheme()) {
                    WindowUtils.setLightSystemBars(this);
                } else {
                    WindowUtils.setDarkSystemBars(this);
                }
            }
        }
    }

    @Override
    public PendingResult<List<ChatMessage>> loadMediaPage(int type) {
        return presenter.loadMedia(type);
    }

    @Override
    public void onThumbnailLoaded(ImageView imageView, ChatMessage message, boolean isVideo, int type) {
        presenter.onThumbnailLoaded(imageView, message, isVideo, type);
    }

    @Override
    public List<ChatMessage> getSelectedItems() {
        MediaListFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return null;
        }

        return fragment.getItems();
    }

    @Override
    public void scrollToItem(int position) {
        MediaListFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }

        fragment.scrollToPosition(position);
    }

    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().A(title);
    }

    @Override
    public void openMediaViewer(ImageView view, ChatMessage message, int type, List<ChatMessage> selectedItems) {
        MediaListFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) fragment.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        final ThumbnailLoader thumbnailLoader = new ThumbnailLoader(view, message.getMediaKey());
        new MediaViewer(this, selectedItems, type, new MediaViewer.MediaViewerListener() {
            @Override
            public void onPageChanged(MediaViewer viewer, int page, List<ChatMessage> items) {
                // Inside the callback, message is the viewer's newly shown item, taken from
                // selectedItems by page. Its position in the visible tab's list can differ, and a
                // message missing from that list stops the update.
                ChatMessage message = selectedItems.get(page);
                int position = getSelectedItems().indexOf(message);
                if (position < 0) {
                    return;
                }

                layoutManager.y1(position);
                // The loader hand-off runs through DimenUtils.runOnUiThread with 100 as its second
                // argument. When page equals type, the loader built for the originally tapped view
                // is reused; otherwise one is chosen by the view holder at position.
                DimenUtils.runOnUiThread(() -> {
                    if (page == type) {
                        viewer.updateItem(thumbnailLoader, message);
                    } else {
                        RecyclerView.ViewHolder holder = fragment.findViewHolder(position);
                        MediaEditListener listener;
                        // No holder at that position gives an EmptyThumbnailSource. Image and
                        // video holders each supply their own thumbnail view. Any other holder
                        // type leaves the viewer item unchanged.
                        if (holder == null) {
                            listener = new EmptyThumbnailSource();
                        } else if (holder instanceof MediaListFragment.MediaViewHolders.ImageViewHolder) {
                            MediaListFragment.MediaViewHolders.ImageViewHolder imageViewHolder = (MediaListFragment.MediaViewHolders.ImageViewHolder) holder;
                            listener = new ThumbnailLoader(imageViewHolder.cell.getThumbnailIv(), message.getMediaKey());
                        } else if (holder instanceof MediaListFragment.MediaViewHolders.VideoViewHolder) {
                            MediaListFragment.MediaViewHolders.VideoViewHolder videoViewHolder = (MediaListFragment.MediaViewHolders.VideoViewHolder) holder;
                            listener = new ThumbnailLoader(videoViewHolder.cell.getIv(), message.getMediaKey());
                        } else {
                            return;
                        }

                        viewer.updateItem(listener, message);
                    }
                }, 100);
            }

            @Override
            public void postRunnable(Runnable runnable) {
                withStoragePermission(runnable);
            }
        }, thumbnailLoader, false).show();
    }

    @Override
    public void bindThumbnail(ImageView imageView, ChatMessage message, boolean isVideo, int type) {
        presenter.bindThumbnail(imageView, message, isVideo, type);
    }

    @Override
    public void withStorageRationale(Runnable runnable) {
        PermissionHelper.PermissionRequest request = PermissionHelper.with(this);
        request.setPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.setRationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        request.setGrantedAction(runnable);
        request.request();
    }

    @Override
    public void withStoragePermission(Runnable runnable) {
        PermissionHelper.PermissionRequest request = PermissionHelper.with(this);
        request.setPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.setResultAction(runnable);
        request.request();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_files);

        appBar = findViewById(R.id.app_bar);
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        // Both ids default to 0 when their extra is missing.
        long chatId = getIntent().getLongExtra("chat_id", 0);
        long senderId = getIntent().getLongExtra("recipient_id", 0);
        presenter = new ChatFilesPresenter<>(this, chatId, senderId);
        // setupViews needs the presenter and the four views found above, so it runs last.
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed here when finishing, otherwise in onDestroy, matching the single
        // registration in setupViews.
        if (isFinishing()) {
            EventBus.getInstance().removeListener(this, EventBus.MEDIA_LIST_UPDATED);
            EventBus.getInstance().removeListener(this, EventBus.MEDIA_ITEM_UPDATED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the system destroys the activity without it finishing, as on a
        // configuration change; onPause left the listeners in place then, so they are removed
        // here.
        if (!isFinishing()) {
            EventBus.getInstance().removeListener(this, EventBus.MEDIA_LIST_UPDATED);
            EventBus.getInstance().removeListener(this, EventBus.MEDIA_ITEM_UPDATED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionHelper receives the results of the requests made above.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onMediaSelected(ChatMessage message, boolean isVideo, int type) {
        presenter.onMediaSelected(message, isVideo, type);
    }

    protected void setupViews() {
        // Must come first: getSupportActionBar returns the toolbar-backed bar only after this
        // call.
        setSupportActionBar(toolbar);
        viewPager.setAdapter(new FilesPagerAdapter(getSupportFragmentManager()));
        // With five tabs, a limit of 4 on each side covers every page from any position, so all
        // five fragments are kept alive and the tag lookup in getCurrentFragment can find any of
        // them.
        viewPager.setOffscreenPageLimit(4);
        // Tabs take their labels from the adapter's getPageTitle, which is why the adapter is set
        // first.
        tabLayout.setupWithViewPager(viewPager);
        getSupportActionBar().v(true);

        // Both events reach onEvent, which hands them to the presenter.
        EventBus.getInstance().addListener(this, EventBus.MEDIA_LIST_UPDATED);
        EventBus.getInstance().addListener(this, EventBus.MEDIA_ITEM_UPDATED);
        // The light theme keeps the layout's colors; only the dark theme recolors the window, app
        // bar, tabs, title and navigation icon.
        if (!presenter.isLightTheme()) {
            int defColor = ThemeColors.getColor(ThemeColors.windowBackground);
            getWindow().getDecorView().setBackgroundColor(defColor);
            appBar.setBackgroundColor(ThemeColors.getColor(ThemeColors.actionBarBackground));
            tabLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.actionBarBackground));

            int titleColor = ThemeColors.getColor(ThemeColors.actionBarTitle);
            toolbar.setTitleTextColor(titleColor);
            // Unselected tab labels are semi-transparent white; the selected one uses the theme
            // color.
            tabLayout.setTabTextColors(0x50ffffff, ThemeColors.getColor(ThemeColors.tabSelectedText));

            int defColorDark = ThemeColors.getColor(ThemeColors.windowBackground);
            getWindow().getDecorView().setBackgroundColor(defColorDark);
            if (toolbar.getNavigationIcon() != null) {
                toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN));
            }
            applyWindowTheme();
        }

        // Started last, once the listeners and views are in place.
        presenter.start();
    }

    @Override
    public void onEvent(int id, Object... args) {
        presenter.onEvent(id, args);
    }

    private class FilesPagerAdapter extends q {
        /**
         * Index order defines the tabs, from photos at 0 to voice notes at 4, and getItem passes
         * the same position to MediaListFragment.newInstance.
         */
        private int[] tabTitles = new int[]{R.string.photos, R.string.videos, R.string.audios, R.string.documents, R.string.voice_notes};
        /**
         * Last object the pager passed to the override below, reassigned only when it differs. It
         * is null until then, which is why getCurrentFragment falls back to the tag lookup.
         */
        private Fragment currentFragment;

        FilesPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(tabTitles[position]);
        }

        @Override
        public void o(ViewGroup container, int position, Object object) {
            super.o(container, position, object);
            if (getPrimaryFragment() != object) {
                currentFragment = (Fragment) object;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new MediaListFragment on each call, for the given tab position.
            return MediaListFragment.newInstance(position);
        }

        Fragment getPrimaryFragment() {
            return currentFragment;
        }
    }
}
