/*
 * Builds the app's home screen and acts as the view side of MainPresenter: taps, drawer picks and
 * child-fragment callbacks go to the presenter, and the presenter calls back through the
 * MainContract methods here to switch tabs, open screens, ask for permissions and update badges.
 * The five tab fragments are created in onCreate, added to one container in onViewCreated, and
 * read back from the child FragmentManager in onViewStateRestored after recreation. MainLayout
 * builds the whole view tree in code: a drawer, an app bar, a content column, a bottom bar with
 * three badges and a FAB. Calls must follow that order: onCreate builds the presenter,
 * onCreateView builds mainLayout, and onViewCreated inflates menus and badges before
 * presenter.setupView runs.
 */
package app.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import android.text.style.TypefaceSpan;
import com.cyvevo.ondjoss.widget.CallBannerView;
import com.cyvevo.ondjoss.widget.FAB;
import com.cyvevo.ondjoss.widget.InsetsAwareCoordinatorLayout;
import com.cyvevo.ondjoss.widget.SquareFrameLayout;

import app.base.BackHandler;
import app.base.Navigator;
import app.base.SystemBarColorTarget;
import app.base.TabReselectListener;
import app.base.ThemeHost;
import app.base2.ToolbarFragment;
import app.calllog.CallLogFragment;
import app.chat.AvatarHost;
import app.chat.message.ActiveCall;
import app.chat.message.MessageItem;
import app.braritor.ChatListFragment;
import app.braritor.ProfileLauncher;
import chat.ConversationFragment;
import app.compose.CreateBrivoviaFragment;
import app.devices.DevicesFragment;
import app.discuss.DiscussSearchFragment;
import app.favorites.FavoritesFragment;
import app.list.ContactsFragment;
import app.nearby.NearbyFragment;
import app.payment2.TransferFragment;
import app.people.NewGroupFragment;
import app.permission.RuntimePermissions;
import app.profile.ProfileFragment;
import app.share.StoriesFragment;
import app.privolor.StoryComposerFragment;
import app.stories.ShareSelectFragment;
import app.ui.ListRowView;
import app.ui.discussion.GroupDiscussionsFragment;
import app.ui.payments.PaymentHistoryFragment;
import app.util.KeyboardUtils;
import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;
import app.voip.ui.FeedFragment;
import app.voip.ui.SetupPromptFragment;
import call.CallAddFragment;
import ui.search.ContactSearchFragment;

import java.util.function.Consumer;

/**
 * Home screen with five tabs (contacts, brivovia, discusses, stories, calls) sharing one container. A
 * tab switch only changes lifecycle caps: the shown tab may be RESUMED, and the rest stay at
 * STARTED. Most callbacks are handed to the presenter.
 */
public class MainFragment extends ToolbarFragment implements MainContract, CallLogFragment.CallActionListener, ChatListFragment.PickerListener, ContactsFragment.Listener, StoriesFragment.UnreadCountListener, FeedFragment.FeedController, BackHandler {
    /**
     * The fully qualified class name, exposed as a public constant.
     */
    public static final String TAG = MainFragment.class.getName();
    /**
     * The tab fragments are set in onCreate on a fresh start, or restored in onViewStateRestored;
     * fragmentForTab maps bottom-bar ids to them. Until one of those runs they are null.
     */
    private ChatListFragment discussesFragment;
    private StoriesFragment storiesFragment;
    private FeedFragment brivoviaFragment;
    private CallLogFragment callsFragment;
    private ContactsFragment contactsFragment;

    private MainLayout mainLayout;
    /**
     * Holds a bottom-bar menu id, not an index. The starting value matches the fragment that
     * onViewCreated lets reach RESUMED, and it is saved under the "selectedTab" key.
     */
    private int selectedTab = R.id.navigation_discusses;
    /**
     * Found in the drawer menu's action view during onViewCreated and null before then, which is
     * why bindLightThemeSwitch and onDrawerItemSelected check it.
     */
    private SwitchCompat darkModeSwitch;
    /**
     * The three badge fields are set in onViewCreated from badge views added to bottom-bar items
     * 2, 3 and 4. setContactsBadge fills this one, showUnreadCount the second and showAlertCount
     * the third.
     */
    private TextView firstBadge;
    private TextView secondBadge;
    private TextView thirdBadge;
    /**
     * Created in onCreate with this fragment as its view, so every handler below assumes onCreate
     * has already run.
     */
    private MainPresenter<MainContract> presenter;

    /**
     * The FAB click passes the current tab id so the presenter can choose the action for that tab.
     */
    private void onDiscussClick(View view) {
        presenter.onBottomNavSelected(selectedTab);
    }

    /**
     * The toolbar's navigation icon does not open the drawer itself; it asks the presenter to
     * refresh, and opening goes through openDrawer.
     */
    private void onNavigationClick(View view) {
        presenter.refreshUi();
    }

