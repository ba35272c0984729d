/*
 * Screen listing archived conversations, built in code as ArchiveLayout and driven by
 * ArchivePresenter. onCreate sets the layout, creates the presenter and then runs setupViews,
 * which wires the adapter, a divider drawer and the non-default theme before asking the presenter
 * to load. The presenter calls back into the view methods to switch between loading, content and
 * empty states, submit the list, show the per-conversation menu or confirmation, and open a chat.
 * Storage permission requests go through PermissionHelper, and results are routed back through
 * onRequestPermissionsResult.
 */
package com.cyvevo.ondjoss.ui.archive;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.common.activity.BaseActivity;
import com.cyvevo.ondjoss.common.view.dialog.ConfirmationDialog;
import com.cyvevo.ondjoss.common.view.list.item.RowItem;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.data.db.chat.ChatRecord;
import com.cyvevo.ondjoss.permissions.PermissionHelper;
import com.cyvevo.ondjoss.ui.chat.ChatActivity;
import com.cyvevo.ondjoss.ui.main.conversations.ConversationListAdapter;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.rows.ConversationRow;
import com.cyvevo.ondjoss.widget.EmptyStateView;
import com.cyvevo.ondjoss.widget.LoadingStateView;

public class ArchiveActivity extends BaseActivity implements  ArchiveView {

