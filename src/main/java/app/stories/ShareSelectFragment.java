/*
 * Shows a list of chats to share with, plus a bottom bar holding the current selection, and lets
 * the user search them from the toolbar. The views are built in code in populateLayout and wired
 * in onViewCreated. Clicks are passed to the presenter, which keeps the search and selection state
 * and calls back through the SearchCallback methods here to redraw. The bar slides with a spring
 * animation while the list's bottom padding follows it. Expanding search swaps the list's adapter
 * for the search results adapter. The chosen ids leave through dispatchResult.
 */
package app.stories;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ContainerBaseFragment;
import app.settings.AppPreferences;
import app.ui.CheckableRowView;
import app.ui.ConversationItemView;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;

import java.util.ArrayList;

import privacy.PrivacySettingsFragment;

public class ShareSelectFragment extends ContainerBaseFragment implements SearchCallback, EventBus.NotificationListener, BackHandler {
    /**
     * Created in onCreate with this fragment as its view. showSelectionBar also clears the
     * presenter's selectedIds map directly.
     */
    private SharePresenter<SearchCallback> presenter;
    private ODRecyclerView recyclerView;
    private StoryListAdapter adapter;
    private TextView emptyView;
    private FrameLayout bottomBar;
    private EditText searchEditText;
    private TextView selectedNamesView;
    private MenuItem searchMenuItem;
    private SpringAnimation bottomSheetAnimator;
    private ImageButton closeButton;
    private TextView counterView;
    private FrameLayout sendButton;
    private SearchView searchView;
    /**
     * Stays null until the search action first expands over a non-empty list; refreshSearchResults
     * checks for that.
     */
    private SearchResultsAdapter searchAdapter;

