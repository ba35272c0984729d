/*
 * Shows the user's starred chat messages in a list under a toolbar, and lets the user unstar one
 * message, unstar all of them, or open a message in its chat. The activity builds its whole view
 * tree in code through the nested content layout, then hands loading and every star change to a
 * presenter. The presenter reports back through the view callbacks to fill the adapter and to
 * switch between the loading, list and empty states. Adapter data-set changes flow back to the
 * presenter as item counts, which closes the loop.
 */
package com.cyvevo.ondjoss.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.entity.ChatMessage;
import com.cyvevo.ondjoss.data.db.relation.ChatRecord;
import com.cyvevo.ondjoss.data.db.relation.MessageWithChat;
import com.cyvevo.ondjoss.mvp.base.BaseActivity;
import com.cyvevo.ondjoss.ui.chat.ChatActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.StateViews.EmptyStateView;
import com.cyvevo.ondjoss.widget.StateViews.LoadingStateView;

import java.util.List;

public class FavoriteActivity extends BaseActivity implements FavoriteView {

    /**
     * Created in onCreate before setUpViews runs, because setUpViews and every callback below
     * dereference it.
     */
    private FavoritePresenter<FavoriteView> mPresenter;

    /**
     * Owns the toolbar, list, empty and loading views; it is set as the content view in onCreate.
     */
    private FavoriteContentLayout mContentLayout;
    private FavoriteAdapter mAdapter;

    /**
     * Passed to the adapter as its star callback, so row actions reach the presenter without the
     * adapter holding it.
     */
    private void onStarRequested(@NonNull MessageWithChat message) {
        mPresenter.onStarRequested(message);
    }

    private void onUnstarRequested(@NonNull MessageWithChat message) {
        mPresenter.onUnstarRequested(message);
    }

