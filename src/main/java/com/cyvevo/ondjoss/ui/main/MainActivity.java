/*
 * Hosts the app's main screen as a thin view over MainPresenter. onCreate builds a MainLayout,
 * creates the presenter with any quick-action extra, and wires listeners in setupUi, which ends by
 * calling presenter.onViewReady. Input from the toolbar, bottom navigation, drawer, FAB and child
 * fragments goes to the presenter, which calls back through MainView methods to open activities,
 * show sheets and dialogs, set badges and switch pages. Event bus registration and the
 * install-state listener follow onResume and onPause, activity results reach an open media viewer
 * before the presenter, and ActionCallback runs the discuss-page selection mode.
 */
package com.cyvevo.ondjoss.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.base.views.dialogs.ConfirmationDialog;
import com.cyvevo.ondjoss.base.views.list.items.RowItem;
import com.cyvevo.ondjoss.components.AttachmentPickers;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.ErrorLogger;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.TypefaceSpan;
import com.cyvevo.ondjoss.components.VerifyDialog;
import com.cyvevo.ondjoss.data.db.entities.AppCall;
import com.cyvevo.ondjoss.data.db.entities.ChatMessage;
import com.cyvevo.ondjoss.data.db.entities.Story;
import com.cyvevo.ondjoss.data.db.views.ChatRecord;
import com.cyvevo.ondjoss.data.sync.models.Contact;
import com.cyvevo.ondjoss.permissions.PermissionHelper;
import com.cyvevo.ondjoss.ui.archive.ArchiveActivity;
import com.cyvevo.ondjoss.ui.chat.ChatActivity;
import com.cyvevo.ondjoss.ui.chat.draw.DrawActivity;
import com.cyvevo.ondjoss.ui.chat.gallery.GalleryPickerActivity;
import com.cyvevo.ondjoss.ui.favorite.FavoriteActivity;
import com.cyvevo.ondjoss.ui.group.create.GroupCreateActivity;
import com.cyvevo.ondjoss.ui.groups.GroupsActivity;
import com.cyvevo.ondjoss.ui.main.calls.add.CallAddActivity;
import com.cyvevo.ondjoss.ui.main.chatlist.ChatListView;
import com.cyvevo.ondjoss.ui.main.discuss.DiscussFragment;
import com.cyvevo.ondjoss.ui.main.discusses.add.DiscussAddActivity;
import com.cyvevo.ondjoss.ui.main.stories.add.PrivoLorActivity;
import com.cyvevo.ondjoss.ui.main.privolor.PrivoLorMenu;
import com.cyvevo.ondjoss.ui.main.tabs.TabsHost;
import com.cyvevo.ondjoss.ui.media.stories.MediaStoriesViewer;
import com.cyvevo.ondjoss.ui.settings.SettingsActivity;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FileUris;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.IntentUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.AvatarView;
import com.cyvevo.ondjoss.widget.FAB;
import com.cyvevo.ondjoss.widget.rows.ConversationRow;
import com.cyvevo.ondjoss.widget.rows.MediaItems;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Implements MainView for the presenter and the listener interfaces of the event bus, tab host,
 * chat list, story menu and discuss fragment; most listener methods only forward their arguments
 * to the presenter unchanged.
 */
