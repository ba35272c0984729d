/*
 * Builds and runs a profile screen whose whole view tree is created in code: a collapsing app bar
 * holding the avatar header and toolbar, a settings list below it, and a camera button anchored to
 * the app bar. ProfilePicturePresenter, created in onCreate, drives the screen. Menu items, header
 * clicks and button clicks are forwarded to the presenter. The presenter calls back through the
 * ProfilePictureView methods implemented here to fill in user data, toggle loading, show dialogs
 * and open other screens. onViewCreated ends with presenter.updateCurrentUser, so every view and
 * listener already exists when data starts to arrive.
 */
package app.profile;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.TextInputDialog;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.InsetsAwareCoordinatorLayout;

import app.chat.message.User;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import app.chat.MediaViewer;
import app.chat.SuggestionDefaults;
import app.chat.DefaultListCallback;
import app.chat.Suggestion;

import app.base.BackHandler;

import app.util.ColorUtils;
import app.util.Utils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Fonts;

import app.phoneverify.PhoneVerificationFragment;

import app.base2.ToolbarFragment;
import app.security.SecurityFragment;
import app.lock.LockActivity;
import app.chatsettings.ChatSettingsFragment;
import app.sounds.SoundsFragment;
import app.storage3.StorageFragment;
import about.AboutFragment;
import app.privacy.PrivacyFragment;
import deleteaccount.DeleteAccountFragment;
import dialogs.DeleteDialog;
import app.payments2.PaymentMethodsFragment;
import app.settings2.SettingsFragment;
import app.username.UsernameFragment;
import photopicker.PhotoPickerFragment;

public class ProfileFragment extends ToolbarFragment implements ProfilePictureView, BackHandler {
    private CollapsingToolbarLayout collapsingToolbar;
    private CoordinatorLayout coordinator;
    private FrameLayout headerFrame;
    private ImageView avatarView;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    /**
     * Stays null until showUserInfo runs; setPhoneText, setNameText and setUsernameText
     * dereference it.
     */
    private SettingsAdapter adapter;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    /**
     * Created in onCreate, before onCreateView and onViewCreated, which both use it.
     */
    private ProfilePicturePresenter presenter;