    /**
     * Status and navigation bar colors need API 21 (LOLLIPOP), and light status bar icons need API
     * 23 (M), hence the nested version checks.
     */
    private void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeColors.getColor(ThemeColors.colorStatusBar));
            getWindow().setNavigationBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mPresenter.usesDefaultColors()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.clearLightStatusBar(this);
                }
            }
        }
    }

    /**
     * Hands the presenter the adapter's current items as the set to unstar, and returns true to
     * mark the click as handled.
     */
    private boolean onUnstarAllSelected(final MenuItem menuItem) {
        mPresenter.unstarAll(mAdapter.getItems());

        return true;
    }

    private void onNavigateUpClicked(View view) {
        onBackPressed();
    }

    protected void setUpViews() {
        // The toolbar title is reached as child index 1 and cast to TextView, so this relies on
        // the title view being the toolbar's second child.
        getWindow().getDecorView().setBackgroundColor( ThemeColors.getColor(ThemeColors.colorWindowBackground));

        setSupportActionBar(mContentLayout.mToolbar);
        mContentLayout.mToolbar.setNavigationOnClickListener(this::onNavigateUpClicked);
        ((TextView) mContentLayout.mToolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());

        //noinspection Convert2MethodRef
        mAdapter = new FavoriteAdapter((it) -> onStarRequested(it), (it) -> onUnstarRequested(it));
        // Only onChanged is overridden. Full data-set notifications report the new count to the
        // presenter, while range notifications fall through to the observer's default methods,
        // which do nothing.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mPresenter.onItemCountChanged(mAdapter.getItemCount());
            }
        });

        // A 4dp top inset keeps the first row from touching the app bar.
        mContentLayout.mRecyclerView.setPadding(0, DimenUtils.dp(4.0F), 0, 0);
        mContentLayout.mRecyclerView.setAdapter(mAdapter);

        if (!mPresenter.usesDefaultColors()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.getColor(ThemeColors.colorWindowBackground));
            mContentLayout.setBackgroundColor(ThemeColors.backgroundPaint.getColor());
            ((TextView) mContentLayout.mToolbar.getChildAt(1)).setTextColor(ThemeColors.getColor(ThemeColors.colorToolbarTitle));
            mContentLayout.mAppBarLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.colorAppBar));
            if (mContentLayout.mToolbar.getNavigationIcon() != null) {
                // mutate() gives this toolbar its own drawable state, so the filter does not tint
                // other users of the same icon resource. SRC_IN keeps the icon's shape and
                // replaces its color.
                mContentLayout.mToolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.colorToolbarIcon), PorterDuff.Mode.SRC_IN));
            }
            if (mContentLayout.mToolbar.getOverflowIcon() != null) {
                mContentLayout.mToolbar.getOverflowIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.colorToolbarIcon), PorterDuff.Mode.SRC_IN));
            }
            applyStatusBarStyle();
        }

        // Runs last, once the adapter and its observer exist, so the first results from the
        // presenter have somewhere to go.
        mPresenter.loadFavorites();
    }

    @Override
    public void showNoImportantHint() {
        // Replaces the default empty-state subtitle set in the content layout with a different
        // description.
        mContentLayout.mEmptyStateView.getSubtitle().setText(R.string.no_important_message_conv_desc);
    }

    @Override
    public void openChat(@NonNull ChatRecord chatRecord, @NonNull ChatMessage message) {
        Intent starter = new Intent(this, ChatActivity.class);

        Bundle argument = new Bundle();
        // A positive chat id takes precedence over the recipient id. If neither is positive,
        // neither key is sent and ChatActivity gets only the start-message extras.
        if (chatRecord.chatId > 0) {
            argument.putLong("chat_id", chatRecord.chatId);
        } else if (chatRecord.recipientId > 0) {
            argument.putLong("recipient_id", chatRecord.recipientId);
        }

        argument.putString("start_msg_uid", message.getUid());
        // The message date is sent as epoch milliseconds alongside its uid, so the chat can locate
        // the starting message.
        argument.putLong("start_msg_time", message.getDate().getTime());
        argument.putBoolean("from_favorite", true);

        starter.putExtras(argument);
        startActivity(starter);
    }

    @Override
    public void showFavorites(List<MessageWithChat> messages) {
        mAdapter.setItems(messages);
    }

    /**
     * showList, showLoading and showEmptyState each make exactly one of the three content views
     * visible and hide the other two.
     */
    @Override
    public void showList() {
        mContentLayout.mRecyclerView.setVisibility(View.VISIBLE);
        mContentLayout.mLoadingView.setVisibility(View.GONE);
        mContentLayout.mEmptyStateView.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        mContentLayout.mRecyclerView.setVisibility(View.GONE);
        mContentLayout.mLoadingView.setVisibility(View.VISIBLE);
        mContentLayout.mEmptyStateView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentLayout = new FavoriteContentLayout(this);
        setContentView(mContentLayout);

        // Defaults to -1 when the intent carries no such extra, and is passed to the presenter
        // unchanged.
        long startMsgId = getIntent().getLongExtra("favorite_activity.extra_chat_id", -1L);
        mPresenter = new FavoritePresenter<>(this, startMsgId);

        // Must follow the creation of both the content layout and the presenter, because
        // setUpViews uses both.
        setUpViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_NEVER keeps the item in the overflow menu.
        menu.add(R.string.unstar_all)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER)
                .setOnMenuItemClickListener(this::onUnstarAllSelected);

        return true;
    }

    @Override
    public void onFavoriteRemoved(MessageWithChat message) {
        mAdapter.removeItem(message);
    }

    @Override
    public void showEmptyState() {
        mContentLayout.mRecyclerView.setVisibility(View.GONE);
        mContentLayout.mLoadingView.setVisibility(View.GONE);
        mContentLayout.mEmptyStateView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the screen in code: a coordinator holding an app bar with the toolbar, and a frame
     * that holds the list, the empty view and the loading view stacked over one another.
     */
    private static class FavoriteContentLayout extends CoordinatorLayout {

        private final AppBarLayout mAppBarLayout;
        private final Toolbar mToolbar;
        private final RecyclerView mRecyclerView;
        private final EmptyStateView mEmptyStateView;
        private final LoadingStateView mLoadingView;

        FavoriteContentLayout(Context context) {
            super(context);
            // Children such as list rows may draw outside their bounds and over the padding area.
            setClipChildren(false);
            setClipToPadding(false);
            setBackgroundColor(0xffeeeeee);

            // Returning false from hasOverlappingRendering tells the framework it can apply alpha
            // without an offscreen layer; the toolbar and frame below do the same.
            mAppBarLayout = new AppBarLayout(context){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The drag callback refuses every drag, so touches on the app bar itself cannot scroll
            // it.
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            //noinspection Convert2Lambda
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);
            addView(mAppBarLayout, layoutParams);

            mToolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // The toolbar height matches the platform action bar height for this context.
            final AppBarLayout.LayoutParams toolbarLayoutParams =
                    new AppBarLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            WindowUtils.getActionBarHeight(context)
                    );
            // Overflow popups use the dark overlay unless the light theme is enabled.
            mToolbar.setPopupTheme(!DataManager.getInstance().isLightThemeEnabled() ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            mAppBarLayout.addView(mToolbar, toolbarLayoutParams);

            FrameLayout frameLayout = new FrameLayout(context){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            frameLayout.setClipChildren(false);
            frameLayout.setClipToPadding(false);
            layoutParams = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // ScrollingViewBehavior positions the frame below the app bar and links the list's
            // scrolling to it.
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(frameLayout, layoutParams);
            mRecyclerView = new ODRecyclerView(context);
            frameLayout.addView(mRecyclerView, LayoutParamsUtils.createFrame(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mRecyclerView.setHasFixedSize(true);
            // With no layout animation and no item animator, inserts, removals and rebinds appear
            // at once without animation.
            mRecyclerView.setLayoutAnimation(null);
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setClipToPadding(false);
            mRecyclerView.setClipChildren(false);
            mEmptyStateView = new EmptyStateView(context);
            frameLayout.addView(mEmptyStateView, LayoutParamsUtils.createFrameWithGravity(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
            mEmptyStateView.getTitle().setText(R.string.no_important_message);
            mEmptyStateView.getSubtitle().setText(R.string.no_important_message_desc);
            mEmptyStateView.getImage().setImageResource(R.drawable.ic_star_white_36px);
            mEmptyStateView.getImage().setColorFilter(ResourceUtils.getColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
            // The empty state has no action button on this screen.
            mEmptyStateView.getButton().setVisibility(GONE);
            // setUp is called only after the title, subtitle, image and button have been
            // configured.
            mEmptyStateView.setUp();
            mLoadingView = new LoadingStateView(context);
            frameLayout.addView(mLoadingView, LayoutParamsUtils.createFrameWithGravity(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
            mLoadingView.setUp();
        }
    }
}