    /**
     * The dark-mode row only flips the switch; the theme change comes from the listener that
     * bindLightThemeSwitch attaches. Every other id goes to the presenter, and true is returned in
     * both cases.
     */
    private boolean onDrawerItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_dark_mode) {
            if (darkModeSwitch != null) {
                darkModeSwitch.toggle();
            }
            return true;
        }
        presenter.onNavMenuItemSelected(item.getItemId());
        return true;
    }

    /**
     * On a new tab this returns true so the bar marks the item checked, and passes the new id to
     * presenter.setBadgeCount; this method does not switch the fragments. On the tab already
     * checked it forwards a reselect and returns false.
     */
    private boolean onBottomNavSelected(MenuItem item) {
        if (mainLayout.bottomNav.getSelectedItemId() != item.getItemId()) {
            presenter.setBadgeCount(item.getItemId());
            return true;
        }
        Fragment fragment = fragmentForTab(item.getItemId());
        if (fragment instanceof TabReselectListener) {
            ((TabReselectListener) fragment).onTabReselected();
        }
        return false;
    }

    private void onAudioBannerClick(MessageItem it) {
        presenter.openMessage(it);
    }

    @Override
    public void openContactEditor(Uri uri) {
        // Opens the system contact editor for the given contact URI. The
        // finishActivityOnSaveCompleted extra asks the editor to close after saving instead of
        // staying in the contacts app.
        Intent contactEditIntent = new Intent(Intent.ACTION_EDIT);
        contactEditIntent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        contactEditIntent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(contactEditIntent);
    }

    private void onLocationPermissionGranted() {
        openFragment(new NearbyFragment());
    }

    private void openCameraStory(Bundle bundle) {
        openFragmentWithArgs(new StoryComposerFragment(), bundle);
    }

    /**
     * A positive count shows the badge with that number. Zero or less hides it and keeps the old
     * text. A null Integer throws on unboxing.
     */
    @Override
    public void showUnreadCount(Integer cou) {
        secondBadge.setVisibility(cou > 0 ? View.VISIBLE : View.GONE);
        if (secondBadge.getVisibility() == View.GONE) return;
        secondBadge.setText(String.valueOf(cou));
    }

    /**
     * Adapts a Runnable to the dialog button signature; the dialog and button index are ignored.
     */
    private static void runIfConfirmed(Runnable runnable, DialogInterface dialogInterface, int i) {
        runnable.run();
    }

    /**
     * Sends the link as plain text through the system chooser, titled with the share_link string.
     */
    private void shareLink(String s, DialogInterface i, int id) {
        Intent shareLink = new Intent(Intent.ACTION_SEND);
        shareLink.setType("text/plain");
        shareLink.putExtra(Intent.EXTRA_TEXT, s);
        startActivity(Intent.createChooser(shareLink, getString(R.string.share_link)));
    }

    private void copyLink(String s, DialogInterface i, int id) {
        // Puts the link on the clipboard under the label "brivovia_link", then shows the
        // copied_to_clipboard string through showErrorCode.
        android.content.ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = android.content.ClipData.newPlainText("brivovia_link", s);
        clipboard.setPrimaryClip(clip);
        showErrorCode(R.string.copied_to_clipboard);
    }

    /**
     * Wired to the drawer avatar in onViewCreated; it opens settings through the presenter.
     */
    private void onSearchClick(View v) {
        presenter.openSettings();
    }

    /**
     * Wired to the drawer name in onViewCreated; it opens the account screen through the
     * presenter.
     */
    private void onAddClick(View v) {
        presenter.openAccount();
    }

    @Override
    public boolean isDarkMode() {
        return presenter.isDarkTheme();
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On API 24 and up the instance is retained across configuration changes, so the tab
        // fields survive. On older versions they are rebuilt from the saved state in
        // onViewStateRestored.
        super.onCreate(savedInstanceState);
        setTitleRes2(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setRetainInstance(true);
        }
        presenter = new MainPresenter<>(this);
        // The tab fragments are created only on a fresh start. With saved state the fields stay
        // null here and are read back later from the child FragmentManager.
        if (savedInstanceState == null) {
            contactsFragment = new ContactsFragment();
            callsFragment = new CallLogFragment();
            discussesFragment = ChatListFragment.newInstance(false);
            storiesFragment = new StoriesFragment();
            brivoviaFragment = new FeedFragment();
        }
    }

    @Override
    public void openProfile(AvatarHost image, String jid, String name) {
        // The fragment container is passed to ProfileLauncher together with the avatar, name and
        // jid.
        ProfileLauncher.open(requireActivity(), image, name, jid, mainLayout.fragmentContainer);
    }

    @Override
    public void showNearbyDisabled() {
        // Yes dismisses the dialog and opens the system location settings; cancel or back just
        // closes it.
        DialogBuilder.create(getActivity())
                .setMessage(R.string.location_disabled)
                .setTitle(R.string.location_disabled_desc)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, (dialog, which) -> openLocationSettings(dialog, which))
                .show();
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        openLocationSourceSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No XML layout is used; the whole view tree comes from MainLayout, and mainLayout stays
        // null until this runs.
        mainLayout = new MainLayout(getActivity());
        return mainLayout;
    }

    @Override
    public void showGroupDiscussions() {
        openFragment(new GroupDiscussionsFragment());
    }

    @Override
    public void onChatSelected(long _id) {
        presenter.openChatById(_id);
    }

    @Override
    public void bindLightThemeSwitch(boolean useLightTheme, CompoundButton.OnCheckedChangeListener listener) {
        // The switch is checked for dark mode, so it gets the inverse of useLightTheme. It is set
        // before the new listener is attached, so this initial state does not trigger the new
        // listener; theme colors are then applied again.
        if (darkModeSwitch == null) return;
        darkModeSwitch.setChecked(!useLightTheme);
        darkModeSwitch.setOnCheckedChangeListener(listener);
        applyThemeColors();
    }

    @Override
    public void onContactClick(ListRowView.RowData ava, int position) {
        presenter.openContactChat(ava, position);
    }

    @Override
    public void openCreateBrivovia(Bundle bundle) {
        // Each screen opened for a result here has its own number: 1 discussion search, 2 new
        // call, 4 create brivovia, 5 group picker, 6 member picker.
        Navigator.openForResult(getActivity(), CreateBrivoviaFragment.class, bundle, 4, this);
    }

    @Override
    public void confirmBlock(String name, Runnable runnable) {
        // The runnable runs only from the negative "block" button; the neutral cancel button just
        // closes the dialog.
        DialogBuilder.create(getActivity())
                .setTitle(getString(R.string.block__question, name))
                .setMessage(R.string.block_explain)
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.block, (dialog, which) -> runIfConfirmed(runnable, dialog, which))
                .show();
    }

    @Override
    public void showUserInfo(String firstName, String email, String photoUrl) {
        // The name and placeholder color go to the avatar first, so something shows while the
        // photo loads. A null URL clears the image.
        mainLayout.drawer.avatarView.setText(firstName, ThemeColors.AVATAR_PLACEHOLDER);
        mainLayout.drawer.nameView.setText(firstName);
        mainLayout.drawer.subtitleView.setText(email);
        if (photoUrl == null) {
            mainLayout.drawer.avatarView.setImage(null, null);
        } else {
            ((RequestBuilder<Bitmap>) ((RequestBuilder<Bitmap>) ((RequestBuilder<Bitmap>) Glide
                    .with(this)
                    .asBitmap()
                    .load(photoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .centerCrop())
                    .dontAnimate())
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap b, Transition<? super Bitmap> transition) {
                            // The loaded bitmap is wrapped as a circular drawable and stored
                            // together with its URL.
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), b);
                            rounded.setCircular(true);
                            mainLayout.drawer.avatarView.setImage(rounded, photoUrl);
                        }

                        // Nothing happens on clear, so the last avatar stays on screen.
                        @Override
                        public void onLoadCleared(Drawable errorDrawable) {
                        }
                    });
        }
    }

    @Override
    public void requestContactsPermission(Runnable runnable) {
        // The runnable runs only after both READ_CONTACTS and WRITE_CONTACTS are granted. Unlike
        // requestContactSyncPermission, no rationale is shown.
        RuntimePermissions.withFragment(this).setDeniedMessage(getString(R.string.contact_permanent_refuse_desc)).setPermissions(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        ).onGranted(runnable).request();
    }

    @Override
    public void selectTab(int tab) {
        // Switches the visible tab to the one given. Choosing the tab already shown only forwards a reselect
        // to its fragment.
        Fragment fragment = fragmentForTab(tab);
        int previousTab = selectedTab;
        if (previousTab == tab) {
            if (fragment instanceof TabReselectListener) {
                ((TabReselectListener) fragment).onTabReselected();
            }
            return;
        }
        Fragment previousFragment = fragmentForTab(previousTab);
        // The old tab is hidden and capped at STARTED, and the new one is shown and allowed to
        // reach RESUMED. commitAllowingStateLoss keeps a switch made after onSaveInstanceState
        // from throwing, though such a switch may not be in the saved state.
        getChildFragmentManager().beginTransaction().hide(previousFragment).setMaxLifecycle(previousFragment, Lifecycle.State.STARTED).show(fragment)
                .setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitAllowingStateLoss();
        selectedTab = tab;
        // The app bar is expanded again so the toolbar is visible over the new tab's content.
        mainLayout.appBar.setExpanded(true);
        // The toolbar menu is rebuilt from the new tab fragment's own options menu.
        updateMenuFor(fragment);
        // When the FAB sits at its resting position, only its icon is swapped. When it is offset,
        // the new icon is set without animation and the FAB slides back to zero over 200 ms.
        if (mainLayout.fab.getTranslationY() == 0.0F) {
            KeyboardUtils.swapFabIcon(mainLayout.fab, tabIcon(tab));
        } else {
            mainLayout.fab.changeImage(ContextCompat.getDrawable(getActivity(), tabIcon(tab)), false);
            mainLayout.fab.animate().translationY(0.0F).setDuration(200L).start();
        }
    }

    @Override
    public void onCallActionClicked(ActiveCall call, int position) {
        presenter.callDiscussPeer(call, position);
    }

    @Override
    public final void refreshAudioBanner() {
        // mainLayout is null before onCreateView, and this can be called without a view in place.
        if (mainLayout != null && mainLayout.audioBanner != null) {
            mainLayout.audioBanner.refreshMode();
        }
    }

    @Override
    public void openSettingsScreen() {
        Navigator.openScreen(getActivity(), new ProfileFragment(), null);
    }

    @Override
    public void openGroupPicker() {
        // Request code 5, with only_groups set so the picker lists groups only.
        Bundle nBundle = new Bundle();
        nBundle.putBoolean("only_groups", true);
        nBundle.putString(Intent.EXTRA_TITLE, getString(R.string.choose_chat));
        Navigator.openForResult(getActivity(), ShareSelectFragment.class, nBundle, 5, this);
    }

    @Override
    public void openChat(Bundle nBundle) {
        openFragmentWithArgs(new ConversationFragment(), nBundle);
    }

    @Override
    public void openIxleza() {
        openFragment(new ContactSearchFragment());
    }

    @Override
    public void showStories(Integer options) {
        Bundle composerArgs = new Bundle();
        // The chosen option is passed to the composer under "story_add_activity.extra_tab". Option
        // 1 first needs the camera permission; any other value opens the composer directly, and a
        // null Integer throws on unboxing.
        composerArgs.putInt("story_add_activity.extra_tab", options);
        if (options == 1) {
            RuntimePermissions.withFragment(this).setPermissions(
                    Manifest.permission.CAMERA).onGranted(() -> openCameraStory(composerArgs)).setDeniedMessage(getString(R.string.requires_the_camera_permission_in_order_to_take_photos_but_it_has_been_permanently_denied)).request();
        } else {
            openFragmentWithArgs(new StoryComposerFragment(), composerArgs);
        }
    }

    @Override
    public void openConnectedDevices() {
        openFragment(new DevicesFragment());
    }

    @Override
    public void showPopupMenu(boolean isSubscribed, String chatName, boolean isGroup, boolean isYou, Consumer<MenuItem> cons) {
        // For a group, block and edit are hidden and the last row is styled as destructive. For a
        // single chat, delete is hidden and edit is shown only when isYou is true.
        MenuBottomSheet menu = new MenuBottomSheet(getActivity(), R.menu.main_contact_sheet_menu);
        menu.setTitle(chatName);
        if (isGroup) {
            menu.getMenu().findItem(R.id.action_block).setVisible(false);
            menu.getMenu().findItem(R.id.action_edit).setVisible(false);
            menu.setLastItemDestructive(true);
        } else {
            menu.getMenu().findItem(R.id.action_delete).setVisible(false);
            menu.getMenu().findItem(R.id.action_edit).setVisible(isYou);
            // When isSubscribed is true the block row is retitled with the unblock string and the
            // last row is not styled destructive. Otherwise the last row is destructive.
            if (isSubscribed) {
                menu.getMenu().findItem(R.id.action_block).setTitle(getString(R.string.unblock_s_, chatName));
            } else {
                menu.setLastItemDestructive(true);
            }
        }
        // The consumer receives whichever MenuItem the user picks.
        menu.setOnItemSelected(cons);
        menu.show();
    }

    @Override
    public void openPayments() {
        openFragment(new PaymentHistoryFragment());
    }

    @Override
    public void onCallItemClicked(ActiveCall call, int position) {
        // A tap on a call-log row opens that discussion through the presenter; a long press opens
        // its menu.
        presenter.openDiscuss(call, position);
    }

    @Override
    public void onCallLongClicked(ActiveCall call, int position) {
        presenter.showDiscussMenu(call, position);
    }

    @Override
    public void onRoomSetupNeeded() {
        // Only resets the presenter's loading state.
        presenter.resetLoadingState();
    }

    @Override
    public void requestContactSyncPermission(Runnable runnable) {
        // Same permissions as requestContactsPermission, plus a rationale text and icon shown
        // before the request.
        RuntimePermissions.withFragment(this).setPermissions(
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS).onGranted(runnable).
                setRationale(getString(R.string.permission_contact_sync_desc), R.drawable.ic_contacts_white_48dp)
                .setDeniedMessage(getString(R.string.contact_permanent_refuse_desc)).request();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab id is saved as an int. Each child fragment is saved as a FragmentManager
        // reference keyed by its class name, and onViewStateRestored reads them back with the same
        // keys. Each must be added to the child manager at this point for putFragment to accept
        // it.
        outState.putInt("selectedTab", selectedTab);
        getChildFragmentManager().putFragment(outState, ContactsFragment.class.getName(), contactsFragment);
        getChildFragmentManager().putFragment(outState, FeedFragment.class.getName(), brivoviaFragment);
        getChildFragmentManager().putFragment(outState, ChatListFragment.class.getName(), discussesFragment);
        getChildFragmentManager().putFragment(outState, StoriesFragment.class.getName(), storiesFragment);
        getChildFragmentManager().putFragment(outState, CallLogFragment.class.getName(), callsFragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The window background color is set before the base class handles the view.
        mainLayout.setBackgroundTheme();
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            // First launch: all five tab fragments go into the same container at once. Only
            // discussesFragment, the default tab, may reach RESUMED. The other four are capped at
            // STARTED until selectTab selects them.
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, contactsFragment).setMaxLifecycle(contactsFragment, Lifecycle.State.STARTED).hide(contactsFragment).add(R.id.fragment_container, brivoviaFragment).setMaxLifecycle(brivoviaFragment, Lifecycle.State.STARTED).hide(brivoviaFragment).add(R.id.fragment_container, discussesFragment).setMaxLifecycle(discussesFragment, Lifecycle.State.RESUMED).add(R.id.fragment_container, storiesFragment).setMaxLifecycle(storiesFragment, Lifecycle.State.STARTED).hide(storiesFragment).add(R.id.fragment_container, callsFragment).setMaxLifecycle(callsFragment, Lifecycle.State.STARTED).hide(callsFragment).commit();

            // The add transaction is run at once so that discussesFragment is already added when
            // updateMenuFor checks isAdded; otherwise the toolbar menu would stay empty.
            getChildFragmentManager().executePendingTransactions();
            mainLayout.fab.setImageResource(tabIcon(R.id.navigation_discusses));
            updateMenuFor(discussesFragment);
        }

        mainLayout.titleView.setText(R.string.app_name);
        // The bottom-bar menu must be inflated before the badge code below, because item views
        // exist only after inflation.
        mainLayout.bottomNav.inflateMenu(R.menu.navigation);
        // Listeners are wired on every view creation, including after recreation, because the view
        // tree is always new.
        mainLayout.bottomNav.setOnNavigationItemSelectedListener(this::onBottomNavSelected);
        mainLayout.drawer.avatarView.setOnClickListener(this::onSearchClick);
        mainLayout.drawer.nameView.setOnClickListener(this::onAddClick);
        mainLayout.fab.setOnClickListener(this::onDiscussClick);
        mainLayout.toolbar.setNavigationOnClickListener(this::onNavigationClick);
        mainLayout.drawer.setNavigationItemSelectedListener(this::onDrawerItemSelected);
        // Inflation must come before boldAllMenuTitles, updateIxlezaBadge and the switch lookup,
        // which all read this menu.
        mainLayout.drawer.inflateMenu(R.menu.main_drawer);
        mainLayout.drawer.boldAllMenuTitles();
        // The bar's first child is its menu view, whose children are the item views in menu order.
        // The same badge layout is added to items 2, 3 and 4.
        final BottomNavigationMenuView navigation = (BottomNavigationMenuView) mainLayout.bottomNav.getChildAt(0);
        final BottomNavigationItemView itemPosition = (BottomNavigationItemView) navigation.getChildAt(2);
        View notificationBadge = getLayoutInflater().inflate(R.layout.main_discuss_badge, navigation, false);
        itemPosition.addView(notificationBadge);
        firstBadge = notificationBadge.findViewById(R.id.badge_tv);
        final BottomNavigationItemView item = (BottomNavigationItemView) navigation.getChildAt(3);
        View badgeView = getLayoutInflater().inflate(R.layout.main_discuss_badge, navigation, false);
        item.addView(badgeView);
        secondBadge = badgeView.findViewById(R.id.badge_tv);
        final BottomNavigationItemView itemPosition2 = (BottomNavigationItemView) navigation.getChildAt(4);
        View alertBadge = getLayoutInflater().inflate(R.layout.main_discuss_badge, navigation, false);
        itemPosition2.addView(alertBadge);
        thirdBadge = alertBadge.findViewById(R.id.badge_tv);
        // Sets the label typeface on the bottom bar at size 12.
        KeyboardUtils.applyTypeface(mainLayout.bottomNav, Fonts.labelTypeface(), 12);
        updateIxlezaBadge();
        // The theme switch lives in the action view of the dark-mode drawer row.
        darkModeSwitch = mainLayout.drawer.getMenu().findItem(R.id.nav_dark_mode).getActionView().findViewById(R.id.theme_swich);
        mainLayout.audioBanner.setAudioBannerClickConsumer(this::onAudioBannerClick);
        // Runs last, once badges, the switch, menus and listeners exist, since the presenter calls
        // back into them.
        presenter.setupView();
    }

    @Override
    public void openDrawer() {
        mainLayout.openDrawer(Gravity.START);
    }

    @Override
    public void setPaymentsVisible(boolean visible) {
        // Both payment rows in the drawer are shown or hidden together.
        mainLayout.drawer.getMenu().findItem(R.id.nav_payments).setVisible(visible);
        mainLayout.drawer.getMenu().findItem(R.id.nav_direct_transfer).setVisible(visible);
    }

    @Override
    public void onUnreadCountChanged(int newCount) {
        // The stories unread count goes to the presenter as the alert count.
        presenter.setAlertCount(newCount);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // There is nothing to restore when there is no saved state. The same holds when the fields
        // are still set because this instance was kept. In both cases the FAB icon, the toolbar
        // menu and the bottom bar are refreshed for the current tab.
        if (savedInstanceState == null || discussesFragment != null) {
            if (discussesFragment != null) {
                mainLayout.fab.changeImage(ContextCompat.getDrawable(requireActivity(), tabIcon(selectedTab)), false);
                updateMenuFor(fragmentForTab(selectedTab));
                mainLayout.bottomNav.getMenu().findItem(selectedTab).setChecked(true);
            }
            return;
        }
        // The fragments are read back with the class-name keys used in onSaveInstanceState.
        contactsFragment = (ContactsFragment) getChildFragmentManager().getFragment(savedInstanceState, ContactsFragment.class.getName());
        brivoviaFragment = (FeedFragment) getChildFragmentManager().getFragment(savedInstanceState, FeedFragment.class.getName());
        discussesFragment = (ChatListFragment) getChildFragmentManager().getFragment(savedInstanceState, ChatListFragment.class.getName());
        storiesFragment = (StoriesFragment) getChildFragmentManager().getFragment(savedInstanceState, StoriesFragment.class.getName());
        callsFragment = (CallLogFragment) getChildFragmentManager().getFragment(savedInstanceState, CallLogFragment.class.getName());

        // A missing key gives 0, which fragmentForTab rejects with IllegalStateException.
        selectedTab = savedInstanceState.getInt("selectedTab");

        Fragment fragment = fragmentForTab(selectedTab);

        // Every tab is hidden and capped at STARTED, then the selected one is shown and allowed to
        // reach RESUMED. The operations run in order, so its later show wins over its earlier
        // hide.
        getChildFragmentManager().beginTransaction().hide(contactsFragment).setMaxLifecycle(contactsFragment, Lifecycle.State.STARTED).hide(brivoviaFragment).setMaxLifecycle(brivoviaFragment, Lifecycle.State.STARTED).hide(discussesFragment).setMaxLifecycle(discussesFragment, Lifecycle.State.STARTED).hide(storiesFragment).setMaxLifecycle(storiesFragment, Lifecycle.State.STARTED).hide(callsFragment).setMaxLifecycle(callsFragment, Lifecycle.State.STARTED).show(fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commit();
        // Runs the transaction at once so updateMenuFor sees the restored fragment as added.
        getChildFragmentManager().executePendingTransactions();
        updateMenuFor(fragment);
        mainLayout.bottomNav.getMenu().findItem(selectedTab).setChecked(true);
        mainLayout.fab.changeImage(ContextCompat.getDrawable(getActivity(), tabIcon(selectedTab)), false);
    }

    @Override
    public boolean canGoBack() {
        // Always false, so the host does not treat this screen as able to go back; back presses go
        // through onBackPressed.
        return false;
    }

    @Override
    public void onSearchStarted() {
        // While searching, the content loses its bottom margin and fills the space the hidden
        // bottom bar leaves; 48 is Gravity.TOP. The visibility changes below trigger the layout
        // pass that applies it.
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) mainLayout.contentLayout.getLayoutParams();
        coordinatorParams.gravity = 48;
        coordinatorParams.bottomMargin = 0;
        mainLayout.shadowView.setVisibility(View.GONE);
        mainLayout.bottomNav.setVisibility(View.GONE);
        mainLayout.fab.hide(false);
    }

    @Override
    public void onContactLongClick(ListRowView.RowData convoItem, int position) {
        presenter.showContactMenu(convoItem, position);
    }

    @Override
    public void onSearchEnded() {
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) mainLayout.contentLayout.getLayoutParams();
        coordinatorParams.gravity = 48;
        // The margin goes back to the bottom bar height, the same value MainLayout sets at first.
        coordinatorParams.bottomMargin = KeyboardUtils.getBottomBarHeight(getActivity());
        mainLayout.shadowView.setVisibility(View.VISIBLE);
        mainLayout.bottomNav.setVisibility(View.VISIBLE);
        mainLayout.fab.show(false);
    }

    @Override
    public void onCountChanged(int newCount, boolean hasUnsavedChanges) {
        // Only the count is used; hasUnsavedChanges is ignored.
        setContactsBadge(newCount);
    }

    @Override
    public void closeDrawer() {
        // Closing is deferred by 400 ms through closeDrawerNow.
        mainLayout.postDelayed(this::closeDrawerNow, 400);
    }

    @Override
    public void openCalls() {
        // Request code 2, with no arguments.
        Navigator.openForResult(getActivity(), CallAddFragment.class, null, 2, this);
    }

    @Override
    public void openDiscussions() {
        // Request code 1, with no arguments.
        Navigator.openForResult(getActivity(), DiscussSearchFragment.class, null, 1, this);
    }

    private void closeDrawerNow() {
        // Runs from closeDrawer's delayed post, or is called directly.
        mainLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onContactAvatarClick(AvatarHost contactImage, ListRowView.RowData convoItem, int position) {
        presenter.onContactClick(contactImage, convoItem, position);
    }

    @Override
    public void openContactSelector() {
        Bundle nBundle = new Bundle();
        // An empty exclusion list means no contact is left out; delay_close is set and the result
        // comes back with request code 6.
        nBundle.putIntArray("to_exclude", new int[0]);
        nBundle.putBoolean("delay_close", true);
        nBundle.putString(Intent.EXTRA_TITLE, getString(R.string.select_members));
        Navigator.openForResult(getActivity(), NewGroupFragment.class, nBundle, 6, this);
    }

    @Override
    public void openDirectTransfer() {
        openFragment(new TransferFragment());
    }

    @Override
    public void openImportantMessages() {
        openFragment(new FavoritesFragment());
    }

    @Override
    public void openCreateGroup() {
        openFragment(new NewGroupFragment());
    }

    @Override
    public void onFeedFirstPageLoaded() {
        // Marks the presenter loaded once the feed's first page arrives.
        presenter.markLoaded();
    }

    @Override
    public void openNearbyBrivovia() {
        // Both location permissions are requested together; on grant NearbyFragment opens, and on
        // permanent denial the location message is shown.
        RuntimePermissions.withFragment(this).setPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        ).setDeniedMessage(getString(R.string.requires_location_information_in_order_to_attach_a_location)).onGranted(this::onLocationPermissionGranted).request();
    }

    @Override
    public void onDataReceived(int resultCode, boolean success, Bundle status) {
        // The base class sees the result first, then the presenter gets the same three values
        // unchanged.
        super.onDataReceived(resultCode, success, status);
        presenter.onActivityResultData(resultCode, success, status);
    }

    @Override
    public void updateIxlezaBadge() {
        // The new-ixleza row shows an "N" marker only when the presenter asks for it. Otherwise
        // its whole action view is hidden.
        MenuItem item = mainLayout.drawer.getMenu().findItem(R.id.nav_new_ixleza);
        View actionView = item.getActionView();
        TextView tv = actionView.findViewById(R.id.count_number);
        // The text is reset on every call, even when the marker ends up hidden.
        tv.setText("N");
        int visibility = View.GONE;
        if (presenter.shouldShowNewIndicator()) {
            // mutate keeps the highlight tint on this badge's background only, not on other
            // drawables that share its state.
            tv.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.HIGHLIGHT, PorterDuff.Mode.SRC_IN));
            visibility = View.VISIBLE;

        }
        actionView.setVisibility(visibility);
    }

    @Override
    public void updateThemeState() {
        // Order: window background, then system bar and badge colors, then view colors, then the
        // toolbar menu.
        mainLayout.setBackgroundTheme();
        applyThemeColors();
        mainLayout.refreshLayout();
        refreshMenu();
    }

    @Override
    public void openBrivovia() {
        final BottomSheetDialog addItemSheet = new BottomSheetDialog(getActivity());
        RecyclerAdapters adapter = new RecyclerAdapters(getActivity());
        // The icon, title and color arrays are matched by index and must have the same length.
        // getItemCount uses the icon array's length.
        final int[] addOptionIcons = new int[]{
                R.drawable.outline_hub_black_36,
                R.drawable.outline_groups_black_36,
                R.drawable.outline_contacts_black_36,
                R.drawable.outline_lock_black_36,
                R.drawable.round_link_black_36,
                R.drawable.outline_calendar_month_black_36,
        };
        final int[] addOptions = new int[]{
                R.string.brivovia_access_all_sheet_title,
                R.string.brivovia_access_group_sheet_title,
                R.string.brivovia_access_contacts_sheet_title,
                R.string.brivovia_access_private_members_sheet_title,
                R.string.brivovia_access_link_sheet_title,
                R.string.brivovia_access_schedule_sheet_title
        };
        // A dark theme takes the deeper shade of each color, a light theme the lighter one.
        final int[] addColorOptions = new int[]{
                presenter.isDarkTheme() ? R.color.green_500 : R.color.green_300,
                presenter.isDarkTheme() ? R.color.blue_500 : R.color.blue_300,
                presenter.isDarkTheme() ? R.color.purple_500 : R.color.purple_300,
                presenter.isDarkTheme() ? R.color.amber_700 : R.color.amber_300,
                presenter.isDarkTheme() ? R.color.teal_500 : R.color.teal_300,
                presenter.isDarkTheme() ? R.color.brown_500 : R.color.brown_300,
        };
        final int paddingHorizontal = Utils.dpToPxRounded(6);
        final int paddingVertical = Utils.dpToPxRounded(6);
        // Width falls back from the laid-out width to the measured width to the display width. If
        // all are 0 the sheet is not shown.
        int width = mainLayout.getWidth();
        if (width == 0) {
            width = mainLayout.getMeasuredWidth();
            if (width == 0) {
                width = Utils.displaySize.x;
            }
        }
        if (width == 0) return;
        // Kept as a float so the column division below is done in floating point.
        final float selectorSize = Utils.dpToPxInt(108);
        // Each cell is 108 dp plus 6 dp on each side, after 20 dp for margins. At density 3 and
        // 1080 px wide: (1080-60)/(324+36) = 2.83, which gives 2 columns.
        int columns = (int) ((width - Utils.dpToPxRounded(20)) / (selectorSize + paddingHorizontal * 2));
        final int displayColumns = Utils.clampInt(columns, 1, 3); //at least one column, no more than 3
        final GridLayoutManager addOptionsLayoutManager = new GridLayoutManager(getContext(), displayColumns == 0 ? 1 : displayColumns);
        adapter.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            }
        });
        // Row 0 is the title and spans the full row; each option takes one column.
        addOptionsLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) return displayColumns;
                return 1;
            }
        });
        adapter.setLayoutManager(addOptionsLayoutManager);
        // The list gets 10 dp margins on the left, right and bottom, and no top margin.
        ViewGroup.MarginLayoutParams adapterLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margins = Utils.dpToPxRounded(10);
        adapterLayoutParams.leftMargin = margins;
        adapterLayoutParams.rightMargin = margins;
        adapterLayoutParams.bottomMargin = margins;
        adapter.setLayoutParams(adapterLayoutParams);
        adapter.setSelectorRadius(Utils.dpToPxRounded(16));
        adapter.setSelectorDrawableColor(ThemeColors.getColor(ThemeColors.LIST_SELECTOR));
        adapter.setInstantClick(true);
        // A tap passes the sheet along so the handler can close it after forwarding the choice.
        adapter.setOnItemClickListener((itemView, position) -> onAccessSheetItemClick(addItemSheet, itemView, position));
        adapter.setAdapter(new RecyclerAdapters.AdapterDelegate() {
            @Override
            public int getItemCount() {
                return addOptionIcons.length + 1; //also account for the sheet title
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
                // Type 1 is the 40 dp title row; every other type builds a square cell with the
                // icon above a label of at most two lines.
                if (vt == 1) {
                    TextView tv = new TextView(parent.getContext());
                    tv.setTypeface(Fonts.labelTypeface());
                    tv.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    tv.setText(R.string.create_brivovia_sheet_title);
                    tv.setPadding(0, 0, 0, Utils.dpToPxRounded(6));
                    tv.setLayoutParams(new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(40)));
                    return new ItemViewHolder(tv);
                }
                SquareFrameLayout l = new SquareFrameLayout(parent.getContext());
                AppCompatTextView tv = new AppCompatTextView(parent.getContext());
                l.addView(tv, LayoutParamsFactory.createFrame(-2, -2, Gravity.CENTER, Utils.dpToPxRounded(6), 0, Utils.dpToPxRounded(6), 0));
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setCompoundDrawablePadding(Utils.dpToPxRounded(8));
                tv.setTypeface(Fonts.labelTypeface());
                tv.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
                tv.setMaxLines(2);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                l.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new ItemViewHolder(l);
            }

            @Override
            public int getItemViewType(int position) {
                // Position 0 is the title (type 1), and isEnabled below enables only type 2 rows.
                if (position == 0) return 1;
                return 2;
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                return holder.getItemViewType() == 2;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                View view = holder.itemView;
                if (view instanceof SquareFrameLayout) {
                    TextView tv = (TextView) ((SquareFrameLayout) view).getChildAt(0);
                    // The adapter position is shifted by one because row 0 is the title; option
                    // index 0 is at position 1.
                    tv.setText(addOptions[position - 1]); //first option is not a brivovia
                    final int resIcon = addOptionIcons[position - 1];
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, resIcon, 0, 0);
                    int color = ContextCompat.getColor(tv.getContext(), addColorOptions[position - 1]);
                    // The top compound drawable is mutated before tinting so the shared icon
                    // resource keeps its own color elsewhere.
                    tv.getCompoundDrawables()[1].mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    // ANDing with 0x15ffffff keeps the RGB and sets the alpha to 0x15 (about 8%),
                    // giving a faint tile in the option's color.
                    holder.itemView.setBackground(ThemeColors.createRoundedDrawable(Utils.dpToPxRounded(16), color & 0x15ffffff));
                }
            }
        });
        // Styling waits for the show listener, when the sheet's container view and window exist.
        addItemSheet.setOnShowListener(dialog -> styleAccessSheet(dialog));
        addItemSheet.setContentView(adapter);
        addItemSheet.show();
    }

    @Override
    public void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested
        // before that. A grant needs no follow-up, hence noOp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RuntimePermissions.withFragment(this).setPermissions(
                    Manifest.permission.POST_NOTIFICATIONS).onGranted(MainFragment::noOp).
                    setRationale(getString(R.string.permission_post_notifications_desc), R.drawable.outline_notifications_black_48)
                    .setDeniedMessage(getString(R.string.permission_permanent_refuse_desc)).request();
        }
    }

    private static void noOp() {

    }

    private void onAccessSheetItemClick(BottomSheetDialog addItemSheet, View itemView, int position) {
        // Subtracts one for the title row so the presenter gets the option index, then closes the
        // sheet.
        presenter.onBottomSheetChoice(position - 1); //the first item is not a brivovia
        addItemSheet.dismiss();
    }

    @Override
    public void selectDiscussionsTab() {
        // Goes through the bottom bar, so the same listener path runs as for a tap.
        mainLayout.bottomNav.setSelectedItemId(R.id.navigation_discusses);
    }

    public void setContactsBadge(Integer i) {
        // Same rule as showUnreadCount: only a positive count shows the badge.
        firstBadge.setVisibility(i > 0 ? View.VISIBLE : View.GONE);
        if (firstBadge.getVisibility() == View.GONE) return;
        firstBadge.setText(String.valueOf(i));
    }

    private void styleAccessSheet(DialogInterface dialogInterface) {
        BottomSheetDialog sheet = (BottomSheetDialog) dialogInterface;
        // design_bottom_sheet is the Material container view inside BottomSheetDialog.
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);

        // Only a light theme recolors the sheet and its window's navigation bar to the window
        // background.
        if (!presenter.isDarkTheme()) {
            int sheetBackground = ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND);
            if (bottomSheet != null) {
                bottomSheet.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(sheetBackground, PorterDuff.Mode.SRC_IN));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = sheet.getWindow();
                if (window != null) {
                    window.setNavigationBarColor(sheetBackground);
                    KeyboardUtils.styleNavigationBar(window);
                    KeyboardUtils.styleDialogWindow(window);
                }
            }
        }
        // The sheet opens fully expanded so every option shows without dragging.
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @SuppressLint("RestrictedApi")
    private void updateMenuFor(Fragment fragment) {
        // The toolbar menu is cleared first, then filled by calling the tab fragment's
        // onCreateOptionsMenu directly. A fragment not yet added leaves it empty. Anything thrown
        // is only printed, leaving whatever items were already added.
        mainLayout.toolbar.getMenu().clear();
        try {
            if (fragment.isAdded()) {
                fragment.onCreateOptionsMenu(mainLayout.toolbar.getMenu(), new MenuInflater(getActivity()));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void openLocationSourceSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Gives the FAB icon for each tab; brivovia and stories share the add icon. An id outside the
     * five tabs throws IllegalArgumentException.
     */
    private int tabIcon(int i) {
        if (i == R.id.navigation_contacts) {
            return R.drawable.outline_person_add_white_24;
        } else if (i == R.id.navigation_brivovia || i == R.id.navigation_stories) {
            return R.drawable.ic_add_white_24dp;
        } else if (i == R.id.navigation_discusses) {
            return R.drawable.outline_edit_white_24;
        } else if (i == R.id.navigation_calls) {
            return R.drawable.ic_action_new_call;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Maps a bottom-bar id to its tab fragment, which can be null before the fields are set or
     * restored. Any other id throws IllegalStateException.
     */
    private Fragment fragmentForTab(int i) {
        if (i == R.id.navigation_contacts) {
            return contactsFragment;
        } else if (i == R.id.navigation_brivovia) {
            return brivoviaFragment;
        } else if (i == R.id.navigation_discusses) {
            return discussesFragment;
        } else if (i == R.id.navigation_stories) {
            return storiesFragment;
        } else if (i == R.id.navigation_calls) {
            return callsFragment;
        } else {
            throw new IllegalStateException();
        }
    }

    private void applyThemeColors() {
        FragmentActivity host = getActivity();
        // A host that implements ThemeHost gets this fragment registered as its theme listener.
        if (host instanceof ThemeHost) {
            ((ThemeHost) host).setThemeListener(this);
        }
        // getToolbarColors gives status bar color at index 0 and navigation bar color at index 1.
        int[] colors = getToolbarColors();
        applyStatusBarColor(colors[0]);
        applyNavigationBarColor(colors[1]);
        // The badges must already exist, so this can run only after onViewCreated;
        // bindLightThemeSwitch reaches it only once the switch is found there.
        styleBadgeBackground(secondBadge.getBackground());
        styleBadgeBackground(firstBadge.getBackground());
        styleBadgeBackground(thirdBadge.getBackground());
    }

    private void styleBadgeBackground(Drawable badge) {
        // Only GradientDrawable backgrounds are styled. A dark theme uses a white 1.5 dp stroke
        // and an amber fill; a light theme strokes with the bottom bar color and fills with the
        // badge color.
        if (badge instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) badge;
            shape.setStroke(Utils.dpToPxRounded(1.5f), presenter.isDarkTheme() ? Color.WHITE : ThemeColors.getColor(ThemeColors.BOTTOM_BAR));
            shape.setColor(presenter.isDarkTheme() ? 0xFFFFB300 : ThemeColors.getColor(ThemeColors.BADGE_BACKGROUND));
            shape.invalidateSelf();
        }
    }

    @Override
    public void openSetupPrompt() {
        openFragment(new SetupPromptFragment());
    }

    @Override
    public void showAlertCount(Integer notificationsCount) {
        // Same rule as the other badges: only a positive count shows the badge.
        thirdBadge.setVisibility(notificationsCount > 0 ? View.VISIBLE : View.GONE);
        if (thirdBadge.getVisibility() == View.GONE) return;
        thirdBadge.setText(String.valueOf(notificationsCount));
    }

    @Override
    public void reloadBrivoviaFeed() {
        // Does nothing when the feed fragment was never set.
        if (brivoviaFragment != null) {
            brivoviaFragment.reloadFeed();
        }
    }

    @Override
    public void showBrivoviaLink(String url) {
        // Copy is the positive button, share is neutral and cancel is negative; both copy and
        // share get the same URL.
        DialogBuilder.create(getActivity()).setTitle(R.string.newly_created_brivovia_link).setMessage(url).setPositiveButton(R.string.copy_link, (dialog, which) -> copyLink(url, dialog, which)).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.share_link, (dialog, which) -> shareLink(url, dialog, which)).show();
    }

    @Override
    public void confirmCall(boolean withVideo, Runnable runnable) {
        (!withVideo ? RuntimePermissions.withFragment(this).setDeniedMessage(getString(R.string.requires_call_permissions)).setPermissions(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE
        ) : RuntimePermissions.withFragment(this).setDeniedMessage(getString(R.string.requires_call_permissions)).setPermissions(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE
        )).onGranted(runnable).request();
    }

    @Override
    public boolean onBackPressed() {
        // Back steps, in order: close the open drawer, collapse an expanded toolbar action view,
        // return to the discusses tab. Only when none applies does it return false and leave the
        // press to the host.
        if (mainLayout != null && mainLayout.isDrawerOpen(Gravity.START)) {
            mainLayout.closeDrawer(Gravity.START);
            return true;
        } else {
            if (mainLayout != null && mainLayout.toolbar.hasExpandedActionView()) {
                mainLayout.toolbar.collapseActionView();
                return true;
            }

            if (mainLayout != null && selectedTab != R.id.navigation_discusses) {
                mainLayout.bottomNav.setSelectedItemId(R.id.navigation_discusses);
                return true;
            }
        }
        return false;
    }

    @Override
    public void showStoryTypeMenu(Consumer<Integer> cons) {
        // The consumer gets the position of the chosen row.
        MenuBottomSheet menu = new MenuBottomSheet(getActivity(), R.menu.main_storie_add_menu);
        menu.setOnPositionSelected(cons);
        menu.setTitle(R.string.create_a_story);
        menu.show();
    }

    @Override
    public Activity getHostActivity() {
        return requireActivity();
    }

    @Override
    protected int[] getToolbarColors() {
        // A light theme takes its status and navigation colors from ThemeColors; a dark theme uses
        // the app's primary and accent colors.
        if (!presenter.isDarkTheme()) {
            return new int[]{ThemeColors.getColor(ThemeColors.STATUS_BAR), ThemeColors.getColor(ThemeColors.BOTTOM_BAR)};
        } else {
            return new int[]{ColorUtils.getColor(R.color.colorPrimary), ColorUtils.getColor(R.color.colorAccent)};
        }
    }

    @Override
    public void onCallInfoClicked(AvatarHost image, ActiveCall call, int position) {
        presenter.onDiscussClick(image, call, position);
    }

    @Override
    public void onCallCountChanged(int count) {
        // The call log's count goes to the presenter as its unread count.
        presenter.setUnreadCount(count);
    }

    /**
     * A DrawerLayout root whose content is a coordinator, with the drawer at START. The
     * coordinator holds the app bar, a column with the audio banner and fragment container, a
     * shadow strip, the bottom bar and the FAB. System bar colors go to the coordinator, and this
     * view draws scrims over the inset padding.
     */
    private static class MainLayout extends DrawerLayout implements SystemBarColorTarget {
        private final Toolbar toolbar;
        private final AppBarLayout appBar;
        private final View shadowView;
        private final BottomNavigationView bottomNav;
        private final LinearLayout contentLayout;
        private final TextView titleView;
        private final FrameLayout fragmentContainer;
        private final CallBannerView audioBanner;
        private final DrawerNavView drawer;
        private final InsetsAwareCoordinatorLayout coordinator;
        private final FAB fab;

        private final Paint paint = new Paint();

        public MainLayout(Context context) {
            super(context);
            setId(R.id.main_ui);
            // Returning false from hasOverlappingRendering on these views lets alpha changes skip
            // an offscreen layer.
            coordinator = new InsetsAwareCoordinatorLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(coordinator, new DrawerLayout.LayoutParams(-1, -1));
            drawer = new DrawerNavView(context);
            drawer.setId(R.id.main_drawer);
            DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(-2, -1);
            lp.gravity = Gravity.START;
            addView(drawer, lp);

            appBar = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            CoordinatorLayout.LayoutParams appBarParams = new CoordinatorLayout.LayoutParams(-1, -2);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // canDrag returns false, so a touch on the app bar itself cannot drag it.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            appBarParams.setBehavior(behavior);

            coordinator.addView(appBar, appBarParams);
            // The toolbar and its popups use the light AppCompat overlay theme.
            toolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(R.drawable.outline_menu_black_24);
            titleView = new TextView(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            } else {
                titleView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            }
            ActionBar.LayoutParams titleParams = new Toolbar.LayoutParams(-2, -2);
            titleView.setTypeface(Fonts.titleTypeface());
            // The title is a separate TextView centered in the toolbar, not the toolbar's own
            // title.
            titleParams.gravity = Gravity.CENTER;
            toolbar.addView(titleView, titleParams);
            AppBarLayout.LayoutParams toolbarParams = new AppBarLayout.LayoutParams(-1, KeyboardUtils.getToolbarHeight(context));
            // 16 is SCROLL_FLAG_SNAP on its own; the SCROLL bit (1) is not set.
            toolbarParams.setScrollFlags(16);
            appBar.addView(toolbar, toolbarParams);
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            audioBanner = new CallBannerView(context);
            contentLayout.addView(audioBanner, LayoutParamsFactory.createLinear(-1, Utils.dpToPxRounded(40)));
            // The 40 dp audio banner starts hidden above the fragment container.
            audioBanner.setVisibility(View.GONE);
            fragmentContainer = new FrameLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            fragmentContainer.setId(R.id.fragment_container);
            contentLayout.addView(fragmentContainer, LayoutParamsFactory.createLinear(-1, -1));
            CoordinatorLayout.LayoutParams coordinatorParams = new CoordinatorLayout.LayoutParams(-1, -1);
            // 48 is Gravity.TOP. The bottom margin equals the bottom bar height so content ends
            // above the bar, and ScrollingViewBehavior places the column below the app bar.
            coordinatorParams.gravity = 48;
            coordinatorParams.bottomMargin = KeyboardUtils.getBottomBarHeight(context);
            coordinatorParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            coordinator.addView(contentLayout, coordinatorParams);

            shadowView = new View(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // A 5 dp gradient, from 0x2f000000 at the bottom to transparent at the top. Its margin
            // is one pixel less than the bar height, so it overlaps the bar's top edge by one
            // pixel.
            shadowView.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x2f000000, 0x00000000}));

            CoordinatorLayout.LayoutParams shadowLayoutParams = new CoordinatorLayout.LayoutParams(-1, Utils.dpToPxRounded(5));
            shadowLayoutParams.gravity = Gravity.BOTTOM;
            shadowLayoutParams.bottomMargin = KeyboardUtils.getBottomBarHeight(context) - 1;
            coordinator.addView(shadowView, shadowLayoutParams);
            bottomNav = new BottomNavigationView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            CoordinatorLayout.LayoutParams bottomNavParams = new CoordinatorLayout.LayoutParams(-1, -2);
            bottomNavParams.gravity = Gravity.BOTTOM;
            coordinator.addView(bottomNav, bottomNavParams);
            // Mode 1 is LABEL_VISIBILITY_LABELED, so every item shows its label.
            bottomNav.setLabelVisibilityMode(1);
            fab = new FAB(context);
            fab.setClickable(true);
            CoordinatorLayout.LayoutParams fabLayoutParams = new CoordinatorLayout.LayoutParams(-2, -2);
            fabLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
            fabLayoutParams.rightMargin = Utils.dpToPxRounded(16);
            fabLayoutParams.setBehavior(new FAB.Behavior(context));
            // The FAB sits 16 dp from the edges, plus the bottom bar height so it clears the bar.
            fabLayoutParams.bottomMargin = Utils.dpToPxRounded(16) + KeyboardUtils.getBottomBarHeight(context);

            coordinator.addView(fab, fabLayoutParams);
            // Colors are applied once at construction, and again through refreshLayout on theme
            // changes.
            applyColors();
        }

        private void applyColors() {
            appBar.setBackgroundColor(ThemeColors.getColor(ThemeColors.APP_BAR));
            // Icons are mutated before tinting so shared drawable resources elsewhere are not
            // recolored.
            if (toolbar.getNavigationIcon() != null) {
                toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.TOOLBAR_ICON), PorterDuff.Mode.SRC_IN));
            }
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                MenuItem item = toolbar.getMenu().getItem(i);
                if(item.getIcon() != null) {
                    item.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.TOOLBAR_ICON), PorterDuff.Mode.SRC_IN));
                }
            }
            titleView.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
            bottomNav.setBackgroundColor(ThemeColors.getColor(ThemeColors.BOTTOM_BAR));
            bottomNav.setItemIconTintList(buildBottomNavTint());
            bottomNav.setItemTextColor(buildBottomNavTint());
            fab.resetTint();
        }

        private ColorStateList buildBottomNavTint() {
            // States are matched in order and the first match wins: disabled, then checked, then
            // the empty catch-all, which must come last.
            final int[] disabledEnabledState = new int[]{-android.R.attr.state_enabled};
            final int[] checkedState = new int[]{android.R.attr.state_checked};
            final int[] defaultState = new int[]{};
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            disabledEnabledState,
                            checkedState,
                            defaultState
                    },
                    new int[]{
                            Color.DKGRAY,
                            ThemeColors.getColor(ThemeColors.TAB_SELECTED),
                            ThemeColors.getColor(ThemeColors.TAB_NORMAL)
                    }

            );
            return colorStateList;
        }

        public void setBackgroundTheme() {
            setBackgroundColor(ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawn after the children, so the scrims cover them. Before API 20 there are no
            // WindowInsets, so none are drawn.
            super.dispatchDraw(canvas);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                return;
            }
            int paddingLeft = coordinator.getPaddingLeft();
            int paddingTop = coordinator.getPaddingTop();
            int paddingBottom = coordinator.getPaddingBottom();
            int paddingRight = coordinator.getPaddingRight();
            // The top scrim (0x0F404040) fills the coordinator's top padding, which comes from the
            // status bar inset, across the width between the side paddings.
            if (paddingTop > 0) {
                paint.setColor(0x0F404040);
                canvas.drawRect(paddingLeft, 0, getWidth() - paddingRight, paddingTop, paint);
            }
            //bottom part
            paint.setColor(0x2B000000);
            // The bottom scrim (0x2B000000) fills the coordinator's bottom padding in the same
            // way.
            if (paddingBottom > 0) {
                canvas.drawRect(paddingLeft, getHeight() - paddingBottom, getWidth() - paddingRight, getHeight(), paint);
            }
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }

        /**
         * Recolors the content views and then the drawer, after a theme change.
         */
        public void refreshLayout() {
            applyColors();
            drawer.applyViewColors();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // The drawer is padded by every system inset, and the coordinator gets the same
            // insets; its result is returned.
            if (insets == null)
                return null;
            drawer.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            return coordinator.onApplyWindowInsets(insets);
        }

        @Override
        public void setNavigationBarColor(int color) {
            // The coordinator stores the color, and invalidate repaints this view.
            coordinator.setNavigationBarColor(color);
            invalidate();
        }

        @Override
        public void setStatusBarColor(int color) {
            coordinator.setStatusBarColor(color);
            invalidate();
        }

        /**
         * The drawer's navigation menu sits under a 152 dp header: a 48 dp avatar, a name and a
         * subtitle, aligned to the bottom, with a 2 px divider drawn at the header's bottom edge.
         */
        static class DrawerNavView extends NavigationView {
            private final com.cyvevo.ondjoss.widget.BadgeView avatarView;
            private final TextView nameView;
            private final LinearLayout header;
            private final int headerSize = Utils.dpToPxRounded(48);
            private final TextView subtitleView;

            public DrawerNavView(Context context) {
                super(context);
                setItemIconPadding(Utils.dpToPxRounded(32));
                setItemHorizontalPadding(Utils.dpToPxRounded(16));
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {
                    {
                        setStyle(Paint.Style.FILL_AND_STROKE);
                    }
                };
                header = new LinearLayout(context) {
                    @Override
                    public boolean hasOverlappingRendering() {
                        return false;
                    }

                    @Override
                    protected void onDraw(Canvas canvas) {
                        // onDraw runs because applyViewColors gives the header a background; the
                        // divider color is read on every draw, so it follows theme changes.
                        super.onDraw(canvas);
                        paint.setColor(ThemeColors.getColor(ThemeColors.DIVIDER));
                        canvas.drawRect(0, getHeight() - 2, getWidth(), getHeight(), paint);
                    }
                };

                header.setOrientation(LinearLayout.VERTICAL);
                int pad16 = Utils.dpToPxRounded(16);
                header.setPadding(pad16, pad16, pad16, pad16);
                header.setLayoutParams(LayoutParamsFactory.create(-1, Utils.dpToPxRounded(152)));
                addHeaderView(header);
                header.setGravity(Gravity.BOTTOM);
                avatarView = new com.cyvevo.ondjoss.widget.BadgeView(context, headerSize);
                LinearLayout.LayoutParams avatarParams = LayoutParamsFactory.createLinear(headerSize, headerSize);
                header.addView(avatarView, avatarParams);
                // The margin is set after addView on the same params object, so it applies at the
                // next layout.
                avatarParams.bottomMargin = Utils.dpToPxRounded(16);
                nameView = new TextView(context);
                header.addView(nameView, LayoutParamsFactory.createLinear(-1, -2));
                nameView.setTypeface(Fonts.nameTypeface());
                nameView.setTextSize(20);
                subtitleView = new TextView(context);
                LinearLayout.LayoutParams subtitleParams = LayoutParamsFactory.createLinear(-1, -2);
                subtitleParams.bottomMargin = Utils.dpToPxRounded(4);
                header.addView(subtitleView, subtitleParams);
                subtitleView.setTypeface(Fonts.subtitleTypeface());
                subtitleView.setTextSize(14);
                applyViewColors();
            }

            private void applyViewColors() {
                setBackgroundColor(ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));
                header.setBackgroundColor(ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));
                setItemIconTintList(buildTint(ThemeColors.getColor(ThemeColors.DRAWER_ICON)));
                setItemTextColor(buildTint(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT)));
                nameView.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
                subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.SECONDARY_TEXT));
            }

            /**
             * Disabled items are light gray; every other state uses the given color.
             */
            private ColorStateList buildTint(int color) {
                return new ColorStateList(new int[][]{
                        new int[]{
                                -android.R.attr.state_enabled,
                        },
                        new int[]{}
                },
                        new int[]{
                                Color.LTGRAY,
                                color,
                        });
            }

            /**
             * Covers top-level items and one level of submenu items, setting each title's span to
             * the label typeface. It must run after the menu is inflated.
             */
            private void boldAllMenuTitles() {
                Menu m = getMenu();
                for (int i = 0; i < m.size(); i++) {
                    MenuItem item = m.getItem(i);
                    Menu sub = item.getSubMenu();

                    if (sub != null && sub.size() > 0) {
                        for (int j = 0; j < sub.size(); j++) {
                            boldMenuTitle(sub.getItem(j));
                        }
                    }
                    boldMenuTitle(item);
                }
            }

            private void boldMenuTitle(MenuItem item) {
                CharSequence title = item.getTitle();
                // The span covers the whole title and is inclusive at both ends.
                SpannableString s = new SpannableString(title);
                s.setSpan(new TypefaceSpan(Fonts.labelTypeface()), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                item.setTitle(s);
            }

            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        }
    }
}
