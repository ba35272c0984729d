/*
 * Hosts the starred-messages screen. It builds a full-size list with a centred loading view above
 * it, gives the list an adapter backed by the presenter, and forwards clicks, long clicks and the
 * overflow "unstar all" item to the presenter. The presenter drives the screen back through the
 * FavoritesView callbacks: switching between loading view and list, refreshing the adapter, and
 * opening a ConversationFragment at the chosen message. An optional chat id argument narrows the
 * screen to one conversation.
 */
package app.favorites;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;

import chat.ConversationFragment;
import app.chat.message.MessageItem;

import app.base2.ContainerBaseFragment;

import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import app.widget.LoadingView;

public class FavoritesFragment extends ContainerBaseFragment implements FavoritesView {

    private ODRecyclerView recyclerView;
    private FavoritesAdapter adapter;
    private LoadingView emptyView;
    private FavoritesPresenter<FavoritesView> presenter;

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument bundle or key gives chat id 0, which the presenter treats as no
        // single conversation.
        long chatId = getArguments() == null ? 0 : getArguments().getLong("favorite_activity.extra_chat_id", 0);
        this.presenter = new FavoritesPresenter<>(this, chatId);
        setTitleRes2(R.string.important_messages);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Show-as-action flags of 0 keep the item in the overflow menu.
        MenuItem unstarAllItem = menu.add(R.string.unstar_all).setShowAsActionFlags(0);
        unstarAllItem.setOnMenuItemClickListener((item)->onUnstarAllClicked(item));
    }

    private boolean onUnstarAllClicked(MenuItem item) {
        // Returning true marks the click as handled; the unstarring itself waits for the
        // presenter's confirmation dialog.
        this.presenter.confirmUnstarAll();
        return true;
    }

    @Override
    public void reloadList() {
        // Posting defers notifyDataSetChanged to the list's message queue, so it runs on the UI
        // thread after the presenter's event handling returns.
        this.recyclerView.post(this::reloadAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(false);
            ((ViewGroup) view).setClipToPadding(false);

            // A fixed colour is used when isFeatureEnabled() is true; otherwise the theme
            // background colour is used.
            view.setBackgroundColor(isFeatureEnabled() ? 0xffeeeeee : ThemeColors.BACKGROUND.getColor());
        }
        // recyclerView is used right after this call; it is created in populateLayout and must
        // exist by this point.
        super.onViewCreated(view, savedInstanceState);
        // The presenter is also the adapter's FavoriteSource, so both read one favorites list.
        this.adapter = new FavoritesAdapter(this.presenter);
        recyclerView.setPadding(0, Utils.dpToPxRounded(4), 0, 0);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setInstantClick(true);
        this.recyclerView.setOnItemClickListener((v, position)-> this.onItemClicked(v, position));
        this.recyclerView.setOnItemLongClickListener((v, position)-> this.onItemLongClicked(v, position));
        // Starting the presenter last ensures the adapter is attached before
        // showConversationHeader or any reloadList callback touches it.
        presenter.start();
    }

    private void onItemClicked(View v, int position) {
        this.presenter.onItemClicked(position);
    }

    private boolean onItemLongClicked(View v, int position) {
        // A long click asks to unstar that row; returning true reports it as consumed.
        this.presenter.confirmUnstar(position);
        return true;
    }

    @Override
    protected void populateLayout(FrameLayout layout, Bundle savedInstanceState, LayoutInflater inflater) {
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        Context context = layout.getContext();
        recyclerView = new ODRecyclerView(context);
        layout.addView(recyclerView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Fixed size and no layout or item animations, since every change redraws the whole list
        // through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutAnimation(null);
        recyclerView.setItemAnimator(null);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        // The LoadingView sits centred above the list and is visible from the start; showEmpty
        // keeps it up and showContent swaps it for the list.
        emptyView = new LoadingView(context);
        layout.addView(emptyView, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        emptyView.show();
    }

    @Override
    public void showContent() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void reloadAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void showEmpty() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void openMessage(MessageItem message) {
        Bundle args = new Bundle();
        // eventTime holds the dialog id. A positive id opens a one-to-one chat with that user id,
        // a negative id opens the group chat whose id is its negation, and 0 adds neither key.
        long eventTime = message.getDialogId();
        if (eventTime > 0) {
            args.putInt("recipient_id", (int) eventTime);
        } else if (eventTime < 0) {
            args.putLong("chat_id", -eventTime);
        }
        // start_msg_id and from_favorite tell the conversation which message to start from and
        // that it was opened from favorites.
        args.putLong("start_msg_id", message.getId());
        args.putBoolean("from_favorite", true);
        openFragmentWithArgs(new ConversationFragment(), args);
    }

    @Override
    public void showConversationHeader() {
        // This must run before the empty-state row is created, because the adapter reads the flag
        // only then.
        adapter.enableConversationMode();
    }
}