public class MainActivity extends BaseActivity
        implements MainView, EventBus.EventListener, TabsHost.TabsListener,
        ChatListView.ChatListListener, PrivoLorMenu.PrivoLorListener, DiscussFragment.DiscussListener {

    /**
     * Icon per main pager position, indexed directly by setTabPosition, so it needs an entry for
     * every position the presenter can select; position 3, for example, reads the fourth entry.
     */
    private static int[] TAB_ICON_RES_IDS = {
            2131231206,
            2131231178,
            2131230889,
            2131230886
    };
    /**
     * Created in onCreate before setupUi runs; many methods here call it without a null check, so
     * view callbacks must not arrive before onCreate has finished.
     */
    private MainPresenter<MainView> presenter;
    /**
     * Non-null only while the sub-tab strip is attached: setupTabs returns early when it is set,
     * and hideTabs removes it and resets it to null so setupTabs can attach again later.
     */
    private TabLayout.d_2 tabChangeListener;
    /**
     * Root view, assigned inside the setContentView call in onCreate; its fields are read directly
     * by most view methods.
     */
    private MainLayout layout;
    /**
     * Adapter for the main pages; every method that reaches the discuss fragment checks it for
     * null before asking for the fragment.
     */
    private MainPagerAdapter pagerAdapter;
    /**
     * Selection mode returned by DiscussFragment.startSelection; onDestroyActionMode resets it to
     * null, which turns onSelectionChanged and finishActionMode into no-ops.
     */
    private ActionMode actionMode;
    /**
     * Replaced by a fresh instance each time startActionMode runs, so menu item references held by
     * an earlier mode are not reused.
     */
    private ActionCallback actionModeCallback = new ActionCallback();
    /**
     * Last verification dialog built; showVerifyDialog reads it to skip building a second dialog
     * while this one is still showing.
     */
    private VerifyDialog verifyDialog;
    /**
     * Open story/media viewer or null; the viewer's onDismiss clears it, and onActivityResult
     * offers results to it before the presenter.
     */
    private MediaStoriesViewer mediaViewer;
    /**
     * Badge text view placed in the second bottom-navigation item (child index 1) by setupUi.
     */
    private TextView discussBadge;
    /**
     * Badge text view placed in the third bottom-navigation item (child index 2) by setupUi.
     */
    private TextView chatBadge;
    /**
     * Assigned only in checkForUpdate; while it is null, onPause and onResume skip the install
     * listener calls.
     */
    private e.c.a.e.a.a.b appUpdateManager;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private InstallStateUpdatedListener installStateListener = state -> onInstallStateChanged(state);
    /**
     * Switch inside the nav_dark_mode item's action view, looked up at the end of setupUi; the
     * drawer handler and setDarkModeSwitch both check it for null.
     */
    private SwitchCompat darkModeSwitch;

    /**
     * Status 11 from m() is handled by calling appUpdateManager.a(), the same call completeUpdate
     * makes, and no new flow starts. Otherwise d() runs only when r() is 2 and n(0) holds. Its
     * request code 3 comes back through onActivityResult to the presenter. onError is not run when
     * d() returns normally; a SendIntentException is logged and onError is run.
     */
    private void startUpdateFlow(Runnable onError, e.c.a.e.a.a.a appUpdateInfo) {
        if (appUpdateInfo.m() == 11) {
            appUpdateManager.a();
            return;
        }
        if (appUpdateInfo.r() == 2) {
            if (appUpdateInfo.n(0)) {
                try {
                    appUpdateManager.d(appUpdateInfo, 0, this, 3);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    FastLog.d(e);
                    onError.run();
                }
            }
        }
    }

    /**
     * Called from onCreate with the launch intent and from onNewIntent, so a data Uri is handled
     * both on creation and on re-delivery; intents without data are ignored.
     */
    private void handleIntentData(Intent intent) {
        Uri data = intent.getData();
        if (data != null)
            IntentUtils.handleUri(this, data);
    }

    /**
     * Only state 11 is acted on, the same status value startUpdateFlow checks with m(); any other
     * state is ignored. The snackbar is built with LENGTH_INDEFINITE, and completeUpdate is
     * attached under the update_ps label.
     */
    private void onInstallStateChanged(InstallState state) {
        if (state.d() == 11) {
            Snackbar snackbar = Snackbar.w(findViewById(android.R.id.content),
                    getString(R.string.an_update_has_just_been_downloaded), Snackbar.LENGTH_INDEFINITE);
            snackbar.x(getString(R.string.update_ps), this::completeUpdate);
            snackbar.y(getResources().getColor(R.color.green_500));
            snackbar.s();
        }
    }

    /**
     * The View parameter lets it be passed as a click method reference; it makes the same manager
     * call as the status-11 branch of startUpdateFlow.
     */
    private void completeUpdate(View view) {
        appUpdateManager.a();
    }

    /**
     * Used as the camera-permission grant callback in openPrivoLor, where the screen starts
     * without a request code, unlike the non-camera branch that uses 4.
     */
    private void launchIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * Runs 500 ms after postDelayedEvent; the isClosing check drops the event if the activity
     * started closing during that delay.
     */
    private void sendPendingEvent() {
        if (isClosing())
            return;
        EventBus.getInstance().post(EventBus.PENDING_EVENT, 0);
    }

    /**
     * Returns false and skips the presenter when the tapped item is already the selected one, so
     * reselecting the current tab does nothing; otherwise the item id goes to the presenter.
     */
    private boolean onBottomNavItemSelected(MenuItem item) {
        if (layout.bottomNav.getSelectedItemId() != item.getItemId()) {
            presenter.onBottomNavSelected(item.getItemId());
            return true;
        }
        return false;
    }

    private void onHeaderPhotoClicked(View view) {
        presenter.onHeaderPhotoClicked();
    }

    private void onHeaderNameClicked(View view) {
        presenter.onHeaderNameClicked();
    }

    private void onFabClicked(View view) {
        // Passes the pager's current page index so the presenter can pick the FAB action for that
        // page.
        presenter.onFabClicked(layout.viewPager.getCurrentItem());
    }

    private void onNavigationClicked(View view) {
        presenter.onNavigationClicked();
    }

    /**
     * The dark-mode item only toggles its switch, and the checked-change listener set by
     * setDarkModeSwitch reacts to that; the presenter never receives this id. Every branch returns
     * true.
     */
    private boolean onDrawerItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_dark_mode) {
            if (darkModeSwitch != null)
                darkModeSwitch.toggle();
            return true;
        }
        presenter.onDrawerItemSelected(item.getItemId());
        return true;
    }

    /**
     * Dismisses before running the callback, so the callback can open another verify dialog
     * without showVerifyDialog skipping it as still showing.
     */
    private void dismissAndRun(Runnable callback, View view) {
        verifyDialog.dismiss();
        callback.run();
    }

    @Override
    public void onMessageSelected(Story message) {
        DiscussFragment discussFragment = pagerAdapter == null ? null : pagerAdapter.getDiscussFragment();
        if (discussFragment == null) return;
        discussFragment.toggleSelection(message);
    }

    /**
     * Bar colors need API 21 and light status-bar icons need API 23, while the badge tint runs on
     * every version. It dereferences both badges, so it must not run before setupUi has created
     * them.
     */
    private void applySystemBarColors() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeColors.get(ThemeColors.statusBar));
            getWindow().setNavigationBarColor(ThemeColors.get(ThemeColors.navigationBar));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (presenter.isLightTheme())
                    WindowUtils.setLightStatusBar(this);
                else
                    WindowUtils.clearLightStatusBar(this);
            }

        }
        tintGradientDrawable(chatBadge.getBackground());
        tintGradientDrawable(discussBadge.getBackground());
    }

    /**
     * Expects the custom view from layout_sub_tab that setupTabs installs, holding a tv text view
     * and an img image view; SRC_IN replaces the icon's own colors with the given one.
     */
    private void tintTabView(TabLayout.Tab tab, int color) {
        TextView tv = tab.c().findViewById(R.id.tv);
        ImageView img = tab.c().findViewById(R.id.img);
        tv.setTextColor(color);
        img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Only GradientDrawable backgrounds are tinted; any other drawable type is left unchanged.
     * Light theme gives a white 1.5dp stroke and a fixed ARGB fill, dark theme takes both colors
     * from ThemeColors.
     */
    private void tintGradientDrawable(Drawable drawable) {
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setStroke(DimenUtils.dp(1.5f), presenter.isLightTheme() ? Color.WHITE : ThemeColors.get(ThemeColors.navigationBackground));
            gradientDrawable.setColor(presenter.isLightTheme() ? 0xffffB300 : ThemeColors.get(ThemeColors.accent));
            gradientDrawable.invalidateSelf();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing settings instance in the task instead of
     * stacking a second one; the other open methods use the same flag pair.
     */
    @Override
    public void openSettings() {
        Intent intent = createIntent(SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onChatOpened(ChatRecord chatRecord) {
        presenter.onChatOpened(chatRecord);
    }

    @Override
    public void clearSearch() {
        presenter.clearSearch();
    }

    @Override
    public boolean isLoading() {
        return presenter.isLoading();
    }

    @Override
    public void openFavorites() {
        Intent intent = createIntent(FavoriteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void openDrawer() {
        // START matches the gravity given to the drawer view's layout params in MainLayout.
        layout.J(GravityCompat.START);
    }

    @Override
    public void editContact(Uri lookupUri) {
        // Opens the contact editor for the lookup Uri; the finishActivityOnSaveCompleted extra
        // asks the contacts app to return here once saving completes.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
    }

    @Override
    public void onDiscussionsHidden() {
        hideTabs();
    }

    @Override
    public void showFabAboveNav() {
        // Sets the pager's bottom margin back to the navigation bar height so content is not
        // covered by the bottom navigation made visible below; hideFab undoes each of these steps.
        CoordinatorLayout.LayoutParams vpLayoutParams = (CoordinatorLayout.LayoutParams) layout.viewPager.getLayoutParams();
        vpLayoutParams.c_3 = Gravity.TOP;
        vpLayoutParams.bottomMargin = WindowUtils.bottomNavHeight(this);
        layout.bottomNav.setVisibility(View.VISIBLE);
        layout.fab.show(false);
    }

    @Override
    public void openGroupCreate() {
        Intent intent = createIntent(GroupCreateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Needs layout and presenter already built; it ends with presenter.onViewReady, so the
     * presenter starts driving the view only after listeners, badges and the dark-mode switch
     * exist.
     */
    protected void setupUi() {
        getWindow().getDecorView().setBackgroundColor(ThemeColors.get(ThemeColors.windowBackground));
        setSupportActionBar(layout.toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.x(false);
        layout.titleView.setText(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // applySystemBarColors overwrites this navigation bar color with the theme color
            // whenever it runs.
            getWindow().setNavigationBarColor(ResourceUtils.getColor(R.color.colorAccentDark));
        }
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        layout.viewPager.setAdapter(pagerAdapter);
        layout.bottomNav.d(R.menu.navigation);
        // Reselection of the current item is filtered out inside onBottomNavItemSelected.
        layout.bottomNav.setOnNavigationItemSelectedListener(this::onBottomNavItemSelected);
        layout.drawerView.avatarView.setOnClickListener(this::onHeaderPhotoClicked);
        layout.drawerView.nameView.setOnClickListener(this::onHeaderNameClicked);
        layout.fab.setOnClickListener(this::onFabClicked);
        // FAB starts hidden; showFabAboveNav shows it and hideFab hides it again.
        layout.fab.hide(false);
        layout.toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        layout.drawerView.setNavigationItemSelectedListener(this::onDrawerItemSelected);
        layout.viewPager.setOffscreenPageLimit(pagerAdapter.d() - 1);
        layout.drawerView.e(R.menu.main_drawer);
        // Only items present in getMenu() at this moment get the menu font, so the menu must be
        // filled by the call just above first.
        layout.drawerView.applyTitleFonts();
        // hide the donate entry after a fixed date
        if (System.currentTimeMillis() > 1616367599447l)
            layout.drawerView.getMenu().findItem(R.id.nav_donate).setVisible(false);
        // initialize discusses badge
        ViewGroup menuView = (e.c.a.d.m.c) layout.bottomNav.getChildAt(0);
        // Index 1 and 2 pick the second and third children of the bottom navigation's first child;
        // the casts throw ClassCastException if those children are of other types.
        FrameLayout discussItem = (e.c.a.d.m.a) menuView.getChildAt(1);
        // Inflated with menuView as parent only for its layout params (attachToRoot false), then
        // added to the navigation item itself.
        View badge = LayoutInflater.from(this).inflate(R.layout.main_discuss_badge, menuView, false);
        discussItem.addView(badge);
        discussBadge = badge.findViewById(R.id.badge_tv);

        // initialize chats badge
        FrameLayout chatsItem = (e.c.a.d.m.a) menuView.getChildAt(2);
        // Uses the same badge layout as the discuss badge, so both share the tint in
        // applySystemBarColors and the hide-at-zero logic of the set badge methods.
        View chatsBadge = LayoutInflater.from(this).inflate(R.layout.main_discuss_badge, menuView, false);
        chatsItem.addView(chatsBadge);
        chatBadge = chatsBadge.findViewById(R.id.badge_tv);

        // The nav_new_ixleza item must have an action view with count_number. It is shown with
        // the fixed "soon" text instead of a count.
        View actionLayout = layout.drawerView.getMenu().findItem(R.id.nav_new_ixleza).getActionView();
        ((TextView) actionLayout.findViewById(R.id.count_number)).setText(R.string.soon);
        actionLayout.setVisibility(View.VISIBLE);
        // Needs the nav_dark_mode item to have an action view holding theme_swich; its listener is
        // attached later by setDarkModeSwitch.
        darkModeSwitch = (SwitchCompat) layout.drawerView.getMenu().findItem(R.id.nav_dark_mode).getActionView().findViewById(R.id.theme_swich);

        presenter.onViewReady();
    }

    @Override
    public void requestContactsWrite(Runnable onSuccess) {
        // Asks for read and write contacts together with only a denial message and no rationale;
        // onSuccess runs only once both are granted.
        PermissionHelper.PermissionRequest permissionRequest = PermissionHelper.with(this);
        permissionRequest.deniedMessage(getString(R.string.contact_permanent_refuse_desc));
        permissionRequest.permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        permissionRequest.onGranted(onSuccess);
        permissionRequest.request();
    }

    @Override
    public void requestContactsPermission(Runnable onSuccess) {
        // Same two contacts permissions as requestContactsWrite, but this request also carries a
        // rationale text and icon before request() is called.
        PermissionHelper.PermissionRequest permissionRequest = PermissionHelper.with(this);
        permissionRequest.permissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        permissionRequest.onGranted(onSuccess);
        permissionRequest.rationale(getString(R.string.permission_contact_sync_desc), 2131230940);
        permissionRequest.deniedMessage(getString(R.string.contact_permanent_refuse_desc));
        permissionRequest.request();
    }

    @Override
    public void onThemeChanged() {
        getWindow().getDecorView().setBackgroundColor(ThemeColors.get(ThemeColors.windowBackground));
        applySystemBarColors();
        layout.refreshTheme();
        invalidateOptionsMenu();
    }

    @Override
    public void hideTabs() {
        if (layout != null && tabChangeListener != null) {
            layout.tabLayout.setVisibility(View.GONE);
            if (tabChangeListener != null) {
                layout.tabLayout.A(tabChangeListener);
                tabChangeListener = null;
            }
            layout.tabLayout.setupWithViewPager(null);
        }
    }

    @Override
    public void requestStoragePermission(Runnable onSuccess) {
        PermissionHelper.PermissionRequest permissionRequest = PermissionHelper.with(this);
        permissionRequest.permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionRequest.deniedMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        permissionRequest.onGranted(onSuccess);
        permissionRequest.request();
    }

    @Override
    public void onDiscussActionSelected(RowItem.Info agent, Contact contact, int selectedId) {
        presenter.onDiscussActionSelected(agent, contact, selectedId);
    }

    @Override
    public void onStoryAction(Contact contact, int actionId) {
        presenter.onStoryAction(contact, actionId);
    }

    @Override
    public void onMessageAction(AppCall message, int actionId) {
        presenter.onMessageAction(message, actionId);
    }

    @Override
    public void onMediaClicked(MediaItems.MediaItem clickedMedia, List<MediaItems.MediaItem> medias) {
        presenter.onMediaClicked(clickedMedia, medias);
    }

    @Override
    public void openDiscussAdd() {
        Intent intent = createIntent(DiscussAddActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 1);
    }

    @Override
    public void closeDrawer() {
        layout.d(GravityCompat.START);
    }

    @Override
    public void setHeader(String name, String photoThumb, String photoFull) {
        layout.drawerView.avatarView.setPlaceholder(name, ThemeColors.primaryColor);
        layout.drawerView.nameView.setText(name);
        layout.drawerView.subtitleView.setText(photoThumb);
        if (photoFull == null) {
            layout.drawerView.avatarView.setImage(null, null);
        } else {
            RequestBuilder<Bitmap> glide = Glide.w(this).e();
            glide.Q0(photoFull);
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) glide.j(com.bumptech.glide.load.p.j_2.a_4))
                    .d()).l()).G0(new com.bumptech.glide.q.l.c<Bitmap>(layout.drawerView.headerPadding, layout.drawerView.headerPadding) {
                @Override
                public void b(Bitmap bitmap, com.bumptech.glide.q.m.d_2<? super Bitmap> transition) {
                    RoundedBitmapDrawable avatar = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    avatar.e(true);
                    layout.drawerView.avatarView.setImage(avatar, photoFull);
                }

                @Override
                public void k(Drawable drawable) {

                }
            });
        }
    }

    @Override
    public void onDiscussRemoved(AppCall appCall, int agentId) {
        presenter.onDiscussRemoved(appCall, agentId);
    }

    @Override
    public void setChatBadge(Integer totalUnread) {
        chatBadge.setVisibility(totalUnread <= 0 ? View.GONE : View.VISIBLE);
        if (chatBadge.getVisibility() == View.GONE) return;
        chatBadge.setText(String.valueOf(totalUnread));
    }

    @Override
    public void showDiscussSheet(ChatRecord chatRecord, e.a.a.e.b<MenuItem> callback) {
        MenuBottomSheet menu = new MenuBottomSheet(this, R.menu.main_discuss_sheet_menu);
        menu.setHeader(chatRecord.name);
        if (chatRecord.pinned)
            menu.getMenu().findItem(R.id.action_pin_conversation).setVisible(false);
        else
            menu.getMenu().findItem(R.id.action_unpin_conversation).setVisible(false);
        if (chatRecord.archived)
            menu.getMenu().findItem(R.id.action_archive_conversation).setVisible(false);
        else
            menu.getMenu().findItem(R.id.action_unarchive_conversation).setVisible(false);
        if (chatRecord.muted)
            menu.getMenu().findItem(R.id.action_mute_notifications).setVisible(false);
        else
            menu.getMenu().findItem(R.id.action_unmute_notifications).setVisible(false);
        if (!chatRecord.isGroup())
            menu.getMenu().findItem(R.id.action_delete_and_leave_group).setVisible(false);
        else
            menu.getMenu().findItem(R.id.action_delete).setVisible(false);
        menu.setIconsVisible(true);
        menu.setOnItemSelectedListener(callback);
        menu.show();
    }

    @Override
    public void showChatDialog(RowItem.Info info, String title, String message) {
        new ConfirmationDialog(this, title, message, this::requestStoragePermission, new RowItem(info)).open();
    }

    @Override
    public void onChatMuteChanged(ChatRecord chatRecord) {
        presenter.onChatMuteChanged(chatRecord);
    }

    @Override
    public void openArchive() {
        Intent intent = createIntent(ArchiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void showContactSheet(String name, boolean block, boolean canEdit, e.a.a.e.b<MenuItem> callback) {
        MenuBottomSheet menu = new MenuBottomSheet(this, R.menu.main_contact_sheet_menu);
        menu.setHeader(name);
        if (block) {
            menu.getMenu().findItem(R.id.action_block).setVisible(false);
            menu.getMenu().findItem(R.id.action_edit).setVisible(false);
        } else {
            menu.getMenu().findItem(R.id.action_block).setVisible(true);
            menu.getMenu().findItem(R.id.action_delete).setVisible(false);
            menu.getMenu().findItem(R.id.action_edit).setVisible(canEdit);
        }
        menu.setOnItemSelectedListener(callback);
        menu.show();
    }

    @Override
    public void setDiscussBadge(Integer totalUnread) {
        discussBadge.setVisibility(totalUnread <= 0 ? View.GONE : View.VISIBLE);
        if (discussBadge.getVisibility() == View.GONE) return;
        discussBadge.setText(String.valueOf(totalUnread));
    }

    @Override
    public void onSelectionChanged(Set<Story> selection) {
        if (actionMode == null) return;
        actionMode.setTitle(String.valueOf(selection.size()));
        actionModeCallback.updateMenuVisibility(selection);
    }

    @Override
    public void setUnreadCount(int id, int unread) {
        if (layout == null || layout.drawerView == null)
            return;
        View v = layout.drawerView.getMenu().findItem(id).getActionView();
        ((TextView) v.findViewById(R.id.count_number)).setText(unread > 99 ? "99+" : String.valueOf(unread));
        v.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void clearDiscussSelection() {
        DiscussFragment fragment = pagerAdapter == null ? null : pagerAdapter.getDiscussFragment();
        if (fragment == null) return;
        fragment.clearSelection();
    }

    @Override
    public void onConversationForward(RowItem.Info info, AppCall message, int selectedCount) {
        presenter.onConversationForward(info, message, selectedCount);
    }

    @Override
    public void startActionMode(MediaItems.MediaItem clickedItem) {
        DiscussFragment fragment = pagerAdapter == null ? null : pagerAdapter.getDiscussFragment();
        if (fragment == null)
            return;
        actionModeCallback = new ActionCallback();
        actionMode = fragment.startSelection(clickedItem, actionModeCallback);
    }

    @Override
    public void onCallsHidden() {
        hideTabs();
    }

    @Override
    public void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    public void onMessageLongPress(AppCall message, int itemId) {
        presenter.onMessageLongPress(message, itemId);
    }

    @Override
    public void restartSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    public void showDiscussTab() {
        // Selects the navigation_discusses item after the pager call with index 1; onBackPressed
        // treats page 1 as the page from which back leaves the activity.
        layout.viewPager.Q(1, false);
        layout.bottomNav.setSelectedItemId(R.id.navigation_discusses);
    }

    @Override
    public void onMediaViewed(MediaItems.MediaItem clickedMedia, boolean playing, List<MediaItems.MediaItem> medias) {
        presenter.onMediaViewed(clickedMedia, playing, medias);
    }

    @Override
    public void postDelayedEvent() {
        DimenUtils.postDelayed(() -> sendPendingEvent(), 500L);
    }

    @Override
    public void showVerifyDialog(int title, int message, boolean showResend, Runnable onSmsVerify) {
        Dialog dialog = verifyDialog;
        if (dialog != null && dialog.isShowing())
            return;
        verifyDialog = new VerifyDialog(this, false);
        verifyDialog.setIconVisibility(View.VISIBLE);
        verifyDialog.setTitle(title);
        if (showResend)
            verifyDialog.setIcon(2131231085);
        verifyDialog.setMessage(message);
        verifyDialog.getActionButton().setText(R.string.verify_my_number);
        verifyDialog.getActionButton().setOnClickListener(view -> dismissAndRun(onSmsVerify, view));
        // Any Throwable from show is logged by ErrorLogger instead of reaching the caller.
        try {
            verifyDialog.show();
        } catch (Throwable ise) {
            ErrorLogger.log(ise);
        }
    }

    @Override
    public void dispatchAction(int action, Object... params) {
        presenter.dispatchAction(action, params);
    }

    @Override
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.putExtra("com.android.browser.application_id", this.getPackageName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("URLSpan", "Activity was not found for intent, " + intent.toString());
        }
    }

    @Override
    public void onDiscussLabel(RowItem.Info info, ConversationRow.RowAction action) {
        presenter.onDiscussLabel(info, action);
    }

    @Override
    public void hideFab() {
        CoordinatorLayout.LayoutParams vpLayoutParams = (CoordinatorLayout.LayoutParams) layout.viewPager.getLayoutParams();
        vpLayoutParams.c_3 = Gravity.TOP;
        vpLayoutParams.bottomMargin = 0;
        layout.bottomNav.setVisibility(View.GONE);
        layout.fab.hide(false);
    }

    @Override
    public void onMediaAction(Contact contact, int actionId) {
        presenter.onMediaAction(contact, actionId);
    }

    @Override
    public void checkForUpdate(Runnable onError) {

        // Creates instance of the manager.
        appUpdateManager = e.c.a.e.a.a.c.a(this);

        appUpdateManager.b().b(appUpdateInfo -> startUpdateFlow(onError, appUpdateInfo));
    }

    @Override
    public void setDarkModeSwitch(boolean isDark, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (darkModeSwitch == null)
            return;
        darkModeSwitch.setChecked(!isDark);
        darkModeSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        applySystemBarColors();
    }

    @Override
    public void onStoriesHidden() {
        hideTabs();
    }

    @Override
    public void openCallAdd() {
        Intent callAdd = createIntent(CallAddActivity.class);
        callAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(callAdd, 2);
    }

    @Override
    public void setTabPosition(int position) {
        layout.viewPager.Q(position, false);
        layout.appBar.setExpanded(true);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) layout.toolbar.getLayoutParams();
        params.d(position != 3 ? 16 : 21);
        layout.toolbar.setLayoutParams(params);
        // At translation 0 the icon change is animated by WindowUtils; otherwise the icon is set
        // directly and the FAB slides back to 0 over 200 ms.
        if (layout.fab.getTranslationY() == 0)
            WindowUtils.animateFabIcon(layout.fab, position, TAB_ICON_RES_IDS);
        else {
            layout.fab.setIcon(ContextCompat.f(this, TAB_ICON_RES_IDS[position]), false);
            layout.fab.animate().translationY(0).setDuration(200).start();
        }
    }

    @Override
    public synchronized void setupTabs(ViewPager viewPager) {
        if (tabChangeListener != null)
            return;
        if (viewPager == null)
            return;

        TabsHost.TabsAdapter pagerAdapter = (TabsHost.TabsAdapter) viewPager.getAdapter();

        if (pagerAdapter == null)
            return;

        layout.tabLayout.setVisibility(View.VISIBLE);
        layout.tabLayout.setupWithViewPager(viewPager);
        // The listener is stored in the same expression, so hideTabs can later remove exactly this
        // instance.
        layout.tabLayout.b(tabChangeListener = new TabLayout.d_2() {
            @Override
            public void a(TabLayout.Tab tab) {

            }

            @Override
            public void b(TabLayout.Tab tab) {
                // A tab reported through b is tinted with the accent color.
                tintTabView(tab, ThemeColors.get(ThemeColors.accent));
            }

            @Override
            public void c(TabLayout.Tab tab) {
                // A tab reported through c gets grey_700 in light theme and the navigationItem
                // color otherwise.
                tintTabView(tab, presenter.isLightTheme() ? ResourceUtils.getColor(R.color.grey_700) : ThemeColors.get(ThemeColors.navigationItem));
            }
        });
        // Each tab's view is replaced with a layout_sub_tab view using the adapter's title and
        // icon for that index, and the whole view forwards clicks to tab.i(); a null tab is
        // skipped and its inflated view discarded.
        for (int i = 0; i < pagerAdapter.d(); i++) {
            TabLayout.Tab tab = layout.tabLayout.v(i);
            LinearLayout customTabView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_sub_tab, null, false);
            TextView tv = customTabView.findViewById(R.id.tv);
            tv.setTypeface(FontUtils.regular());
            ImageView img = customTabView.findViewById(R.id.img);
            if (tab != null) {
                tv.setText(pagerAdapter.x(i));
                img.setImageResource(pagerAdapter.getPageIcon(i));
                tab.l(customTabView);
                customTabView.setOnClickListener(view -> tab.i());
                // Only the tab selected at setup time is tinted here; the others keep the layout's
                // default color until the listener recolors them.
                if (i == layout.tabLayout.getSelectedTabPosition())
                    tintTabView(tab, ThemeColors.get(ThemeColors.accent));
            }
        }
    }

    @Override
    public void showBlockDialog(String name, Runnable onConfirm) {
        AlertDialog.Builder builder = DialogBuilder.create(this);
        builder.B(getString(R.string.block__question, name));
        builder.q(R.string.block_explain);
        builder.t(R.string.cancel, null);
        builder.v(R.string.block, (di, i) -> {
            onConfirm.run();
        });
        builder.D();
    }

    @Override
    public void onChatAction(ChatRecord chatRecord) {
        presenter.onChatAction(chatRecord);
    }

    /**
     * Builds the whole screen in code: a CoordinatorLayout root holding the app bar (toolbar and a
     * hidden tab strip), the view pager, bottom navigation and FAB, plus DrawerView added as a
     * second child with START gravity. Every field is final, set only in the constructor, and read
     * directly by the activity.
     */
    private static class MainLayout extends d.j.a.a {

        private final TextView titleView;
        private final e.c.a.d.m.e_2 bottomNav;
        private final AppBarLayout appBar;
        private final Toolbar toolbar;
        private final ViewPager viewPager;
        private final FAB fab;
        private final TabLayout tabLayout;
        private final DrawerView drawerView;

        public MainLayout(Context context) {
            super(context);
            setId(R.id.main_ui);
            // This and the other views below return false from hasOverlappingRendering, which lets
            // the framework apply alpha without an offscreen buffer.
            ViewGroup root = new CoordinatorLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // -1 and -2 in the layout params of this constructor are MATCH_PARENT and
            // WRAP_CONTENT.
            addView(root, new d.j.a.a.e_2(-1, -1));
            drawerView = new DrawerView(context);
            drawerView.setId(R.id.main_drawer);
            d.j.a.a.e_2 drawerLp = new d.j.a.a.e_2(-2, -1);
            drawerLp.a_4 = GravityCompat.START;
            addView(drawerView, drawerLp);
            appBar = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            CoordinatorLayout.LayoutParams appBarLayoutParams = new CoordinatorLayout.LayoutParams(-1, -2);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // canDrag returns false, so dragging on the app bar itself cannot collapse or expand
            // it.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            appBarLayoutParams.setBehavior(behavior);
            root.addView(appBar, appBarLayoutParams);
            toolbar = new Toolbar(new d.a.n.d_2(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(2131231191);
            titleView = new TextView(context);

            // setTextAppearance(int) exists only from API 23; older versions use the overload that
            // takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                titleView.setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            else
                titleView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);

            ActionBar.LayoutParams tvlayoutParams = new Toolbar.LayoutParams(-2, -2);
            titleView.setTypeface(FontUtils.toolbarTitle());
            tvlayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            toolbar.addView(titleView, tvlayoutParams);
            AppBarLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams(-1, WindowUtils.actionBarHeight(context));
            // The value passed to d here is replaced by 16 or 21 in setTabPosition whenever the
            // page changes.
            layoutParams.d(5);
            appBar.addView(toolbar, layoutParams);
            tabLayout = new TabLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            tabLayout.setSelectedTabIndicatorColor(ThemeColors.primaryColor);
            // Hidden until setupTabs attaches a pager; hideTabs hides it again.
            tabLayout.setVisibility(View.GONE);
            AppBarLayout.LayoutParams tabParams = new AppBarLayout.LayoutParams(-1, -2);
            tabParams.d(16);
            appBar.addView(tabLayout, tabParams);
            // Both touch handlers return false, so the pager never swipes; pages change only
            // through the calls made in showDiscussTab and setTabPosition.
            viewPager = new ViewPager(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    return false;
                }

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    return false;
                }
            };
            viewPager.setId(R.id.view_pager);
            CoordinatorLayout.LayoutParams vpLayoutParams = new CoordinatorLayout.LayoutParams(-1, -1);
            vpLayoutParams.c_3 = Gravity.TOP;
            // The margin reserves the navigation bar height; showFabAboveNav and hideFab later
            // switch it between that height and 0. ScrollingViewBehavior places the pager below
            // the app bar.
            vpLayoutParams.bottomMargin = WindowUtils.bottomNavHeight(context);
            vpLayoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            root.addView(viewPager, vpLayoutParams);
            bottomNav = new e.c.a.d.m.e_2(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            bottomNav.setId(R.id.main_navigation);
            CoordinatorLayout.LayoutParams navLayoutParams = new CoordinatorLayout.LayoutParams(-1, -2);
            navLayoutParams.c_3 = Gravity.BOTTOM;
            root.addView(bottomNav, navLayoutParams);
            bottomNav.setLabelVisibilityMode(1);
            fab = new FAB(context);
            fab.setClickable(true);
            CoordinatorLayout.LayoutParams fabLayoutParams = new CoordinatorLayout.LayoutParams(-2, -2);
            fabLayoutParams.c_3 = Gravity.BOTTOM | Gravity.END;
            fabLayoutParams.rightMargin = DimenUtils.dp(16);
            fabLayoutParams.setBehavior(new FAB.Behavior(context));
            // The FAB sits 16dp above the bottom navigation: with a 56dp bar, for example, its
            // bottom margin is 16dp + 56dp = 72dp.
            fabLayoutParams.bottomMargin = DimenUtils.dp(16) + WindowUtils.bottomNavHeight(context);
            root.addView(fab, fabLayoutParams);
            // Runs last because it touches every field assigned above.
            applyTheme();
        }

        /**
         * mutate() gives each icon its own drawable state, so the color filter does not spread to
         * other users of the same drawable; items added to the toolbar menu later are tinted only
         * on the next refreshTheme.
         */
        private void applyTheme() {
            appBar.setBackgroundColor(ThemeColors.get(ThemeColors.toolbarBackground));
            if (toolbar.getNavigationIcon() != null)
                toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.get(ThemeColors.toolbarIcon), PorterDuff.Mode.SRC_IN));
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                MenuItem item = toolbar.getMenu().getItem(i);
                if (item.getIcon() != null)
                    item.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.get(ThemeColors.toolbarIcon), PorterDuff.Mode.SRC_IN));
            }
            titleView.setTextColor(ThemeColors.get(ThemeColors.primaryText));
            tabLayout.setBackgroundColor(ThemeColors.get(ThemeColors.toolbarBackground));
            bottomNav.setBackgroundColor(ThemeColors.get(ThemeColors.navigationBackground));
            bottomNav.setItemIconTintList(generateColorState());
            bottomNav.setItemTextColor(generateColorState());
            fab.applyTheme();
        }

        /**
         * States match in order: disabled items get dark grey, then checked items get
         * navigationChecked, and the empty set matches everything else with navigationItem. A new
         * list is built on each call, so the icon and text setters each get their own.
         */
        private ColorStateList generateColorState() {
            final int[][] navStates = new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_checked},
                    ViewGroup.EMPTY_STATE_SET,
            };
            return new ColorStateList(navStates, new int[]{
                    Color.DKGRAY,
                    ThemeColors.get(ThemeColors.navigationChecked),
                    ThemeColors.get(ThemeColors.navigationItem),
            });
        }

        /**
         * Called from the activity's onThemeChanged; also recolors the drawer, which has its own
         * applyTheme.
         */
        public void refreshTheme() {
            applyTheme();
            drawerView.applyTheme();
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Side panel with a fixed-height header of avatar, name and subtitle above the menu; items
         * get their font from applyTitleFonts and their colors from applyTheme.
         */
        static class DrawerView extends e.c.a.d.r.a {

            private final LinearLayout headerLayout;
            private final AvatarView avatarView;
            private final TextView nameView;
            private final TextView subtitleView;
            /**
             * 48dp in pixels, used as the avatar's width and height and as the image target size
             * in setHeader.
             */
            private final int headerPadding = DimenUtils.dp(48);

            public DrawerView(Context context) {
                super(context);
                setItemIconPadding(DimenUtils.dp(32));
                setItemHorizontalPadding(DimenUtils.dp(16));
                // Shared paint for the header's bottom line; its color is read from ThemeColors on
                // every draw, so a theme change needs no new paint.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {
                    {
                        setStyle(Paint.Style.FILL_AND_STROKE);
                    }
                };
                headerLayout = new LinearLayout(context) {
                    @Override
                    public boolean hasOverlappingRendering() {
                        return false;
                    }

                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        paint.setColor(ThemeColors.get(ThemeColors.divider));
                        // Draws a 2-pixel line along the bottom edge; with a header 152 pixels
                        // tall it covers y from 150 to 152.
                        canvas.drawRect(0, getHeight() - 2, getWidth(), getHeight(), paint);
                    }
                };
                headerLayout.setOrientation(LinearLayout.VERTICAL);
                int pad = DimenUtils.dp(16);
                headerLayout.setPadding(pad, pad, pad, pad);
                // The header is 128 + 24 = 152dp tall with 16dp padding, and bottom gravity pushes
                // avatar, name and subtitle down to its lower edge.
                headerLayout.setLayoutParams(LayoutParamsUtils.create(-1, DimenUtils.dp(128 + 24)));
                b(headerLayout);
                headerLayout.setGravity(Gravity.BOTTOM);
                avatarView = new AvatarView(context, headerPadding);
                LinearLayout.LayoutParams avatarLp = LayoutParamsUtils.linear(headerPadding, headerPadding);
                headerLayout.addView(avatarView, avatarLp);
                // The margin is set after addView but on the same params object, so the 16dp gap
                // still applies at the first layout pass.
                avatarLp.bottomMargin = DimenUtils.dp(16);

                nameView = new TextView(context);
                headerLayout.addView(nameView, LayoutParamsUtils.linear(-1, -2));
                nameView.setTypeface(FontUtils.header());
                nameView.setTextSize(20);

                subtitleView = new TextView(context);
                LinearLayout.LayoutParams subLayoutParams = LayoutParamsUtils.linear(-1, -2);
                subLayoutParams.bottomMargin = DimenUtils.dp(4);
                headerLayout.addView(subtitleView, subLayoutParams);
                subtitleView.setTypeface(FontUtils.regular());
                subtitleView.setTextSize(14);

                applyTheme();
            }

            /**
             * The span covers the full title from 0 to its length, so every character gets the
             * menu font, and INCLUSIVE_INCLUSIVE extends it to text inserted at either end.
             */
            private void applyTitleSpan(MenuItem menuItem) {
                CharSequence title = menuItem.getTitle();
                SpannableString s = new SpannableString(title);
                s.setSpan(new TypefaceSpan(FontUtils.menuItem()),
                        0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                menuItem.setTitle(s);
            }

            /**
             * Rebuilds colors from the current ThemeColors; runs once in the constructor and again
             * through MainLayout.refreshTheme.
             */
            private void applyTheme() {
                setBackgroundColor(ThemeColors.get(ThemeColors.windowBackground));
                headerLayout.setBackgroundColor(ThemeColors.get(ThemeColors.windowBackground));
                setItemIconTintList(buildItemTint(ThemeColors.get(ThemeColors.drawerIcon)));
                setItemTextColor(buildItemTint(ThemeColors.get(ThemeColors.primaryText)));
                headerLayout.setBackgroundColor(ThemeColors.get(ThemeColors.windowBackground));
                nameView.setTextColor(ThemeColors.get(ThemeColors.primaryText));
                subtitleView.setTextColor(ThemeColors.get(ThemeColors.secondaryText));
            }

            /**
             * Disabled items get light grey; the empty state set matches every other state, so
             * enabled items, checked or not, get the given color.
             */
            private ColorStateList buildItemTint(final int color) {
                return new ColorStateList(
                        new int[][]{new int[]{-android.R.attr.state_enabled}, FrameLayout.EMPTY_STATE_SET},
                        new int[]{Color.LTGRAY, color});
            }

            /**
             * Walks one level of submenus: each submenu item and then its parent get the menu
             * font, and deeper nesting is not visited.
             */
            private void applyTitleFonts() {
                Menu menu = getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    SubMenu subMenu = menuItem.getSubMenu();
                    if (subMenu != null && subMenu.size() > 0) {
                        for (int j = 0; j < subMenu.size(); j++) {
                            MenuItem subMenuItem = subMenu.getItem(j);
                            applyTitleSpan(subMenuItem);
                        }
                    }
                    applyTitleSpan(menuItem);
                }
            }

            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        }
    }

    @Override
    public void onSelectionShared(Set<Story> messages) {
        presenter.onSelectionShared(messages);
    }

    @Override
    public void onSortChanged(int sortType) {
        presenter.onSortChanged(sortType);
    }

    @Override
    public void openChat(ChatRecord chatRecord, ChatMessage currentMessage) {
        Intent i = new Intent(this, ChatActivity.class);
        Bundle extras = new Bundle();
        long id = chatRecord.recipientId;
        String column;
        if (id > 0)
            column = "recipient_id";
        else {
            id = chatRecord.chatId;
            column = "chat_id";
        }
        extras.putLong(column, id);
        if (currentMessage != null) {
            extras.putString("start_msg_uid", currentMessage.getUid());
            extras.putLong("start_msg_time", currentMessage.getDate().getTime());
        }
        i.putExtras(extras);
        startActivity(i);

        applyOpenTransition();
    }

    @Override
    public void openPrivoLor(Integer tabPosition) {
        Intent privoLor = createIntent(PrivoLorActivity.class);
        privoLor.putExtra("story_add_activity.extra_tab", tabPosition);
        if (tabPosition == 1) {
            PermissionHelper.PermissionRequest request = PermissionHelper.with(this);
            request.permissions(Manifest.permission.CAMERA);
            request.onGranted(() -> {
                launchIntent(privoLor);
            });
            request.deniedMessage(getString(R.string.requires_the_camera_permission_in_order_to_take_photos_but_it_has_been_permanently_denied));
            request.request();
        } else {
            startActivityForResult(privoLor, 4);
        }
    }

    @Override
    public void openGroups() {
        Intent groups = createIntent(GroupsActivity.class);
        groups.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(groups);
    }

    @Override
    public void openMediaViewer(MediaItems.MediaItem clickedItem, boolean storyTrack, List<MediaItems.MediaItem> items) {
        mediaViewer = new MediaStoriesViewer(this, items, items.indexOf(clickedItem), new MediaStoriesViewer.StoryViewerListener() {
            @Override
            public void onDismiss() {
                // Clearing the field stops onActivityResult from offering later results to a
                // dismissed viewer.
                mediaViewer = null;
            }

            @Override
            public void requestStorageAccess(Runnable permitted) {
                PermissionHelper.PermissionRequest request = PermissionHelper.with(MainActivity.this);
                request.permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                request.deniedMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
                request.onGranted(permitted);
                request.request();
            }

            @Override
            public void takePhoto(File f) {
                PermissionHelper.PermissionRequest request = PermissionHelper.with(MainActivity.this);
                // Camera and storage write are both needed before captureImage runs; nothing else
                // happens on denial beyond the helper's message.
                request.permissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                request.deniedMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
                request.onGranted(() -> captureImage(f));
                request.request();
            }

            @Override
            public void recordVideo(File f) {
                PermissionHelper.PermissionRequest request = PermissionHelper.with(MainActivity.this);
                request.permissions(
                        Manifest.permission.CAMERA);
                request.deniedMessage(getString(R.string.denieded_allow_app_camera_access_desc));
                request.onGranted(() -> captureVideo(f));
                // Unlike takePhoto, a denial here also shows a toast.
                request.onDenied(() -> showCameraPermissionToast());
                request.request();
            }

            @Override
            public void pickDocument() {
                AttachmentPickers.pickDocument(MainActivity.this, 178);
            }

            @Override
            public void pickDocumentForChat(ChatRecord chatRecord) {
                // Uses request code 179 instead of the 178 of pickDocument; the chatRecord
                // argument is not passed on.
                AttachmentPickers.pickDocument(MainActivity.this, 179);
            }

            @Override
            public void pickLocation(ChatRecord chatRecord) {
                AttachmentPickers.pickLocation(MainActivity.this, 181, chatRecord);
            }

            @Override
            public void requestAudioPermission() {
                PermissionHelper.PermissionRequest request = PermissionHelper.with(MainActivity.this);
                request.permissions(
                        Manifest.permission.RECORD_AUDIO);
                request.deniedMessage(getString(R.string.requires_the_microphone_permission_in_order_to_send_audio_messages));
                request.request();
            }

            @Override
            public void openDraw(ChatRecord chat) {
                Intent intent = new Intent(MainActivity.this, DrawActivity.class);
                Bundle extras = new Bundle();
                long id = chat.recipientId;
                String column = "chat_id";
                if (id > 0)
                    column = "recipient_id";
                else
                    id = chat.chatId;
                if (id > 0)
                    extras.putLong(column, id);
                intent.putExtras(extras);
                startActivityForResult(intent, 177);
            }

            @Override
            public void openGallery(ChatRecord chatRecord, String initialCaption, Story reply) {
                PermissionHelper.PermissionRequest request = PermissionHelper.with(MainActivity.this);
                request.permissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                request.deniedMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
                request.onGranted(() -> openGalleryPicker(chatRecord, reply, initialCaption));
                request.request();
            }

            @Override
            public void onMessageShown(ChatMessage message) {

            }

            @Override
            public void pickContact() {
                AttachmentPickers.pickContact(MainActivity.this, 180);
            }

            @Override
            public void openLocationSettings() {
                startActivity(new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            @Override
            public void onViewerShown() {
                MainActivity.this.onViewerShown();
            }

            @Override
            public void onViewerHidden() {
                MainActivity.this.onViewerHidden();
            }

            @Override
            public void togglePopup(boolean open, int offset, int viewHeight, int right, int top, Runnable clickCallback) {
                MainActivity.this.togglePopup(open, offset, viewHeight, right, top, clickCallback);
            }

            @Override
            public void requestContactsAccess(e.a.a.e.b<Boolean> permissionListener) {
                if (PermissionHelper.hasPermission(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                    permissionListener.a(false);
                    return;
                }
                PermissionHelper.PermissionRequest request = PermissionHelper.with(MainActivity.this);
                request.permissions(Manifest.permission.READ_CONTACTS);
                request.onGranted(() -> permissionListener.a(true));
                request.deniedMessage(getString(R.string.contact_permanent_refuse_desc));
                request.request();
            }

            // From API 24 a FileUris content Uri is passed with read and write grants, since file
            // Uris may not leave the app; API 18 to 23 pass a file Uri, and older versions set no
            // output. The limit is 1024*1024*1024 bytes, and resolveActivity is checked so a
            // missing camera app gives a toast.
            private void captureVideo(File f) {
                Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = FileUris.getUri(f);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Uri uri = Uri.fromFile(f);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
                i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 1024);
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(i, 182);
                } else showToast(R.string.no_app_found_for_that);
            }

            // Uses the FileUris Uri with a write grant on every API level and catches
            // ActivityNotFoundException instead of checking resolveActivity first.
            private void captureImage(File f) {
                try {
                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getUri(f));
                    startActivityForResult(i, 183);
                } catch (ActivityNotFoundException ex) {
                    showToast(R.string.no_app_found_for_that);
                }
            }

            // Each id is added only when positive, so a record can send both chat_id and
            // recipient_id or neither; the reply story goes by its id and the caption only when
            // non-empty. Multiple selection is always allowed.
            private void openGalleryPicker(ChatRecord record, Story reply, String initialCaption) {
                Intent intent = new Intent(MainActivity.this, GalleryPickerActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("extra_allow_multiple", true);
                if (record.chatId > 0)
                    extras.putLong("chat_id", record.chatId);
                if (record.recipientId > 0)
                    extras.putLong("recipient_id", record.recipientId);
                if (reply != null)
                    extras.putLong("extra_story", reply.getId());
                if (!DimenUtils.isEmpty(initialCaption))
                    extras.putString(Intent.EXTRA_TEXT, initialCaption);
                intent.putExtras(extras);
                startActivity(intent);
            }

            private void showCameraPermissionToast() {
                Toast.makeText(MainActivity.this, R.string.ondjoss_needs_camera_permission_to_record_desc,
                        Toast.LENGTH_LONG).show();
            }
        }, null);
        // display runs after mediaViewer is assigned, so listener callbacks during display already
        // see the field set.
        mediaViewer.display();
    }

    @Override
    public void showPrivoLorMenu(e.a.a.e.b<Integer> itemSelection) {
        MenuBottomSheet menu = new MenuBottomSheet(this, R.menu.main_storie_add_menu);
        // Selected item ids go straight to itemSelection, and no item is hidden, unlike the other
        // sheets.
        menu.setOnItemIdSelectedListener(itemSelection);
        menu.setTitle(R.string.create_a_story);
        menu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An open viewer gets first claim; when it returns true the presenter never sees the
        // result.
        if (mediaViewer != null && mediaViewer.handleActivityResult(requestCode, resultCode, data))
            return;
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first calls layout.d with START when layout.C with START is true, the same call
        // closeDrawer makes; next, any page other than 1 selects the discusses item; only page 1
        // falls through to the default back handling.
        if (layout != null && layout.C(GravityCompat.START)) {
            layout.d(GravityCompat.START);
            return;
        }
        if (layout != null && layout.viewPager.getCurrentItem() != 1) {
            layout.bottomNav.setSelectedItemId(R.id.navigation_discusses);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: layout must exist before setupUi uses it, and the presenter must exist
        // before setupUi ends by calling presenter.onViewReady. The quick-action extra may be
        // null.
        setContentView(layout = new MainLayout(this));
        presenter = new MainPresenter<>(this, getIntent().getStringExtra("main.quick_action_type"));
        setupUi();
        handleIntentData(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is passed to PermissionHelper as well as to the base class.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentData(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this, EventBus.MAIN_UPDATE);
        EventBus.getInstance().unregister(this, EventBus.MAIN_REFRESH);
        if (appUpdateManager != null)
            appUpdateManager.e(installStateListener);
    }

    @Override
    protected void onResume() {
        // Registration comes before presenter.onResume, so events posted while the presenter
        // resumes already reach this activity.
        super.onResume();
        EventBus.getInstance().register(this, EventBus.MAIN_UPDATE);
        EventBus.getInstance().register(this, EventBus.MAIN_REFRESH);
        presenter.onResume();
        if (appUpdateManager != null)
            appUpdateManager.c(installStateListener);
    }

    /**
     * Drives the discuss-page selection mode: adds five action items, swaps the status bar color
     * while the mode lives, and shows or hides items as the selection changes.
     */
    class ActionCallback implements ActionMode.Callback {

        /**
         * Status bar color in effect before the mode started, restored in onDestroyActionMode.
         */
        private int savedStatusBarColor;
        private MenuItem copyItem;
        private MenuItem saveItem;
        private MenuItem shareItem;
        private MenuItem retryItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            DiscussFragment discussFragment = pagerAdapter == null ? null : pagerAdapter.getDiscussFragment();
            // Returning false cancels the mode when the discuss fragment is not available.
            if (discussFragment == null) return false;
            // Light-theme dark status icons are cleared while the action-mode color shows and set
            // again in onDestroyActionMode.
            if (presenter.isLightTheme()) {
                WindowUtils.clearLightStatusBar(MainActivity.this);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                savedStatusBarColor = getWindow().getStatusBarColor();
                getWindow().setStatusBarColor(ResourceUtils.getColor(R.color.actionModeColor));
            }
            // Orders 1 to 5 fix the display order save, copy, share, delete, retry; only delete
            // starts visible and updateMenuVisibility sets the rest.
            int order = 1;
            saveItem = menu.add(0, R.id.action_save_to_gallery, order++, R.string.save_to_gallery)
                    .setIcon(2131231225)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(false);
            copyItem = menu.add(0, R.id.action_copy_label, order++, R.string.copy_label)
                    .setIcon(2131230941)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(false);

            shareItem = menu.add(0, R.id.action_share, order++, R.string.action_share)
                    .setIcon(2131231089)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(false);

            MenuItem deleteItem = menu.add(0, R.id.action_delete, order++, R.string.delete)
                    .setIcon(2131231174)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(true);
            retryItem = menu.add(0, R.id.action_retry, order, R.string.retry)
                    .setIcon(2131231069)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(false);

            WindowUtils.tintMenuItems(
                    presenter.isLightTheme() ? Color.WHITE : ThemeColors.get(ThemeColors.toolbarIcon),
                    saveItem,
                    copyItem,
                    shareItem,
                    deleteItem,
                    retryItem);

            // The title starts at "1"; onSelectionChanged replaces it with the selection size.
            mode.setTitle("1");
            presenter.onActionModeStarted();
            updateMenuVisibility(discussFragment.getSelection());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is built once in onCreateActionMode and changed only
            // through updateMenuVisibility.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            DiscussFragment discussFragment = pagerAdapter == null ? null : pagerAdapter.getDiscussFragment();
            if (discussFragment == null) return false;
            // Passes the clicked item id with the fragment's current selection; returns false when
            // the fragment is gone, so the click is not consumed.
            presenter.onActionItemClicked(MainActivity.this, item.getItemId(), discussFragment.getSelection());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(savedStatusBarColor);
            DiscussFragment discussFragment = pagerAdapter == null ? null : pagerAdapter.getDiscussFragment();
            if (discussFragment != null)
                discussFragment.onActionModeDestroyed();
            presenter.onActionModeFinished();
            if (presenter.isLightTheme())
                WindowUtils.setLightStatusBar(MainActivity.this);
            actionMode = null;
        }

        private void updateMenuVisibility(Set<Story> selection) {
            // Returns early when called before onCreateActionMode built the items.
            if (saveItem == null) return;
            boolean copyVisible = false,
                    saveVisible = true,
                    retryVisible = true;
            // Save needs every item to be media, retry needs every status to be 0, copy needs
            // exactly one media item with data, share needs exactly one item. Two media stories
            // with status 0 show save and retry and hide copy and share; an empty selection also
            // shows save and retry.
            for (Story message : selection) {
                if (message.isMedia() && !DimenUtils.isEmpty(message.getData()))
                    copyVisible = true;
                if (!message.isMedia())
                    saveVisible = false;
                if (message.getStatus() != 0)
                    retryVisible = false;
            }
            copyVisible = copyVisible && selection.size() == 1;
            saveItem.setVisible(saveVisible);
            copyItem.setVisible(copyVisible);
            shareItem.setVisible(selection.size() == 1);
            retryItem.setVisible(retryVisible);
        }
    }
}