    /**
     * Holds the list, toolbar and state views. It is assigned in onCreate before anything else
     * reads it.
     */
    private ArchiveLayout layout;
    private ConversationListAdapter adapter;
    /**
     * Created in onCreate with this activity as its view, before setupViews, which depends on it
     * for theme checks and loading.
     */
    private ArchivePresenter<ArchiveView> presenter;

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    private void applyWindowStyle() {

        // The status and navigation bar colours need API 21. Switching the light status bar needs
        // API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.setStatusBarColor(ThemeColors.getColor(ThemeColors.statusBar));
            window.setNavigationBarColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if(presenter.isDefaultTheme()) WindowUtils.setLightStatusBar(this);
                else WindowUtils.clearLightStatusBar(this);
            }
        }
    }

    protected void setupViews() {

        View decor = getWindow().getDecorView();
        decor.setBackgroundColor(ThemeColors.getColor(ThemeColors.windowBackground));
        ca(layout.toolbar);
        layout.toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        // Assumes the toolbar's second child is a TextView; any other view there makes this cast
        // fail.
        TextView textView = (TextView) layout.toolbar.getChildAt(1);
        textView.setTypeface(FontUtils.getTitleTypeface());

        // Click, long-click and row-action events are forwarded unchanged to the presenter, which
        // decides what to show.
        adapter = new ConversationListAdapter(new ConversationListAdapter.ConversationListener() {
            @Override
            public void onConversationClick(ChatRecord record) {
                presenter.onConversationClick(record);
            }

            @Override
            public void onConversationLongClick(ChatRecord record) {
                presenter.onConversationLongClick(record);
            }

            @Override
            public void onRowAction(ConversationRow row, ConversationRow.RowAction state) {
                presenter.onRowAction(row, state);
            }
        });
        // Both overrides report adapter.f() to presenter.onItemCountChanged, so the presenter gets
        // a fresh value after either callback.
        adapter.A(new RecyclerView.i_2() {
            @Override
            public void a() {
                presenter.onItemCountChanged( adapter.f() );
            }

            @Override
            public void d(int positionStart, int itemCount) {

                presenter.onItemCountChanged( adapter.f() );
            }
        });
        layout.list.setAdapter(adapter);

        // Each row gets a hairline gap above it, and a line is drawn in that gap from the inset to
        // the right edge.
        layout.list.i(new RecyclerView.n() {

            private float dividerHeight;
            int inset = DimenUtils.dp(82.0F);

            {
                // Half a density unit in pixels. At density 3 this gives 1.5, so the gap set below
                // truncates to 1 px while the drawn line is 1.5 px tall.
                dividerHeight = (float) (getResources().getDisplayMetrics().density * 0.5);
            }

            @Override
            public void g(Rect outRect, View view, RecyclerView parent, RecyclerView.a0 state) {

                outRect.set(0, (int) dividerHeight, 0, 0);
            }

            @Override
            public void k(Canvas c, RecyclerView parent, RecyclerView.a0 state) {

                int left = 0;
                int right = parent.getWidth();
                int count = parent.getChildCount();
                // Starts at 1, so no line is drawn above the first child on screen, only between
                // rows.
                for (int i = 1; i < count; i++) {
                    View view = parent.getChildAt(i);
                    float top = view.getTop();
                    float bottom = top + dividerHeight;

                    // apply padding left
                    left = inset;

                    c.drawRect(left, top, right, bottom, ThemeColors.dividerPaint);
                }
            }
        });

        // Only a non-default theme recolours the title, app bar, icons and window bars. The
        // default theme keeps the layout's built-in look.
        if(!presenter.isDefaultTheme()) {

            getWindow().getDecorView().setBackgroundColor(ThemeColors.getColor(ThemeColors.windowBackground));
            ((TextView) layout.toolbar.getChildAt(1)).setTextColor(ThemeColors.
                    getColor(ThemeColors.actionBarTitle));
            layout.appBar.setBackgroundColor(ThemeColors.getColor(ThemeColors.actionBarBackground));

            // mutate() gives this toolbar its own drawable state, so the colour filter does not
            // tint other users of the same icon.
            if(layout.toolbar.getNavigationIcon() != null)
                layout.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN));
            if(layout.toolbar.getOverflowIcon() != null)
                layout.toolbar.getOverflowIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN));

            applyWindowStyle();
        }
        presenter.loadConversations();
    }

    @Override
    public void showConfirmation(ConversationRow row, String title, String desc) {

        // Confirming runs the given runnable only after storage permission is granted, via
        // requestStoragePermission.
        ConfirmationDialog dialog = new ConfirmationDialog(this, title, desc
                ,  (runnable) -> requestStoragePermission(runnable), new RowItem(row));
        dialog.showDialog();
    }

    @Override
    public void showContent() {

        // Exactly one of the list, progress and empty views is visible after each of these three
        // state methods.
        layout.list.setVisibility(View.VISIBLE);
        layout.progressView.setVisibility(View.GONE);
        layout.emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {

        layout.list.setVisibility(View.GONE);
        layout.progressView.setVisibility(View.VISIBLE);
        layout.emptyView.setVisibility(View.GONE);
    }

    public void requestStoragePermission(Runnable runnable) {
        PermissionHelper.PermissionRequest permissionRequest = PermissionHelper.with(this);
        permissionRequest.permissions(Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionRequest.rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        // The runnable runs only on grant. Denial runs nothing here, and results arrive through
        // onRequestPermissionsResult below.
        permissionRequest.onGranted(runnable);
        permissionRequest.request();
    }

    @Override
    public void showEmpty() {

        layout.list.setVisibility(View.GONE);
        layout.progressView.setVisibility(View.GONE);
        layout.emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void submitList(d.r.g_2<ChatRecord> conversations) {

        // The presenter's list is handed straight to the adapter with no copying or filtering
        // here.
        adapter.G(conversations);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Order matters: setupViews reads both layout and presenter, so both must exist before it
        // runs.
        setContentView(layout = new ArchiveLayout(this));
        presenter = new ArchivePresenter<>(this);
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void showConversationMenu(ChatRecord record, e.a.a.e.b<MenuItem> callback) {
        MenuBottomSheet sheetMenu = new MenuBottomSheet(this, R.menu.main_discuss_sheet_menu);
        sheetMenu.setHeaderTitle(record.title);
        // Each pair shows only the action that applies. For example, a pinned, archived, unmuted,
        // one-to-one record shows unpin, unarchive, mute and delete.
        if(record.pinned) sheetMenu.getMenu().findItem(R.id.action_pin_conversation).setVisible(false);
        else  sheetMenu.getMenu().findItem(R.id.action_unpin_conversation).setVisible(false);

        if(record.archived) sheetMenu.getMenu().findItem(R.id.action_archive_conversation).setVisible(false);
        else  sheetMenu.getMenu().findItem(R.id.action_unarchive_conversation).setVisible(false);
        if(record.muted) sheetMenu.getMenu().findItem(R.id.action_mute_notifications).setVisible(false);
        else sheetMenu.getMenu().findItem(R.id.action_unmute_notifications).setVisible(false);
        if(!record.isGroup()) sheetMenu.getMenu().findItem(R.id.action_delete_and_leave_group).setVisible(false);
        else sheetMenu.getMenu().findItem(R.id.action_delete).setVisible(false);
        sheetMenu.setOnItemSelected(callback);
        sheetMenu.show();
    }

    @Override
    public void openConversation(ChatRecord record) {

        Intent intent = new Intent(this, ChatActivity.class);
        Bundle bundle = new Bundle();

        // chat_id wins whenever it is positive, and recipient_id is used only otherwise. If both
        // are zero or less, only from_archive is sent.
        if(record.chatId > 0)
            bundle.putLong("chat_id", record.chatId);
        else if(record.recipientId > 0)
            bundle.putLong("recipient_id", record.recipientId);
        bundle.putBoolean("from_archive", true);
        intent.putExtras(bundle);
        startActivity(intent); ja();
    }

    /**
     * The whole screen is built in code: a CoordinatorLayout holding an app bar with the toolbar,
     * plus a frame where the list, empty view and progress view sit on top of each other.
     */
    private static class ArchiveLayout extends CoordinatorLayout{

        private final RecyclerView list;
        private final AppBarLayout appBar;
        private final Toolbar toolbar;
        private final EmptyStateView emptyView;
        private final LoadingStateView progressView;

        ArchiveLayout(Context context) {
            super(context);

            // Returning false from hasOverlappingRendering lets the framework apply alpha to this
            // view without an offscreen buffer. The same override is used on the toolbar and the
            // frame.
            appBar = new AppBarLayout(context){
                @Override
                public boolean hasOverlappingRendering() {return false;}
            };
            CoordinatorLayout.f_2 params = new CoordinatorLayout.f_2(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.l0(new AppBarLayout.Behavior.a() {
                @Override
                public boolean a(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            params.o(behavior);
            addView(appBar, params);

            toolbar = new Toolbar(new d.a.n.d_2(context, R.style.ThemeOverlay_AppCompat_Light)){
                @Override
                public boolean hasOverlappingRendering() {return false;}
            };
            // The toolbar height comes from WindowUtils.getActionBarHeight, and the toolbar is
            // centred vertically in the app bar.
            AppBarLayout.c params2 = new AppBarLayout.c(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.getActionBarHeight(context));
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            params2.d(Gravity.CENTER_VERTICAL);
            appBar.addView(toolbar, params2);

            FrameLayout frameLayout = new FrameLayout(context){
                @Override
                public boolean hasOverlappingRendering() {return false;}
            };
            CoordinatorLayout.f_2 params3 = new CoordinatorLayout.f_2(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // ScrollingViewBehavior places the frame below the app bar and moves it as the app bar
            // moves.
            params3.o(new AppBarLayout.ScrollingViewBehavior());
            addView(frameLayout, params3);

            list = new ODRecyclerView(context);
            frameLayout.addView(list, LayoutParamsUtils.createFrameParams( ViewGroup
                    .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setLayoutManager(new LinearLayoutManager(context));
            // Layout animation and the item animator are turned off, so list updates appear
            // without animation.
            list.setHasFixedSize(true);
            list.setLayoutAnimation(null);
            list.setItemAnimator(null);

            emptyView = new EmptyStateView(context);
            frameLayout.addView(emptyView, LayoutParamsUtils.createFrameParamsWithGravity( ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            emptyView.getTitle().setText(R.string.no_archived_conversation);
            emptyView.getSubtitle().setText(R.string.no_archived_conversation_desc);
            emptyView.getImage().setImageResource(R.drawable.ic_inbox_grey_96dp);
            emptyView.getImage().setColorFilter(ResourceUtils
                    .getColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
            emptyView.getButton().setText(R.string.refresh);
            // The refresh button is given text but kept hidden, so the empty state shows only the
            // image, title and subtitle.
            emptyView.getButton().setVisibility(View.GONE);
            emptyView.applyTheme();

            // The progress view is added last, so it draws above the list and empty view. Which
            // one is visible is set by the activity's state methods.
            progressView = new LoadingStateView(context);
            frameLayout.addView(progressView, LayoutParamsUtils.createFrameParamsWithGravity( ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
            progressView.applyTheme();
        }
    }
}
