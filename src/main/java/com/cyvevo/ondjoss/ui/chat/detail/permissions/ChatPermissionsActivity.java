/*
 * Edits one chat member's permissions through a ChatPermissionsPresenter built from the "chat_id",
 * "recipient_id" and "extra_user_id" intent extras. onCreate builds the PermissionsLayout view
 * tree in code, creates the presenter and runs setupViews, which attaches a PermissionsAdapter
 * before asking the presenter to load. Row taps go to presenter.togglePermission. The presenter
 * pushes items, the contact and selections back through the ChatPermissionsView methods, and it
 * shows or hides the save item. Saving calls the presenter, which hands the user id and capability
 * bits to returnResult, and that closes the screen with RESULT_OK.
 */
package com.cyvevo.ondjoss.ui.chat.detail.permissions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.ui.BaseActivity;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.Pair;
import com.cyvevo.ondjoss.data.model.chat.Contact;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

import java.util.List;

public class ChatPermissionsActivity extends BaseActivity implements ChatPermissionsView {

    private ChatPermissionsPresenter<ChatPermissionsView> presenter;

    private PermissionsLayout layout;
    private PermissionsAdapter adapter;

    /**
     * This is created in onCreateOptionsMenu, so it stays null until the options menu has been
     * built.
     */
    private MenuItem saveItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new PermissionsLayout(this);
        setContentView(layout);

        // A missing chat or recipient id defaults to 0, while a missing user id becomes -1.
        long chatId = getIntent().getLongExtra("chat_id", 0L);
        long recipientId = getIntent().getLongExtra("recipient_id", 0L);
        long userId = getIntent().getLongExtra("extra_user_id", -1L);

        presenter = new ChatPermissionsPresenter<>(this, chatId, recipientId, userId);

        setupViews();
    }

    private void applySystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeColors.getColor(ThemeColors.statusBar));
            getWindow().setNavigationBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (presenter.isDefaultTheme()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.clearLightStatusBar(this);
                }
            }
        }
    }

    protected void setupViews() {

        setToolbar(layout.toolbar);
        layout.toolbar.setNavigationOnClickListener(this::onNavigationClick);
        ((TextView) layout.toolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());
        layout.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        layout.recyclerView.setItemAnimator(null);
        // Fixed size tells RecyclerView that adapter changes never resize the list view itself, so
        // it can skip asking its parent for a new layout.
        layout.recyclerView.setHasFixedSize(true);

        // The adapter must exist before load() runs, so the presenter's showPermissions,
        // showAccessLevel and onPermissionSelected calls have a target.
        adapter = new PermissionsAdapter(this::onPermissionClicked);
        layout.recyclerView.setAdapter(adapter);

        // Themed colours are applied only for a non-default theme; otherwise the views keep their
        // built-in colours.
        if (!presenter.isDefaultTheme()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.getColor(ThemeColors.background));
            ((TextView) layout.toolbar.getChildAt(1)).setTextColor(ThemeColors.getColor(ThemeColors.toolbarText));
            layout.appBar.setBackgroundColor(ThemeColors.getColor(ThemeColors.toolbarBackground));
            if (layout.toolbar.getNavigationIcon() != null) {
                // mutate() keeps the tint from reaching other drawables loaded from ic_arrow_back.
                layout.toolbar.getNavigationIcon().mutate()
                        .setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.toolbarIcon), PorterDuff.Mode.SRC_IN));
            }
            applySystemBars();
        }

        presenter.load();
    }

    @Override
    public void setSaveVisible(boolean visible) {
        // Calls made before the options menu exists are ignored, and the item is then created
        // hidden.
        if(saveItem == null) { return; }
        saveItem.setVisible(visible);
    }

    @Override
    public void showPermissions(List<PermissionsAdapter.PermissionItem> items) {
        adapter.setItems(items);
    }

    @Override
    public void showAccessLevel(Contact contact) {
        adapter.setContact(contact);
    }

    @Override
    public void onPermissionSelected(int position) {
        adapter.selectItem(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        saveItem = menu.add(R.string.done);
        saveItem.setIcon(R.drawable.ic_save);
        // The icon is tinted black on the default theme and with the toolbar icon colour
        // otherwise; mutate() keeps this tint off other uses of ic_save.
        saveItem.getIcon().mutate().setColorFilter(presenter.isDefaultTheme() ? Color.BLACK : ThemeColors.getColor(ThemeColors.toolbarIcon), PorterDuff.Mode.SRC_IN);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The item starts hidden, and only setSaveVisible from the presenter reveals it.
        saveItem.setVisible(false);

        saveItem.setOnMenuItemClickListener(this::onSaveClicked);

        // Returning true makes the menu appear.
        return true;
    }

    private boolean onSaveClicked(MenuItem item) {
        presenter.save();
        // Returning true marks the click as handled.
        return true;
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void onPermissionClicked(Pair pair) {
        presenter.togglePermission(pair);
    }

    @Override
    public void returnResult(long userId, int capabilities) {
        Intent result = new Intent();
        result.putExtra("extra_user_id", userId);
        result.putExtra("result_capabilities", capabilities);
        // The result must be set before finish() so the calling screen receives the user id and
        // capabilities with RESULT_OK.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Builds the screen's views in code: a CoordinatorLayout whose app bar holds the toolbar,
     * above a frame that holds the list. Every view here returns false from
     * hasOverlappingRendering, which lets Android draw it with alpha without an offscreen buffer.
     */
    private class PermissionsLayout extends CoordinatorLayout {

        private final AppBarLayout appBar;
        private final Toolbar toolbar;
        private final RecyclerView recyclerView;

        private PermissionsLayout(Context context) {
            super(context);

            appBar = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            CoordinatorLayout.LayoutParams appBarParams = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // The app bar must not be dragged by the user
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBar) {
                    return false;
                }
            });
            appBarParams.setBehavior(behavior);
            addView(appBar, appBarParams);

            // The light overlay theme wrapping the context gives the toolbar's title and icons
            // their default light-theme colours.
            toolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            AppBarLayout.LayoutParams toolbarParams = new AppBarLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, WindowUtils.getToolbarHeight(context));
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            appBar.addView(toolbar, toolbarParams);

            FrameLayout frame = new FrameLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            CoordinatorLayout.LayoutParams frameParams = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.MATCH_PARENT);
            // ScrollingViewBehavior makes the coordinator place the frame directly below the app
            // bar.
            frameParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(frame, frameParams);

            recyclerView = new ODRecyclerView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            frame.addView(recyclerView, LayoutParamsUtils
                    .create(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            recyclerView.setVerticalScrollBarEnabled(true);
            // The scrollbar is drawn over the edge of the content instead of taking space from it.
            recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }
}
