/*
 * Lets the user pick a chat background from a three-column grid, with the current background type
 * read from the launch intent (default -1). The presenter loads the items and hands them to
 * setBackgrounds. Taps and adapter updates send the current selection back to the presenter.
 * Picking an image from the gallery first needs the storage permission, and the pick-image menu
 * appears only after onPermissionGranted. Gallery results (request 1) and preview results (request
 * 0) go to the presenter; returnSelection ends the screen with RESULT_OK and extras "type" and
 * "value".
 */
package com.cyvevo.ondjoss.ui.settings.chat.background;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.permissions.PermissionHelper;
import com.cyvevo.ondjoss.ui.chat.gallery.GalleryPickerActivity;
import com.cyvevo.ondjoss.ui.settings.chat.background.preview.BackgroundPreviewActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.EmptyStateView;
import com.cyvevo.ondjoss.widget.LoadingStateView;

import java.util.List;

public class ChatBackgroundActivity extends BaseActivity implements ChatBackgroundCallbacks {

    private ChatBackgroundPresenter presenter;

    private ChatBackgroundLayout layout;

    private BackgroundAdapter adapter;

    /**
     * Set only by onPermissionGranted and read whenever onCreateOptionsMenu runs, to decide
     * whether the pick-image menu is shown.
     */
    boolean permissionGranted = false;

    private void onBackgroundSelected(BackgroundAdapter.BackgroundItem backgroundItem) {

        presenter.selectBackground(backgroundItem);

    }