    /**
     * Called from the cancel button listener in showEditNameDialog; it only dismisses the dialog
     * and ignores the view argument.
     */
    private static void dismissDialog(TextInputDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Called from the confirm button listener; the consumer gets the dialog itself, so reading the
     * input and closing the dialog are left to it.
     */
    private static void acceptDialog(Consumer consumer, TextInputDialog dialog, View v) {
        consumer.accept(dialog);
    }

    // Prefixes the title with an icon span; a non-zero color tints both text and icon.
    private CharSequence buildMenuTitle(CharSequence title, int iconDrawableId, int color) {
        // setBounds to the intrinsic size is needed because ImageSpan draws the drawable at its
        // bounds, and a fresh drawable's bounds may be empty.
        Drawable icon = ContextCompat.getDrawable(requireActivity(), iconDrawableId);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        // The four leading spaces give the icon span a character to replace and leave a gap before
        // the text; the span covers index 0 to 1, so the title itself stays untouched.
        SpannableStringBuilder ssb = SpannableStringBuilder.valueOf("    " + title);
        // A color of exactly 0 means no tint, so the text and icon keep their default colors.
        if (color != 0) {
            ssb.setSpan(new ForegroundColorSpan(color), 0, ssb.length(), 33);
            // mutate gives this drawable its own state, so the color filter does not reach other
            // drawables loaded from the same resource.
            icon = icon.mutate();
            if (icon != null) {
                icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
        ssb.setSpan(new ImageSpan(icon, 0), 0, 1, 33);
        return ssb;
    }

    /**
     * Static accessors read private fields for the anonymous classes below, which call them with
     * ProfileFragment.this.
     */
    static ImageView getAvatarView(ProfileFragment profileFragment) {
        return profileFragment.avatarView;
    }

    static ProfilePicturePresenter getPresenter(ProfileFragment profileFragment) {
        return profileFragment.presenter;
    }

    static Toolbar getToolbar(ProfileFragment profileFragment) {
        return profileFragment.toolbar;
    }

    /**
     * Passed as the SettingsAdapter callback in showUserInfo; the integer item id goes to
     * presenter.handleAction unchanged.
     */
    private void onLanguageSelected(Integer itemId) {
        presenter.handleAction(itemId);
    }

    /**
     * Listener for the menu item titled change_my_number; it calls
     * presenter.onChangePictureClicked and returns true so the menu treats the click as handled.
     */
    private boolean onChangeNumber(MenuItem item) {
        presenter.onChangePictureClicked();
        return true;
    }

    /**
     * Listener for the disconnect item in the more submenu; it calls presenter.onDeleteClicked.
     */
    private boolean onDisconnect(MenuItem item) {
        presenter.onDeleteClicked();
        return true;
    }

    /**
     * Listener for the delete_account item in the more submenu; it calls
     * presenter.onFullscreenClicked.
     */
    private boolean onDeleteAccount(MenuItem item) {
        presenter.onFullscreenClicked();
        return true;
    }

    private boolean onChangeName(MenuItem item) {
        presenter.onEditNameClicked();
        return true;
    }

    /**
     * Listener for the change_profile_picture item; it calls presenter.onPictureOptionsClicked.
     */
    private boolean onChangePicture(MenuItem item) {
        presenter.onPictureOptionsClicked();
        return true;
    }

    // Pre-scrolls the app bar by a quarter of the avatar height.
    private void expandAppBar() {
        // Runs through appBar.post from onViewCreated, so the avatar has been measured. For
        // example, a 600 px avatar gives a nested pre-scroll of 150 px.
        int height = avatarView.getHeight();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
        // If the app bar has no behavior attached yet, the call is skipped and the header keeps
        // its initial position.
        if (behavior != null) {
            behavior.onNestedPreScroll(coordinator, appBar, null, 0, height / 4, new int[]{0, 0}, 0);
        }
    }

    /**
     * An offset of 0 is the only value that marks the bar as fully expanded; any scroll, however
     * small, clears the flag.
     */
    private static void onAppBarOffsetChanged(AtomicBoolean expanded, AppBarLayout appBarLayout, int i) {
        expanded.set(i == 0);
    }

    /**
     * The first tap on a partly collapsed header only expands it; once it is fully expanded, a tap
     * opens the full picture. The flag starts false, so a tap before any offset callback expands.
     */
    private void onHeaderClick(AtomicBoolean expanded, View v) {
        if (!expanded.get()) {
            appBar.setExpanded(true);
        } else {
            presenter.showPicture();
        }
    }

    private void onFabClick(View v) {
        presenter.showPictureOptions();
    }

    @Override
    public void recreateActivity() {
        requireActivity().recreate();
    }

    /**
     * Returns false because this screen creates and places its own Toolbar inside the collapsing
     * layout in onCreateView.
     */
    public boolean usesDefaultToolbar() {
        return false;
    }

    @Override
    public void openChangeNumber() {
        openFragment(new PhoneVerificationFragment());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        presenter = new ProfilePicturePresenter(this);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void setLoading(boolean loading) {
        // The progress bar's visibility is also what onBackPressed checks, so loading blocks back
        // navigation.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        fab.setEnabled(!loading);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // One foreground color tints every item except delete account, which uses a red that
        // depends on isFeatureEnabled.
        int color = ThemeColors.getColor(ThemeColors.actionBarForeground);
        MenuItem changeNameItem = menu.add(buildMenuTitle(getString(com.cyvevo.ondjoss.R.string.change_my_name), com.cyvevo.ondjoss.R.drawable.outline_edit_white_24, color));
        changeNameItem.setOnMenuItemClickListener(item -> onChangeName(item));
        MenuItem changePictureItem = menu.add(buildMenuTitle(getString(com.cyvevo.ondjoss.R.string.change_profile_picture), com.cyvevo.ondjoss.R.drawable.outline_photo_camera_black_24, color));
        changePictureItem.setOnMenuItemClickListener(item -> onChangePicture(item));
        MenuItem changeNumberItem = menu.add(buildMenuTitle(getString(com.cyvevo.ondjoss.R.string.change_my_number), com.cyvevo.ondjoss.R.drawable.outline_call_black_24, color));
        changeNumberItem.setOnMenuItemClickListener(item -> onChangeNumber(item));
        // The submenu is created with group and item id 3, and its title gets a leading space; its
        // two items are reached only through it.
        SubMenu moreMenu = menu.addSubMenu(3, 3, 0, " " + getString(com.cyvevo.ondjoss.R.string.more));
        MenuItem disconnectItem = moreMenu.add(buildMenuTitle(getString(com.cyvevo.ondjoss.R.string.disconnect), com.cyvevo.ondjoss.R.drawable.round_logout_black_24, color));
        disconnectItem.setOnMenuItemClickListener(item -> onDisconnect(item));
        MenuItem deleteAccountItem = moreMenu.add(buildMenuTitle(getString(com.cyvevo.ondjoss.R.string.delete_account), com.cyvevo.ondjoss.R.drawable.outline_delete_black_24, ColorUtils.getResolvedColor(isFeatureEnabled() ? com.cyvevo.ondjoss.R.color.red_600 : com.cyvevo.ondjoss.R.color.red_900)));
        deleteAccountItem.setOnMenuItemClickListener(item -> onDeleteAccount(item));
        // Clearing the header means the submenu opens as a plain list, without repeating its title
        // above the items.
        moreMenu.clearHeader();
    }

    @Override
    public void openBrivoviaSettings() {
        openFragment(new SettingsFragment());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The coordinator is an anonymous subclass that moves the top system inset onto the
        // toolbar and paints a status bar strip over the content.
        coordinator = new InsetsAwareCoordinatorLayout(getActivity()) {

            // Only set in onApplyWindowInsets; while it stays 0, dispatchDraw draws no strip.
            private int statusBarHeight = 0;

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // The strip is drawn after the children, so it covers whatever scrolls beneath the
                // status bar, between the left and right padding.
                super.dispatchDraw(canvas);
                int i = statusBarHeight;
                if (i > 0) {
                    scrimPaint.setColor(getStatusBarColor());
                    canvas.drawRect(getPaddingLeft(), 0.0f, getWidth() - getPaddingRight(), i, scrimPaint);
                }
            }

            @Override
            @TargetApi(20)
            public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
                // Insets are applied after the view is attached, once onCreateView has assigned
                // the toolbar field, so the accessor finds it here.
                ViewGroup.LayoutParams layoutParams = getToolbar(ProfileFragment.this).getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    // The top inset becomes the toolbar's top margin, not coordinator padding, so
                    // the header image can still extend behind the status bar.
                    this.statusBarHeight = windowInsets.getSystemWindowInsetTop();
                    ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = this.statusBarHeight;
                }
                // Top padding is kept as it is, while left, right and bottom take the matching
                // insets.
                setPadding(windowInsets.getSystemWindowInsetLeft(),
                        getPaddingTop(),
                        windowInsets.getSystemWindowInsetRight(),
                        windowInsets.getSystemWindowInsetBottom());
                // The insets are consumed so child views do not apply them a second time.
                return windowInsets.consumeSystemWindowInsets();
            }
        };
        appBar = new AppBarLayout(new ContextThemeWrapper(coordinator.getContext(), com.cyvevo.ondjoss.R.style.AppTheme_AppBarOverlay));
        coordinator.addView(appBar, new CoordinatorLayout.LayoutParams(-1, -2));
        // The id must be set before the button is anchored to it further down.
        appBar.setId(com.cyvevo.ondjoss.R.id.app_bar);
        collapsingToolbar = new CollapsingToolbarLayout(appBar.getContext());
        AppBarLayout.LayoutParams appBarParams = new AppBarLayout.LayoutParams(-1, -2);
        appBarParams.setScrollFlags(3);
        appBar.addView(collapsingToolbar, appBarParams);
        collapsingToolbar.setContentScrimColor(ThemeColors.primaryColor);
        collapsingToolbar.setExpandedTitleGravity(83);
        collapsingToolbar.setExpandedTitleMarginBottom(Utils.dpToPxRounded(32.0f));
        collapsingToolbar.setExpandedTitleMarginStart(Utils.dpToPxRounded(16.0f));
        collapsingToolbar.setExpandedTitleTextAppearance(com.cyvevo.ondjoss.R.style.TextAppearance_AppCompat_SearchResult_Title);
        collapsingToolbar.setExpandedTitleTypeface(Fonts.getTitleTypeface());
        collapsingToolbar.setCollapsedTitleTypeface(Fonts.getTitleTypeface());
        collapsingToolbar.setTitleEnabled(true);
        headerFrame = new FrameLayout(collapsingToolbar.getContext());
        CollapsingToolbarLayout.LayoutParams headerParams = new CollapsingToolbarLayout.LayoutParams(-1, -2);
        // The header frame and the toolbar get different collapse modes, so the image and the
        // toolbar move differently as the bar collapses.
        headerParams.setCollapseMode(2);
        collapsingToolbar.addView(headerFrame, headerParams);
        headerFrame.setFocusable(true);
        headerFrame.setClickable(true);
        FrameLayout frameLayout = headerFrame;
        // The foreground gives the clickable header the theme's selectable feedback over the
        // avatar.
        frameLayout.setForeground(KeyboardUtils.getSelectableBackground(frameLayout.getContext()));
        CircleImageView avatarImageView = new CircleImageView(headerFrame.getContext());
        headerFrame.addView(avatarImageView, LayoutParamsFactory.createFrameParams(-1, -2));
        avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImageView.setImageResource(com.cyvevo.ondjoss.R.drawable.avatar);
        avatarView = avatarImageView;
        ProgressBar loadingBar = new ProgressBar(headerFrame.getContext());
        headerFrame.addView(loadingBar, LayoutParamsFactory.createFrameParamsWithGravity(-1, -2, 17));
        loadingBar.setVisibility(8);
        // Starts hidden; only setLoading changes it afterwards.
        progressBar = loadingBar;
        // Shadows at the bottom and top of the header image.
        for (int i = 0; i < 2; i++) {
            View view = new View(headerFrame.getContext());
            // The first shadow is 90 dp tall and the second 80 dp, from 90 minus i times 10.
            headerFrame.addView(view, LayoutParamsFactory.createFrameParamsWithGravity(-1, Utils.dpToPxRounded(90 - i * 10), i == 0 ? 80 : 48));
            view.setBackgroundResource(com.cyvevo.ondjoss.R.drawable.setting_image_bottom_shadow);
            if (i == 1) {
                // Rotation flips the same gradient drawable so the top shadow fades in the
                // opposite direction.
                view.setRotation(180.0f);
            }
        }
        toolbar = new Toolbar(appBar.getContext());
        CollapsingToolbarLayout.LayoutParams toolbarParams = new CollapsingToolbarLayout.LayoutParams(-1, KeyboardUtils.getActionBarSize(toolbar.getContext()));
        toolbarParams.setCollapseMode(1);
        collapsingToolbar.addView(toolbar, toolbarParams);
        toolbar.setContentInsetStartWithNavigation(Utils.dpToPxRounded(68.0f));
        // The popup theme for the toolbar's overflow menu depends on the same isFeatureEnabled
        // switch as the delete account color.
        toolbar.setPopupTheme(isFeatureEnabled() ? com.cyvevo.ondjoss.R.style.ThemeOverlay_AppCompat_Light : com.cyvevo.ondjoss.R.style.ThemeOverlay_AppCompat_Dark);
        toolbar.setId(com.cyvevo.ondjoss.R.id.toolbar);
        recyclerView = new RecyclerView(coordinator.getContext());
        CoordinatorLayout.LayoutParams listParams = new CoordinatorLayout.LayoutParams(-1, -2);
        // ScrollingViewBehavior places the list below the app bar and links its scrolling to the
        // bar's collapse.
        listParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        coordinator.addView(recyclerView, listParams);
        fab = new FloatingActionButton(coordinator.getContext());
        CoordinatorLayout.LayoutParams fabParams = new CoordinatorLayout.LayoutParams(-2, -2);
        int margin = Utils.dpToPxRounded(16.0f);
        fabParams.bottomMargin = margin;
        fabParams.rightMargin = margin;
        fabParams.topMargin = margin;
        fabParams.leftMargin = margin;
        // Anchoring to the app bar makes the button follow the bar's edge as it collapses.
        fabParams.setAnchorId(com.cyvevo.ondjoss.R.id.app_bar);
        fabParams.gravity = 8388693;
        coordinator.addView(fab, fabParams);
        fab.setImageResource(com.cyvevo.ondjoss.R.drawable.ic_camera_alt_white_24dp);
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeColors.getColor(ThemeColors.fabBackground)));
        fab.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        return coordinator;
    }

    @Override
    public void showUserInfo(User user) {
        // The expanded title comes from getPseudo; setNameText later replaces it with the edited
        // name.
        collapsingToolbar.setTitle(user.getPseudo());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter exists only from here on. setNameText, setPhoneText and setUsernameText
        // use it, so they must come after showUserInfo.
        recyclerView.setAdapter(adapter = new SettingsAdapter(user, this::onLanguageSelected));
        showUserDetails(user);
    }

    @Override
    public void openSecurity(boolean locked) {
        // Runs on both branches, so this screen is popped before the next screen opens.
        navigateBack();
        if (locked) {
            // When locked, the lock screen is opened with a request type and an Intent aimed at
            // SecurityFragment, passed as the next step to run.
            Intent intent = new Intent(getActivity(), SecurityFragment.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lock_activity.extra_request_type", 2);
            bundle.putParcelable("lock_activity.next_intent", intent);
            openFragmentWithArgs(new LockActivity(), bundle);
        } else {
            openFragment(new SecurityFragment());
        }
    }

    @Override
    public void showPictureViewer(String url, String title) {
        // The viewer is a shared instance, so it is attached to the current activity before every
        // open.
        MediaViewer.getInstance().attachActivity(requireActivity());
        MediaViewer.getInstance().openSingle(SuggestionDefaults.createSuggestion(url), new DefaultListCallback() {
            @Override
            public void onItemChanged(Suggestion suggestion, int i, boolean visible) {
                // The avatar's alpha follows the visible flag, so it is either fully shown or
                // fully hidden while the viewer runs.
                ProfileFragment.getAvatarView(ProfileFragment.this).setAlpha(visible ? 1.0f : 0.0f);
            }

            @Override
            public boolean isLoading() {
                return true;
            }

            @Override
            public boolean onTouchTarget(Suggestion suggestion, int position, Rect target, int[] imageI, Rect thumb) {
                int[] location = new int[2];
                // The target rectangle is the avatar's on-screen bounds; for example, an avatar at
                // (0, 120) sized 400 by 300 gives left 0, top 120, right 400, bottom 420.
                ProfileFragment.getAvatarView(ProfileFragment.this).getLocationOnScreen(location);
                target.left = location[0];
                target.top = location[1];
                target.right = target.left + ProfileFragment.getAvatarView(ProfileFragment.this).getWidth();
                target.bottom = target.top + ProfileFragment.getAvatarView(ProfileFragment.this).getHeight();
                return true;
            }

            @Override
            public Drawable getIcon(Suggestion suggestion, int position) {
                // Returns whatever the avatar shows now, the placeholder or the loaded bitmap.
                return ProfileFragment.getAvatarView(ProfileFragment.this).getDrawable();
            }
        }, title);
    }

    @Override
    public void setPhoneText(String phone) {
        // Needs the adapter from showUserInfo; called earlier, it would throw on the null field.
        adapter.setPhone(phone);
    }

    @Override
    public void openChatSettings() {
        openFragment(new ChatSettingsFragment());
    }

    @Override
    public void showEditNameDialog(String name, Consumer<TextInputDialog> consumer) {
        TextInputDialog textInputDialog = new TextInputDialog(getActivity());
        // The current name is prefilled, and select-all-on-focus combined with requestFocus lets
        // typing replace it at once.
        textInputDialog.getInput().setText(name);
        textInputDialog.getInput().setMaxLines(1);
        textInputDialog.getInput().setSingleLine();
        textInputDialog.getInput().setSelectAllOnFocus(true);
        textInputDialog.getInput().requestFocus();
        textInputDialog.getCancelButton().setOnClickListener(v -> dismissDialog(textInputDialog, v));
        // Confirm does not dismiss the dialog here; the consumer decides what happens to it.
        textInputDialog.getConfirmButton().setOnClickListener(v -> acceptDialog(consumer, textInputDialog, v));
        textInputDialog.show();
    }

    @Override
    public void setNameText(String name) {
        // The name goes to both places it appears: the collapsing title and the list row.
        collapsingToolbar.setTitle(name);
        adapter.setName(name);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Posting defers the pre-scroll until after layout, when the avatar height is known.
        appBar.post(() -> expandAppBar());
        // AtomicBoolean serves as a mutable holder that both lambdas can capture, since captured
        // locals must be effectively final.
        final AtomicBoolean expanded = new AtomicBoolean();
        appBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, i) -> onAppBarOffsetChanged(expanded, appBarLayout, i));
        headerFrame.setOnClickListener(view2 -> onHeaderClick(expanded, view2));
        applyStatusBarColor(721420288);
        fab.setOnClickListener(view3 -> onFabClick(view3));
        // Only light themes override the scrim and title colors with the action bar theme colors;
        // dark themes keep the primaryColor scrim set in onCreateView.
        if (!presenter.isDarkTheme()) {
            collapsingToolbar.setContentScrimColor(ThemeColors.getColor(ThemeColors.actionBarBackground));
            collapsingToolbar.setStatusBarScrimColor(ThemeColors.getColor(ThemeColors.actionBarBackground));
            collapsingToolbar.setExpandedTitleColor(ThemeColors.getColor(ThemeColors.actionBarForeground));
            collapsingToolbar.setCollapsedTitleTextColor(ThemeColors.getColor(ThemeColors.actionBarForeground));
        }
        // Runs last, so the presenter only refreshes once every view and listener above is in
        // place.
        presenter.updateCurrentUser();
    }

    @Override
    public void openSounds() {
        openFragment(new SoundsFragment());
    }

    @Override
    public void showUserDetails(User user) {
        // With a null URL nothing is loaded, and the avatar keeps its current image, the default
        // avatar resource at first.
        if (user.getPictureUrl() != null) {
            com.bumptech.glide.Glide.with(this).asBitmap().load(user.getPictureUrl())
                    .placeholder(com.cyvevo.ondjoss.R.drawable.avatar).into(new com.bumptech.glide.request.target.ImageViewTarget<Bitmap>(avatarView) {
                @Override
                protected void setResource(Bitmap bitmap) {
                    // The loaded bitmap is shown in the avatar and also handed to the presenter,
                    // which keeps its own reference.
                    getAvatarView(ProfileFragment.this).setImageBitmap(bitmap);
                    getPresenter(ProfileFragment.this).setAvatarBitmap(bitmap);
                }
            });
        }
    }

    @Override
    public void setUsernameText(String username) {
        adapter.setUsername(username);
    }

    @Override
    public void showLogoutDialog() {
        DeleteDialog.show(requireActivity());
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle result) {
        // The base class handles the result first, then the presenter gets the same request code,
        // flag and bundle.
        super.onDataReceived(requestCode, success, result);
        presenter.handleCaptureResult(requestCode, success, result);
    }

    @Override
    public void openStorage() {
        openFragment(new StorageFragment());
    }

    @Override
    public void openPhotoCrop(int titleRes, boolean hasDelete) {
        // 13103 is the request code for the square crop; results come back through onDataReceived
        // with a request code that the presenter checks.
        PhotoPickerFragment.launchSquareCrop(titleRes, hasDelete, this, 13103);
    }

    @Override
    public void openPaymentMethods() {
        openFragment(new PaymentMethodsFragment());
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while setLoading(true) keeps the progress bar visible; then a
        // please-wait message is shown. Otherwise false lets the host handle back.
        if (progressBar.getVisibility() != 0) {
            return false;
        }
        showErrorCode(com.cyvevo.ondjoss.R.string.please_wait);
        return true;
    }

    @Override
    public void openAbout() {
        openFragment(new AboutFragment());
    }

    @Override
    public void openPrivacy() {
        openFragment(new PrivacyFragment());
    }

    @Override
    public void openDeleteAccount() {
        openFragment(new DeleteAccountFragment());
    }

    @Override
    public void openUsername() {
        openFragment(new UsernameFragment());
    }

    @Override
    public void showLanguageDialog(String[] names, String[] codes, String current, DialogInterface.OnClickListener onClickListener) {
        DialogBuilder builder = DialogBuilder.create(getActivity());
        builder.setTitle(com.cyvevo.ondjoss.R.string.language);
        // names and codes are parallel arrays; the checked row is the index of current within
        // codes, while the rows show names.
        builder.setSingleChoiceItems(names, Utils.indexOfString(current, codes), onClickListener);
        // A null listener on cancel just closes the dialog without telling anyone.
        builder.setNegativeButton(com.cyvevo.ondjoss.R.string.cancel, null);
        builder.show();
    }

    @Override
    protected int getNavIconColor() {
        // Overrides the base class's navigation icon color with the fixed value -1.
        return -1;
    }
}
