/*
 * Runs the settings screen: a collapsing app bar with the user's avatar and name, a list of
 * settings, and a floating action button, with nearly every user action passed on to a
 * SettingsPresenter. onCreate sets the layout and builds the presenter, then setupViews finds and
 * styles the views and finally calls presenter.load(). The SettingsView methods, such as
 * bindSettings, setProfileTitle and setLoading and the open* methods, update the views or open
 * other screens. Avatars are loaded with Glide, and each loaded bitmap is also passed to
 * presenter.onAvatarLoaded. An AtomicBoolean shared by the app bar offset listener and the avatar
 * click handler tracks whether the header is fully expanded.
 */
package com.cyvevo.ondjoss.ui.settings;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.q.l.f_2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.InputDialog;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.core.view.dialog.ConfirmationDialog;
import com.cyvevo.ondjoss.core.view.image.loader.ThumbnailLoader;
import com.cyvevo.ondjoss.data.db.entity.User;
import com.cyvevo.ondjoss.permission.PermissionHelper;
import com.cyvevo.ondjoss.picker.ImageSource;
import com.cyvevo.ondjoss.ui.lock.LockActivity;
import com.cyvevo.ondjoss.ui.settings.about.AboutSettingActivity;
import com.cyvevo.ondjoss.ui.settings.chat.ChatSettingActivity;
import com.cyvevo.ondjoss.ui.settings.security.SecuritySettingActivity;
import com.cyvevo.ondjoss.ui.settings.sound.SoundSettingActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsActivity extends BaseActivity implements SettingsView, ImageSource.PickerDialogListener {
    /**
     * Its visibility doubles as the busy flag: setLoading toggles it and onBackPressed refuses to
     * leave while it is visible.
     */
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private ImageView avatarView;
    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * Stays null until bindSettings creates it, so setProfileTitle must only run after
     * bindSettings or it throws NullPointerException.
     */
    private SettingsAdapter adapter;
    private SettingsPresenter presenter;

    // Pre-scrolls the app bar by a quarter of the avatar height.
    private void scrollHeader(AppBarLayout appBar, CoordinatorLayout root) {
        // The height is only known after layout, which is why setupViews posts this call; a 200 px
        // avatar gives a pre-scroll of 200 / 4 = 50 px.
        int sMarginBottom = avatarView.getHeight();
        // The cast needs the app bar's CoordinatorLayout params to carry an AppBarLayout.Behavior,
        // otherwise it throws ClassCastException.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).f();
        // The consumed array is a throwaway, and type 0 is a touch scroll, so the header is moved
        // as if the user had dragged it.
        behavior.onNestedPreScroll(root, appBar, null, 0, sMarginBottom / 4, new int[]{0, 0}, 0);
    }

    /**
     * A tap on a collapsed or partly collapsed header only expands it; the presenter hears about
     * the tap only when the header is already fully expanded.
     */
    private void onAvatarClicked(AtomicBoolean expanded, AppBarLayout appBar, View v) {
        if (!expanded.get()) appBar.setExpanded(true);
        else presenter.onAvatarExpandedClicked();
    }

    private void onFabClicked(View v) {
        presenter.onAddClicked();
    }

    private void loadAvatar(File file) {
        // Glide.with on a destroyed activity throws, so this check runs before any Glide call.
        if (isActivityInvalid()) return;

        // A null file falls back to the bundled default avatar, and presenter.onAvatarLoaded is
        // not called for it.
        if (file == null) {
            Glide.with(this)
                    .load(R.drawable.avatar)
                    .into(avatarView);
            return;
        }

        // This cancels any pending request on avatarView, so an older load cannot finish after
        // this one and overwrite it.
        Glide.with(this).clear(avatarView); // clear

        // Like the target in bindSettings, it both shows the bitmap and hands it to the presenter,
        // so the presenter receives the avatar from either source.
        f_2<Bitmap> backupCallback = new f_2<Bitmap>(avatarView) {
            @Override
            protected void s(Bitmap resource) {
                avatarView.setImageBitmap(resource);
                presenter.onAvatarLoaded(resource);
            }
        };

        RequestBuilder<Bitmap> request = Glide.with(this).e();
        request.load(file);
        request.q0(true)
                .j(com.bumptech.glide.load.p.j_2.b)
                .into(backupCallback);
    }

    private void onItemSelected(Integer i) {
        this.presenter.onItemClicked(i);
    }

    @Override
    public void showError(Exception e) {
        this.presenter.onError(e);
    }

    /**
     * runOnUiThread runs at once on the main thread or posts there from any other thread, so
     * loadAvatar always touches the views on the UI thread.
     */
    @Override
    public void onAvatarFileReady(File dst) {
        runOnUiThread(() -> loadAvatar(dst));
    }

    /**
     * The presenter must already exist, because it is read here, and presenter.load() comes last
     * so that later view callbacks find collapsingToolbar, progressBar and fab assigned.
     */
    protected void setupViews() {
        getWindow().getDecorView().setBackgroundColor(ThemeColors.resolveColor(ThemeColors.background));

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        W9().v(true);

        collapsingToolbar = this.findViewById(R.id.collapsing_tb);
        collapsingToolbar.setExpandedTitleTypeface(FontUtils.getTypeface());
        collapsingToolbar.setCollapsedTitleTypeface(FontUtils.getTypeface());

        FrameLayout avatarContainer = this.findViewById(R.id.avatar_iv_container);
        avatarView = this.findViewById(R.id.avatar_iv);
        progressBar = this.findViewById(R.id.progress_bar);

        AppBarLayout bar = findViewById(R.id.app_bar);
        CoordinatorLayout root = findViewById(R.id.root);
        // The call is posted so it runs after layout, when avatarView.getHeight() is no longer 0.
        bar.post(() -> scrollHeader(bar, root));

        // It starts false, so a tap before any offset callback expands the header instead of
        // reaching the presenter.
        AtomicBoolean expanded = new AtomicBoolean();
        // The flag is true only at offset 0, meaning fully expanded; any scrolled position sets it
        // false.
        bar.b((appBarLayout, verticalOffset) -> expanded.set(verticalOffset == 0));

        avatarContainer.setOnClickListener(v -> onAvatarClicked(expanded, bar, v));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
            CollapsingToolbarLayout.LayoutParams p = (CollapsingToolbarLayout.LayoutParams) avatarContainer.getLayoutParams();
            // A negative margin of the navigation bar height pulls the avatar container down by
            // that much, for example -48 for a 48 px bar.
            p.bottomMargin = -WindowUtils.navBarHeight(this);
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::onFabClicked);
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeColors.resolveColor(ThemeColors.accent)));
        fab.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);

        // In dark mode the scrim and title colours from the layout are left unchanged.
        if (!presenter.isDarkMode()) {
            collapsingToolbar.setContentScrimColor(ThemeColors.resolveColor(ThemeColors.scrim));
            collapsingToolbar.setStatusBarScrimColor(ThemeColors.resolveColor(ThemeColors.scrim));
            collapsingToolbar.setExpandedTitleColor(ThemeColors.resolveColor(ThemeColors.titleText));
            collapsingToolbar.setCollapsedTitleTextColor(ThemeColors.resolveColor(ThemeColors.titleText));
        }

        presenter.load();
    }

    @Override
    public void setProfileTitle(String title) {
        collapsingToolbar.setTitle(title);
        adapter.setTitle(title);
    }

    @Override
    public void showFilePicker(String title, String i) {
        // The permission request is the dialog's action, so the storage permission flow starts
        // only from this dialog.
        new ConfirmationDialog(this, title, i, this::requestStoragePermission, new ThumbnailLoader(avatarView, false)).show();
    }

    @Override
    public void showLanguageDialog(String[] languages, String[] values, String selected, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = DialogBuilder.create(this);
        builder.z(R.string.language);
        // The checked row is the index of selected within values, so languages and values must be
        // parallel arrays.
        builder.setSingleChoiceItems(languages, DimenUtils.indexOf(selected, values), listener);
        builder.t(R.string.cancel, null);
        builder.D();
    }

    @Override
    public void saveAvatar(File src, File thumbnail, Bitmap resource) {
        this.presenter.saveAvatar(src, thumbnail, resource);
    }

    @Override
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Tagging the intent with this package lets a browser reuse one tab for every link opened
        // from this app.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the link, it is only logged and the user sees nothing.
            Log.w("URLSpan", "Activity was not found for intent, " + intent.toString());
        }
    }

    @Override
    public void openAbout() {
        startScreen(AboutSettingActivity.class);
        applyScreenTransition();
    }

    @Override
    public void openSecurity(boolean initPin) {
        Intent intent = new Intent(this, SecuritySettingActivity.class);
        // With initPin the security screen is reached through LockActivity.start2 with code 2
        // instead of opening directly; the transition runs in both cases.
        if (initPin) LockActivity.start2(this, intent, 2);
        else startScreen(SecuritySettingActivity.class);
        applyScreenTransition();
    }

    @Override
    public void onSwitchChanged(int i, boolean isChecked) {
        ImageSource.applySwitch(i, isChecked, true, M9());
    }

    public void requestStoragePermission(Runnable callback) {
        PermissionHelper.PermissionRequest request = PermissionHelper.with(this);
        request.permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        // The callback runs only on grant, and that depends on onRequestPermissionsResult
        // forwarding results to PermissionHelper.
        request.onGranted(callback);
        request.start();
    }

    @Override
    public void showInputDialog(String text, e.a.a.e.b<InputDialog> callback) {
        InputDialog dialog = new InputDialog(this);
        dialog.getInput().setText(text);
        dialog.getInput().setMaxLines(1);
        dialog.getInput().setSingleLine();
        dialog.getInput().setSelectAllOnFocus(true);
        dialog.getInput().requestFocus();
        dialog.getCancelButton().setOnClickListener(v -> dialog.dismiss());
        // Confirm does not dismiss the dialog, so closing it is left to the callback, while cancel
        // dismisses it directly.
        dialog.getConfirmButton().setOnClickListener(v -> callback.a(dialog));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while a load is in progress, and a please-wait message is shown
        // instead.
        if (progressBar.getVisibility() == View.VISIBLE) {
            showMessage(R.string.please_wait);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // It has to be created before setupViews, which calls presenter.isDarkMode() and
        // presenter.load().
        this.presenter = new SettingsPresenter(this);
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this, the onGranted callback set in requestStoragePermission would never run.
        PermissionHelper.handleResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onDialogClosed(ImageSource source) {
        presenter.onPickerClosed();
    }

    @Override
    public void openSound() {
        startScreen(SoundSettingActivity.class);
        applyScreenTransition();
    }

    @Override
    public void bindSettings(User user) {
        collapsingToolbar.setTitle(user.getName());

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Each call builds a new adapter and replaces the field, so setProfileTitle afterwards
        // updates this newest adapter.
        list.setAdapter(adapter = new SettingsAdapter(user, this::onItemSelected));

        // With no avatar URL the current image stays in place and the presenter gets no bitmap.
        if (user.getAvatarUrl() != null) {
            RequestBuilder<Bitmap> request = Glide.with(this).e();
            request.load(user.getAvatarUrl());

            f_2<Bitmap> simpleTarget = new f_2<Bitmap>(avatarView) {
                @Override
                protected void s(Bitmap resource) {
                    avatarView.setImageBitmap(resource);
                    presenter.onAvatarLoaded(resource);
                }
            };

            request.i0(R.drawable.avatar).into(simpleTarget);
        }
    }

    @Override
    public void openChat() {
        startScreen(ChatSettingActivity.class);
        applyScreenTransition();
    }

    @Override
    public void setLoading(boolean loading) {
        // While loading, the button is also disabled, so presenter.onAddClicked cannot fire again.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        fab.setEnabled(!loading);
    }
}