    private void openGalleryPicker() {

        // Only still pictures are asked for, with editing turned off; the result returns with
        // request code 1.
        final Intent intent = new Intent(this, GalleryPickerActivity.class);

        Bundle arguments = new Bundle();

        intent.putExtra("extra_only_picture", true);

        intent.putExtra("extra_allow_edit", false);

        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.background));

        intent.putExtras(arguments);

        startActivityForResult(intent, 1);

    }

    /**
     * Returning true marks the menu click as handled.
     */
    private boolean onPickImageClicked(android.view.MenuItem menuItem) {

        presenter.pickImage();

        return true;

    }

    private void onBackClicked(View view) {

        onBackPressed();

    }

    protected void initViews() {

        // Unlike the settings screen, the window background is set whatever the theme.
        getWindow().getDecorView().setBackgroundColor(ThemeColors.resolve(ThemeColors.WINDOW_BACKGROUND));

        setSupportActionBar(layout.toolbar);

        layout.toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

        ((TextView) layout.toolbar.getChildAt(1)).setTypeface(FontUtils.defaultTypeface());

        // A tap on a grid item goes straight to the presenter as a selection.
        adapter = new BackgroundAdapter((backgroundItem -> onBackgroundSelected(backgroundItem)));

        adapter.A(new RecyclerView.i_2() {

            @Override
            public void a() {

                // Both overrides send the adapter's current selected items to the presenter, so it
                // stays in step after the adapter's data changes.
                presenter.updateSelection(adapter.getSelectedItems());

            }

            @Override
            public void d(int positionStart, int itemCount) {

                presenter.updateSelection(adapter.getSelectedItems());

            }

        });

        // Three columns per row.
        layout.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        layout.recyclerView.setHasFixedSize(true);

        layout.recyclerView.setLayoutAnimation(null);

        layout.recyclerView.setItemAnimator(null);

        layout.recyclerView.setAdapter(adapter);

        final int spacing = DimenUtils.dpToPx(2f);

        // Even spacing around every grid cell
        layout.recyclerView.i(new RecyclerView.n() {

            @Override
            public void g(Rect outRect, View view, RecyclerView parent, RecyclerView.a0 state) {

                // Every side of every cell gets the same spacing, so neighbouring cells are twice
                // as far apart as a cell is from the list edge; if dpToPx gives 6px, the gap
                // between two cells is 12px.
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
                outRect.top = spacing;

            }

        });

        // Loading starts last, after the adapter is attached, so setBackgrounds always has an
        // adapter to fill.
        presenter.loadBackgrounds();

    }

    @Override
    public void showEmptyState() {

        // The grid, spinner and message share one frame, so the message is shown by hiding the
        // other two.
        layout.recyclerView.setVisibility(View.GONE);

        layout.loadingState.setVisibility(View.GONE);

        layout.emptyState.setVisibility(View.VISIBLE);

    }

    @Override
    public void requestStoragePermission() {

        // The gallery picker opens only from the granted callback, so it is never started without
        // the storage permission.
        final PermissionHelper.PermissionRequest permissionRequest = PermissionHelper.request(this);

        permissionRequest.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        permissionRequest.setMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));

        permissionRequest.onGranted(() -> openGalleryPicker());

        permissionRequest.start();

    }

    @Override
    public void onPermissionGranted() {

        permissionGranted = true;

    }

    @Override
    public void setBackgrounds(List<BackgroundAdapter.BackgroundItem> backgroundItems) {

        // This hides only the spinner; the grid stays visible as built.
        adapter.setItems(backgroundItems);

        layout.loadingState.setVisibility(View.GONE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the gallery picker and 0 is the preview; the presenter tells them
        // apart.
        presenter.handleActivityResult(requestCode, resultCode, data);

    }

    /**
     * Builds the screen in code: an app bar holding the toolbar, and a content frame below it
     * stacking the grid, the empty message and the loading spinner.
     */
    private static class ChatBackgroundLayout extends CoordinatorLayout {

        private final Toolbar toolbar;

        private final RecyclerView recyclerView;

        private final EmptyStateView emptyState;

        private final LoadingStateView loadingState;

        ChatBackgroundLayout(Context context) {

            super(context);

            // Returning false from hasOverlappingRendering lets the framework skip an off-screen
            // buffer when it draws this view with alpha.
            final LinearLayout appBarLayout = new AppBarLayout(context) {

                @Override
                public boolean hasOverlappingRendering() {

                    return false;

                }

            };

            final CoordinatorLayout.f_2 appBarLayoutLayoutParams = new CoordinatorLayout.f_2(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();

            behavior.l0(new AppBarLayout.Behavior.a() {

                @Override
                public boolean a(AppBarLayout appBarLayout) {

                    return false;

                }

            });

            appBarLayoutLayoutParams.o(behavior);

            addView(appBarLayout, appBarLayoutLayoutParams);

            toolbar = new Toolbar(new d.a.n.d_2(context, R.style.ThemeOverlay_AppCompat_Light)) {

                @Override
                public boolean hasOverlappingRendering() {

                    return false;

                }

            };

            final AppBarLayout.c toolbarLayoutParams = new AppBarLayout.c(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.statusBarHeight(context));

            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);

            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

            toolbarLayoutParams.d(16);

            appBarLayout.addView(toolbar, toolbarLayoutParams);

            FrameLayout contentLayout = new FrameLayout(context) {

                @Override
                public boolean hasOverlappingRendering() {

                    return false;

                }

            };

            final CoordinatorLayout.f_2 contentLayoutLayoutParams = new CoordinatorLayout.f_2(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The scrolling behaviour places the content frame below the app bar inside the
            // coordinator.
            contentLayoutLayoutParams.o(new AppBarLayout.ScrollingViewBehavior());

            addView(contentLayout, contentLayoutLayoutParams);

            recyclerView = new ODRecyclerView(context);

            contentLayout.addView(recyclerView, LayoutParamsUtils.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            emptyState = new EmptyStateView(context);

            // The empty and loading views are centred over the grid in the same frame.
            contentLayout.addView(emptyState, LayoutParamsUtils.layoutParamsWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            emptyState.getTitle().setVisibility(View.GONE);

            emptyState.getSubtitle().setText(R.string.click_on_camera_icon_to_choose_image);

            emptyState.getImage().setVisibility(View.GONE);

            emptyState.getImage().setColorFilter(ResourceUtils.color(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);

            emptyState.getButton().setText(R.string.refresh);

            emptyState.getButton().setVisibility(View.GONE);

            // Only the loading view starts out shown. The empty view appears when showEmptyState
            // is called.
            emptyState.setVisibility(View.GONE);

            loadingState = new LoadingStateView(context);

            contentLayout.addView(loadingState, LayoutParamsUtils.layoutParamsWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            // The spinner stays up until setBackgrounds or showEmptyState hides it.
            loadingState.show();

        }

    }

    @Override
    public void openBackgroundPreview(int styleType, String background) {

        final Intent intent = new Intent(this, BackgroundPreviewActivity.class);

        Bundle extras = new Bundle();

        extras.putInt("background_preview.extra_type", styleType);

        extras.putString("background_preview.extra_value", background);

        intent.putExtras(extras);

        // Request 0 is this screen's own preview code, separate from the 2 that
        // ChatSettingActivity uses for its preview.
        startActivityForResult(intent, 0);

    }

    @Override
    public void returnSelection(int type, String value) {

        // ChatSettingActivity starts this screen with request code 1, and its presenter receives
        // these "type" and "value" extras.
        final Intent data = new Intent();

        data.putExtra("type", type);

        data.putExtra("value", value);

        setResult(Activity.RESULT_OK, data);

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        layout = new ChatBackgroundLayout(this);

        setContentView(layout);

        // -1 stands in when the launching intent has no current type.
        presenter = new ChatBackgroundPresenter(this, getIntent().getIntExtra("chat_background.extra_bg_type", -1));

        initViews();

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        if (!permissionGranted) {

            // Returning false means no options menu is shown at all.
            return false;

        }

        getMenuInflater().inflate(R.menu.chat_bg_picker, menu);

        // The menu inflates from R.menu.chat_bg_picker, and only its pick-image item gets a
        // listener.
        menu.findItem(R.id.action_pick_image).setOnMenuItemClickListener(menuItem -> onPickImageClicked(menuItem));

        return true;

    }

}