    /**
     * Keeps the SearchView and its inner text field in fields so onItemClicked can select the
     * query text later.
     */
    private SearchView createSearchView() {
        searchView = new SearchView(requireContext());
        searchView.setSubmitButtonEnabled(false);

        searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(R.string.action_search);
        searchEditText.setTypeface(Fonts.defaultTypeface());
        searchEditText.setPadding(0, 0, 0, 0);
        searchEditText.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
        searchEditText.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));
        return searchView;
    }

    /**
     * Three kinds of row are handled: a ConversationItemView from the search results, a
     * CheckableRowView, or a FrameLayout whose first child is a CheckableRowView. Any other view,
     * or a FrameLayout with no children, is ignored.
     */
    private void onItemClicked(View view, int position) {
        if (view instanceof ConversationItemView) {
            ConversationItemView cv = (ConversationItemView) view;
            // The position indexes the presenter's searchResultLabels, so it has to match the
            // search adapter's row order.
            presenter.onItemSelected(position, cv.getDialogId());
            return;
        }
        boolean isRow = view instanceof CheckableRowView;
        if (!isRow && !(view instanceof FrameLayout)) {
            return;
        }
        if (view instanceof FrameLayout) {
            ViewGroup group = (FrameLayout) view;
            if (group.getChildCount() == 0 || !(group.getChildAt(0) instanceof CheckableRowView)) {
                return;
            }
        }
        // For a wrapper FrameLayout the row is its first child; otherwise the clicked view is
        // itself the row.
        CheckableRowView row = (CheckableRowView) (!isRow ? ((FrameLayout) view).getChildAt(0) : view);
        CheckableRowView.CheckableRowData data = row.getData();
        long chatid = data.getId();
        // Positive ids are looked up as users, and a restricted user shows an error and stops the
        // click. Zero and negative ids always pass.
        if (!presenter.validateAccount(chatid)) {
            return;
        }
        // Only when a chat is being added while search is open: the whole query text gets
        // selected, so the next keystroke replaces it.
        if (!presenter.isSelected(chatid)) {
            if (this.searchEditText != null) {
                if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                    if (searchView != null) {
                        searchEditText.setSelection(0, searchEditText.getText().length());
                    }
                }
            }
        }
        // The presenter chooses the outcome. Group mode finishes at once with this one id,
        // selection mode toggles the chat, and otherwise the bar opens with this chat.
        presenter.onContactSelected(data.getId(), data.getTitle());
    }

    private void onCloseClicked(View view) {
        presenter.dismissShare();
    }

    private void onSendClicked(View view) {
        presenter.onSendRequested();
    }

    /**
     * Clearing the field means showSelectionBar only acts on an instance that has not settled.
     */
    private void onSheetSettled(DynamicAnimation animation, boolean wasInterrupted, float finalValue, float finalVelocity) {
        bottomSheetAnimator = null;
    }

    /**
     * The list's bottom padding tracks the bar so the last row stays above it. With a 171 px bar,
     * value 171 gives padding 0 and value 0 gives 171. These are the two targets passed in
     * showSelectionBar.
     */
    private void onSheetSlide(DynamicAnimation animation, float value, float velocity) {
        int bottomInsert = (int) (bottomBar.getLayoutParams().height - value);
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), bottomInsert);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags default to false. getArguments is read without a null check, so the fragment
        // must be created with an arguments bundle.
        boolean needStoryRow = getArguments().getBoolean("need_story_row", false);
        boolean onlyGroups = getArguments().getBoolean("only_groups", false);
        setHasOptionsMenu(true);
        // The presenter constructor may start a one-time dialog load and, with the story row,
        // preload contact data.
        presenter = new SharePresenter<>(this, needStoryRow, onlyGroups);
        // These five events match the five removed in onDestroy. onEvent forwards them to the
        // presenter: list events redraw the whole list, and item events rebind rows.
        EventBus.getInstance().addObserver(this, EventBus.listChanged);
        EventBus.getInstance().addObserver(this, EventBus.itemsChanged);
        EventBus.getInstance().addObserver(this, EventBus.listReloaded);
        EventBus.getInstance().addObserver(this, EventBus.itemsUpdated);
        EventBus.getInstance().addObserver(this, EventBus.itemsRefreshed);
        String title = getArguments().getString("android.intent.extra.TITLE");
        // A missing or blank title falls back to the generic share title.
        setTitle(!Utils.isBlank(title) ? title : getString(R.string.action_share));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.searchMenuItem = menu.add(R.string.action_search);
        searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final SearchView searchView = createSearchView();

        // The edit frame gets a 10 dp left margin and no right margin, and the plate background is
        // set to transparent.
        LinearLayout editFrame = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams editFrameParams = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
        editFrameParams.leftMargin = Utils.dpToPxRounded(10);
        editFrameParams.rightMargin = 0;
        searchView.findViewById(R.id.search_plate).setBackgroundColor(0);
        searchMenuItem.setActionView(searchView);
        // Adding COLLAPSE_ACTION_VIEW makes the icon expand into the SearchView and lets the
        // toolbar collapse it again.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem
                .SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // The empty text is rewritten on each change so it names the current query. The
                // presenter debounces the actual search by 300 ms.
                ShareSelectFragment.this.emptyView.setText(ShareSelectFragment.this.getString(R.string.no_result_for, query));
                ShareSelectFragment.this.presenter.onSearchQueryChanged(query);
                return true;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Search may only expand when the main list has items. Returning false keeps the
                // item collapsed and leaves the main adapter in place.
                boolean hasItems = ShareSelectFragment.this.adapter.getItemCount() > 0 ? true : false;
                if (hasItems) {
                    // Posted so the keyboard is hidden after the expansion has run.
                    Utils.post(() -> hideKeyboard(searchView));
                    if (ShareSelectFragment.this.searchAdapter == null) {
                        // Built once and reused on later expansions, so it keeps reading the same
                        // presenter's result lists.
                        ShareSelectFragment.this.searchAdapter = new SearchResultsAdapter(ShareSelectFragment
                                .this.presenter);
                    }
                    ShareSelectFragment.this.recyclerView.setAdapter(ShareSelectFragment.this.searchAdapter);
                }
                return hasItems;
            }

            private void hideKeyboard(SearchView searchView) {
                KeyboardUtils.hideKeyboard(searchView);
            }

            // The presenter clears its query and calls showTargetList, which puts the main adapter back
            // on the list.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                ShareSelectFragment.this.presenter.onSearchClosed();
                return true;
            }
        });
        if (searchMenuItem.getIcon() != null) {
            // mutate gives this item its own drawable state, so the tint does not reach other
            // users of the same icon resource.
            searchMenuItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors
                    .MENU_ICON), PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().removeObserver(this, EventBus.listChanged);
        EventBus.getInstance().removeObserver(this, EventBus.itemsChanged);
        EventBus.getInstance().removeObserver(this, EventBus.listReloaded);
        EventBus.getInstance().removeObserver(this, EventBus.itemsUpdated);
        EventBus.getInstance().removeObserver(this, EventBus.itemsRefreshed);
        // The observers are removed before super.onDestroy, in the same set that onCreate
        // registered.
        super.onDestroy();
    }

    @Override
    public void showSelectedNames(LongSparseArray<String> selectedIds) {
        // LongSparseArray keeps keys in ascending order, so names are joined by chat id. For
        // example, ids 5 "Ann" and 2 "Bob" give "Bob, Ann" with counter "2".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedIds.size(); ++i) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append(selectedIds.valueAt(i));
        }
        this.selectedNamesView.setText(builder.toString());
        this.selectedNamesView.setSelected(true);
        this.counterView.setText(String.valueOf(selectedIds.size()));
    }

    @Override
    public void openStoryPrivacySettings() {
        Bundle args = new Bundle();
        args.putByte("type", ((byte) 0));
        Navigator.openFragment(getActivity(), new PrivacySettingsFragment(), args);
    }

    @Override
    public void showSelectionBar(boolean shown, long chatId, String title) {
        // A spring still running is cancelled first, so a new one starts from wherever the bar
        // currently sits.
        if (bottomSheetAnimator != null) {
            bottomSheetAnimator.cancel();
        }
        // Clearing first means opening the bar always starts with exactly the one clicked chat,
        // and hiding leaves nothing selected.
        presenter.selectedIds.clear();
        if (shown) {
            bottomSheetAnimator = new SpringAnimation(bottomBar, DynamicAnimation.TRANSLATION_Y, 0);
            // Selection mode is set before the toggle, so later clicks go through toggleSelected.
            // The toggle leaves one entry, which shows the names instead of hiding the bar.
            presenter.setSelectionMode(true);
            presenter.toggleSelected(chatId, title);
        } else {
            // The hide target is the bar's full height, which moves it just below the bottom edge.
            bottomSheetAnimator = new SpringAnimation(bottomBar, DynamicAnimation.TRANSLATION_Y, bottomBar
                    .getLayoutParams().height);
            presenter.setSelectionMode(false);
        }
        // A damping ratio of 1 is critically damped, so the bar settles without overshoot, and
        // stiffness 1500 is the library's medium value.
        bottomSheetAnimator.getSpring().setDampingRatio(1);
        bottomSheetAnimator.getSpring().setStiffness(1500);
        // Listeners are attached to each new instance, so a cancelled spring's listeners never
        // fire for the new one.
        bottomSheetAnimator.addEndListener((animation, wasInterrupted, finalValue, finalVelocity) -> {
            onSheetSettled(animation, wasInterrupted, finalValue, finalVelocity);
        });
        bottomSheetAnimator.addUpdateListener((animation, value, velocity) -> {
            onSheetSlide(animation, value, velocity);
        });
        bottomSheetAnimator.start();
    }

    @Override
    public void finishWithSelection(ArrayList<Long> chatIds) {
        Bundle result = new Bundle();
        // The ids travel as a serializable ArrayList of Long under "ids".
        result.putSerializable("ids", chatIds);
        dispatchResult(true, result);
        // With "delay_close" set, refresh runs 400 ms after the result is sent; otherwise it runs
        // at once. The flag defaults to false when absent.
        if (getArguments().getBoolean("delay_close")) {
            Utils.postWithDelay(() -> refresh(), 400);
        } else {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Rows are redrawn on return only once the layout and adapter exist. Any exception is
            // printed and swallowed.
            if (container != null) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(int callbackId, Object... args) {
        presenter.onNotification(callbackId, args);
    }

    @Override
    public void collapseActionView() {
        // Collapsing fires onMenuItemActionCollapse, which brings back the main list.
        getToolbar().collapseActionView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, the in-place rebinding done by refreshResults does not animate
        // rows.
        recyclerView.setItemAnimator(null);
        adapter = new StoryListAdapter(presenter);
        recyclerView.setAdapter(adapter);
        emptyView.setTypeface(Fonts.defaultTypeface());
        recyclerView.setInstantClick(true);
        recyclerView.setOnItemClickListener((clickedView, position) -> {
            onItemClicked(clickedView, position);
        });
        // The bar starts hidden, pushed down by its own 57 dp height, which is the same value
        // showSelectionBar uses as its hide target.
        bottomBar.setTranslationY(bottomBar.getLayoutParams().height);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        sendButton.setOnClickListener(v -> onSendClicked(v));
        // This text only shows while the list is empty. onQueryTextChange replaces it with a
        // no-result message once the user types.
        emptyView.setText(presenter.onlyGroups ? R.string.no_group_conversation : R.string.no_conversation);
        // The empty view becomes visible only when both the dialog list and the contact items are
        // empty.
        presenter.refreshEmptyState();
    }

    @Override
    protected void populateLayout(FrameLayout container, Bundle savedInstanceState, LayoutInflater
            inflater) {
        Context context = container.getContext();
        this.recyclerView = new ODRecyclerView(context) {
            @Override
            public boolean hasOverlappingRendering() {
                // Returning false lets alpha changes on the list be drawn without an offscreen
                // layer.
                return false;
            }
        };
        container.addView(this.recyclerView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.recyclerView.setVerticalScrollBarEnabled(true);
        this.recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        this.emptyView = new TextView(context);
        int margin = Utils.dpToPxRounded(64);
        this.emptyView.setGravity(Gravity.CENTER);
        // The empty view is centered horizontally with 64 dp side margins and a 128 dp top margin.
        container.addView(this.emptyView, LayoutParamsFactory.createFrameParamsWithMargins
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, margin, margin * 2, margin, 0));
        this.emptyView.setTypeface(Fonts.defaultTypeface());
        this.emptyView.setVisibility(View.GONE);
        this.bottomBar = new FrameLayout(container.getContext());
        container.addView(this.bottomBar, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup
                .LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(57), Gravity.BOTTOM));
        this.bottomBar.setFocusable(true);
        this.bottomBar.setFocusableInTouchMode(true);
        View divider = new View(context);
        // The divider is black at 10 percent alpha.
        divider.setBackgroundColor(0xff000000);
        divider.setAlpha(0.1f);
        this.bottomBar.addView(divider, LayoutParamsFactory.createFrameParamsWithGravity
                (ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(1), Gravity.TOP));

        LinearLayout actionBar = new LinearLayout(context);
        this.bottomBar.addView(actionBar, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup
                .LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(56), Gravity.BOTTOM));
        actionBar.setBackgroundColor(ThemeColors.getColor(ThemeColors.BOTTOM_BAR_BACKGROUND));
        actionBar.setOrientation(LinearLayout.HORIZONTAL);

        // Add close button
        this.closeButton = new ImageButton(context);
        ViewCompat.setBackground(this.closeButton, KeyboardUtils.createSelectorDrawable(context));
        this.closeButton.setImageResource(R.drawable.ic_close_white_24dp);
        this.closeButton.setColorFilter(ThemeColors.getColor(ThemeColors.CLOSE_ICON), PorterDuff.Mode.SRC_IN);
        actionBar.addView(this.closeButton, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56),
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Add scrolling text
        this.selectedNamesView = new TextView(context);
        // A marquee needs single line, focusability and the selected state set in showSelectedNames.
        this.selectedNamesView.setSingleLine();
        this.selectedNamesView.setClickable(true);
        this.selectedNamesView.setFocusable(true);
        this.selectedNamesView.setHorizontalFadingEdgeEnabled(true);
        this.selectedNamesView.setFadingEdgeLength(Utils.dpToPxRounded(10));
        this.selectedNamesView.setFocusableInTouchMode(true);
        this.selectedNamesView.setMaxLines(1);
        this.selectedNamesView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.selectedNamesView.setTypeface(Fonts.defaultTypeface());
        this.selectedNamesView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Subhead);
        this.selectedNamesView.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
        this.selectedNamesView.setGravity(Gravity.CENTER_VERTICAL);
        // A zero width with weight 1 lets the names fill the space between the two 56 dp buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams
                .MATCH_PARENT);
        params.weight = 1.0f;
        actionBar.addView(this.selectedNamesView, params);

        // Add send button
        this.sendButton = new FrameLayout(context);
        ViewCompat.setBackground(this.sendButton, KeyboardUtils.createSelectorDrawable(context));
        actionBar.addView(this.sendButton, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56),
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView sendIcon = new ImageView(context);
        sendIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        sendIcon.setImageResource(R.drawable.ic_send_24dp);
        sendIcon.setColorFilter(ThemeColors.getColor(ThemeColors.SEND_ICON), PorterDuff.Mode.SRC_IN);
        this.sendButton.addView(sendIcon, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        this.counterView = new TextView(context);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.counter_share_background);
        // Stroke and fill are applied only if the background is a GradientDrawable; any other
        // drawable is used as it is. The stroke is white under the light theme.
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gr = ((GradientDrawable) drawable);
            gr.setStroke(Utils.dpToPxRounded(1.5f), AppPreferences.getInstance().isUseLightTheme() ? Color
                    .WHITE : ThemeColors.getColor(ThemeColors.COUNTER_STROKE));
            gr.setColor(ThemeColors.getColor(ThemeColors.SEND_ICON));
        }

        ViewCompat.setBackground(this.counterView, drawable);
        // The bar only appears with at least one selection, so "1" is the first value shown.
        // showSelectedNames overwrites it.
        this.counterView.setText("1");
        this.counterView.setTypeface(Fonts.counterTypeface());
        this.counterView.setGravity(Gravity.CENTER);
        this.counterView.setTextColor(Color.WHITE);
        this.counterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        this.counterView.setMinWidth(Utils.dpToPxRounded(18));
        this.counterView.setPadding(Utils.dpToPxRounded(2), 0, Utils.dpToPxRounded(2), 0);
        // The badge is 18 dp tall and centered, shifted by 4 dp left and 10 dp top margins over
        // the send icon.
        this.sendButton.addView(this.counterView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup
                .LayoutParams.WRAP_CONTENT, Utils.dpToPxRounded(18), Gravity.CENTER, Utils.dpToPxRounded(4),
                Utils.dpToPxRounded(10), 0, 0));
    }

    @Override
    public void refreshResults() {
        // While search is expanded, the whole search adapter is notified. Otherwise each attached
        // row of the main list is rebound in place at its adapter position, so check marks update
        // without reloading the list.
        if (getToolbar().hasExpandedActionView()) {
            this.searchAdapter.notifyDataSetChanged();
        } else {
            int count = this.recyclerView.getChildCount();
            for (int index = 0; index < count; ++index) {
                View child = this.recyclerView.getChildAt(index);
                RecyclerView.ViewHolder holder = this.recyclerView.getChildViewHolder(child);
                if (holder != null) {
                    this.adapter.onBindViewHolder(holder, holder.getAdapterPosition());
                }
            }
        }
    }

    @Override
    public void setEmptyViewVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the hidden text takes no space.
        this.emptyView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTargetList() {
        // The main adapter keeps its own state while detached, so no rebuild is needed.
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void refreshSearchResults() {
        if (this.searchAdapter != null) {
            this.searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (getToolbar().hasExpandedActionView()) {
            getToolbar().collapseActionView();
            return true;
        } else {
            return presenter.handleBack();
        }
    }
}
