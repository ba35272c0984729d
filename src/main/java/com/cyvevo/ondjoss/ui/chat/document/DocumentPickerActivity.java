/*
 * Shows a searchable list of documents for one chat and returns the ones the user picks to the
 * caller as an activity result. The screen is built in code by the inner CoordinatorLayout, not
 * from XML. User input flows from the views, the adapter delegate and the options menu into
 * DocumentPickerPresenter, which calls back through the DocumentPickerView methods here to show
 * documents or an error, switch selection mode, update the count and finish. The adapter's
 * selectedDocuments set is shared state: the presenter's callbacks clear and toggle it, and
 * confirming sends it to the presenter.
 */
package com.cyvevo.ondjoss.ui.chat.document;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.StaticBottomSheetBehavior;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.widget.rows.DocumentPickerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DocumentPickerActivity extends BaseActivity implements DocumentPickerView {
    
    /**
     * Assigned in onCreate before setupViews runs, so every later method can assume it is
     * non-null.
     */
    private PickerLayout layout;
    
    /**
     * Created in onCreate after the layout and before setupViews, because setupViews reads the
     * theme from it and calls start().
     */
    private DocumentPickerPresenter<DocumentPickerView> presenter;
    /**
     * Assigned in setupViews; setSelectionMode, onItemRemoved and the click handlers read its
     * selectedDocuments set directly.
     */
    private DocumentAdapter adapter;
    
    /**
     * Root view with three children: an app bar that cannot be dragged, a content frame laid out
     * below it that holds the list and the empty-state text, and a bottom bar controlled by a
     * StaticBottomSheetBehavior.
     */
    private class PickerLayout extends CoordinatorLayout {
        private final AppBarLayout appBar;
        private final Toolbar toolbar;
        private final FrameLayout contentFrame;
        private final RecyclerView recyclerView;
        private final TextView emptyText;
        private final BottomSheetBehavior<View> bottomSheet;
        private final ImageButton closeButton;
        private final TextView selectedCountText;
        private final ImageButton doneButton;

        private PickerLayout(Context context) {
            super(context);
            // Returning false from hasOverlappingRendering, here and on the views below, tells the
            // framework it may skip an offscreen buffer when drawing these views with alpha.
            this.appBar = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // Returning false from canDrag stops the user from dragging the app bar itself to
            // collapse it.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            params.setBehavior(behavior);
            addView(this.appBar, params);
            
            // Wrapped in a light AppCompat overlay so the toolbar's own widgets use light-theme
            // styling; popups get the same overlay below.
            this.toolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            AppBarLayout.LayoutParams barParams = new AppBarLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.getActionBarHeight(context)
            );
            this.toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            barParams.d(16);
            this.appBar.addView(this.toolbar, barParams);
            
            this.contentFrame = new FrameLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            LayoutParams contParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // ScrollingViewBehavior places the frame directly under the app bar instead of behind
            // it.
            contParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(this.contentFrame, contParams);
            
            this.recyclerView = new ODRecyclerView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.contentFrame.addView(this.recyclerView, LayoutParamsUtils.createFrame(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.recyclerView.setVerticalScrollBarEnabled(true);
            this.recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            
            this.emptyText = new TextView(context);
            // The 64dp value is passed for three of the margin arguments and 0 for the last,
            // pushing the empty-state text well down from the top and away from the sides.
            final int padding = DimenUtils.dp(64);
            this.emptyText.setGravity(Gravity.CENTER);
            this.contentFrame.addView(this.emptyText, LayoutParamsUtils.createFrameWithMargins(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP, padding, padding, padding, 0));
            this.emptyText.setTypeface(FontUtils.getRegularTypeface());
            
            // Focusable so the bottom bar can take focus in touch mode.
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setFocusable(true);
            frameLayout.setFocusableInTouchMode(true);
            this.bottomSheet = new StaticBottomSheetBehavior<>();
            this.bottomSheet.P(true);
            this.bottomSheet.Q(DimenUtils.dp(58));
            // The bar is 58dp tall to hold a 2dp shadow strip at the top and a 56dp button row at
            // the bottom (2 + 56 = 58).
            contParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dp(58));
            contParams.setBehavior(this.bottomSheet);
            addView(frameLayout, contParams);
            
            View tempView = new View(context);
            d.g.m.u.Z(
                    tempView,
                    ContextCompat.f(context, R.drawable.place_picker_shadow)
            );
            frameLayout.addView(tempView, LayoutParamsUtils.createFrameWithGravity(
                    ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dp(2), Gravity.TOP));
            // Button row: close button, count text taking the remaining width through weight 1,
            // then done button, with each button 56dp wide.
            LinearLayout linearLayout = new LinearLayout(context);
            frameLayout.addView(linearLayout, LayoutParamsUtils.createFrameWithGravity(
                    ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dp(56), Gravity.BOTTOM));
            linearLayout.setBackgroundColor(Color.WHITE);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            
            this.closeButton = new ImageButton(context);
            d.g.m.u.Z(closeButton, WindowUtils.getSelectableBackground(context));
            closeButton.setImageResource(R.drawable.ic_close_white_24dp);
            closeButton.setColorFilter(ResourceUtils.getColor(R.color.blue_grey_700), PorterDuff.Mode.SRC_IN);
            linearLayout.addView(closeButton, LayoutParamsUtils.createLinear(DimenUtils.dp(56), LayoutParams.MATCH_PARENT));
            
            this.selectedCountText = new TextView(context);
            selectedCountText.setClickable(true);
            selectedCountText.setFocusable(true);
            selectedCountText.setFocusableInTouchMode(true);
            selectedCountText.setSingleLine();
            selectedCountText.setMaxLines(1);
            selectedCountText.setEllipsize(TextUtils.TruncateAt.END);
            selectedCountText.setTypeface(FontUtils.getRegularTypeface());
            selectedCountText.setTextAppearance(context, R.style.TextAppearance_AppCompat_Subhead);
            selectedCountText.setTextColor(ResourceUtils.getColor(R.color.primary_text));
            selectedCountText.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params2.weight = 1;
            linearLayout.addView(selectedCountText, params2);
            
            this.doneButton = new ImageButton(context);
            d.g.m.u.Z(doneButton, WindowUtils.getSelectableBackground(context));
            doneButton.setImageResource(R.drawable.ic_check_white_24dp);
            doneButton.setColorFilter(ResourceUtils.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            linearLayout.addView(doneButton, LayoutParamsUtils.createLinear(DimenUtils.dp(56), LayoutParams.MATCH_PARENT));
        }
        
        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before the presenter is created, because the presenter may call
        // the view methods below as soon as it starts.
        this.setContentView((this.layout = new PickerLayout(this)));
        // A missing extra yields 0 for either id; the presenter receives that value unchanged.
        final long chatId = this.getIntent().getLongExtra("chat_id", 0L);
        final long recipientId = this.getIntent().getLongExtra("recipient_id", 0L);
        this.presenter = new DocumentPickerPresenter<>(this, chatId, recipientId);
        this.setupViews();
    }
    
    private void onNavigationClick(View view) {
        this.onBackPressed();
    }
    
    /**
     * Handler for the close button in the bottom bar; it asks the presenter to cancel the current
     * selection.
     */
    private void onSelectAllClick(View view) {
        this.presenter.cancelSelection();
    }
    
    private void onConfirmClick(View view) {
        // Passes the adapter's live selection set; the presenter answers through
        // returnSelectedDocuments.
        this.presenter.confirmSelection(this.adapter.selectedDocuments);
    }
    
    /**
     * Styles the toolbar, wires the list, the bottom bar and its buttons, then calls
     * presenter.start() last so every view the presenter may touch is already set up.
     */
    protected void setupViews() {
        this.setSupportActionBar(this.layout.toolbar);
        this.layout.toolbar.setNavigationOnClickListener(this::onNavigationClick);
        ((TextView) this.layout.toolbar.getChildAt(1)).setTypeface(FontUtils.getMediumTypeface());
        // The subtitle is set before the index-2 lookups below, which expect a TextView at that
        // position.
        this.layout.toolbar.setSubtitle(this.getString(R.string.hold_for_multi_selection));
        ((TextView) this.layout.toolbar.getChildAt(2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        ((TextView) this.layout.toolbar.getChildAt(2)).setTypeface(FontUtils.getRegularTypeface());
        // Under the default theme the toolbar keeps its static styling; any other theme recolors
        // the window, the bar, its texts and the navigation icon from ThemeColors.
        if (!this.presenter.isDefaultTheme()) {
            this.getWindow().getDecorView().setBackgroundColor(ThemeColors.getColor(ThemeColors.windowBackground));
            ((TextView) this.layout.toolbar.getChildAt(1)).setTextColor(ThemeColors.getColor(ThemeColors.actionBarTitle));
            ((TextView) this.layout.toolbar.getChildAt(2)).setTextColor(ThemeColors.getColor(ThemeColors.actionBarSubtitle));
            this.layout.appBar.setBackgroundColor(ThemeColors.getColor(ThemeColors.actionBarBackground));
            if (this.layout.toolbar.getNavigationIcon() != null) {
                // mutate() makes the tint apply to this icon instance only, not to other users of
                // the same drawable resource.
                this.layout.toolbar.getNavigationIcon().mutate().setColorFilter(
                        new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN)
                );
            }
            this.layout.emptyText.setTextColor(ThemeColors.getColor(ThemeColors.actionBarSubtitle));
            this.applyStatusBarStyle();
        }
        this.layout.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, selection changes redraw in place without change animations.
        this.layout.recyclerView.setItemAnimator(null);
        this.layout.recyclerView.setHasFixedSize(true);
        // The delegate forwards every row event and the selection-mode query to the presenter, so
        // rows never decide selection themselves.
        this.layout.recyclerView.setAdapter((this.adapter = new DocumentAdapter(new DocumentPickerItem.Delegate() {
            @Override
            public void onSelectionChanged(Set<DocumentItem> set) {
                presenter.onSelectionChanged(set);
            }
            
            @Override
            public void onItemClick(DocumentItem item, int position) {
                presenter.onItemClick(item, position);
            }
            
            @Override
            public void onItemLongClick(DocumentItem item, int position) {
                presenter.onItemLongClick(item, position);
            }
            
            @Override
            public boolean isSelectionMode() {
                return presenter.isSelectionMode();
            }
        })));
        this.layout.emptyText.setTypeface(FontUtils.getRegularTypeface());
        // The bar starts with STATE_HIDDEN; setSelectionMode later passes STATE_EXPANDED or
        // STATE_HIDDEN the same way.
        this.layout.bottomSheet.S(BottomSheetBehavior.STATE_HIDDEN);
        this.layout.bottomSheet.N(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float fraction) {
                // keep the list clear of the sliding bottom bar
                layout.contentFrame.setPadding(0, 0, 0, (int) (view.getMeasuredHeight() * fraction));
            }
            
            @Override
            public void onStateChanged(View view, int state) {
                // The presenter sees every state change, including ones caused by
                // setSelectionMode.
                presenter.onBottomSheetStateChanged(state);
            }
        });
        this.layout.closeButton.setOnClickListener(this::onSelectAllClick);
        this.layout.doneButton.setOnClickListener(this::onConfirmClick);
        this.presenter.start();
    }
    
    private void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status and navigation bar colors can only be set on Lollipop and later; light
            // status-bar icons need Marshmallow, hence the nested check.
            this.getWindow().setStatusBarColor(ThemeColors.getColor(ThemeColors.statusBar));
            this.getWindow().setNavigationBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.presenter.isDefaultTheme()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.clearLightStatusBar(this);
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item collapses to an icon and expands into a SearchView; a second,
        // always-shown item opens the system file picker.
        MenuItem searchItem = menu.add(R.string.action_search);
        searchItem.setIcon(R.drawable.ic_search_white_24dp);
        SearchView searchView = this.createSearchView();
        // Zeroing the edit frame margins and clearing the plate background makes the query field
        // fill the toolbar without the default underline.
        LinearLayout linearLayout = searchView.findViewById(R.id.search_edit_frame);
        ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).leftMargin = 0;
        ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).rightMargin = 0;
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        searchItem.setActionView(searchView);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean i(String s) {
                // Each query string goes both to the adapter's filter and to the presenter, in
                // that order; a null adapter only skips the filtering.
                DocumentAdapter adapter = (DocumentAdapter) layout.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.filter(s);
                }
                presenter.onSearchQueryChanged(s);
                return true;
            }
            
            @Override
            public boolean m(String s) {
                // Returning false leaves this callback's handling to the SearchView's default.
                return false;
            }
        });
        MenuItem browseItem = menu.add(R.string.browse)
                .setIcon(R.drawable.ic_sd_storage_black_24dp)
                .setOnMenuItemClickListener(this::onBrowseClick)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (!this.presenter.isDefaultTheme()) {
            // Icons are tinted only for non-default themes, mutated first so the tint stays on
            // these menu icons.
            searchItem.getIcon().mutate()
                    .setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN));
            browseItem.getIcon().mutate()
                    .setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN));
        }
        return true;
    }
    
    private SearchView createSearchView() {
        final SearchView searchView = new SearchView(this);
        // No submit button is shown; the search works only through the listener set in
        // onCreateOptionsMenu.
        searchView.setSubmitButtonEnabled(false);
        EditText searchQuery = searchView.findViewById(R.id.search_src_text);
        searchQuery.setHint(R.string.action_search);
        searchQuery.setTypeface(FontUtils.getRegularTypeface());
        searchQuery.setPadding(0, 0, 0, 0);
        searchQuery.setTextColor(ThemeColors.getColor(ThemeColors.actionBarTitle));
        searchQuery.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));
        return searchView;
    }
    
    private boolean onBrowseClick(MenuItem item) {
        // Asks any installed app for openable local content of any MIME type; multiple selection
        // is requested only on API 18 and later, where the extra exists.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Request code 1; the reply comes back through onActivityResult and is handed to the
            // presenter unchanged.
            this.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            // With no app able to handle the intent, a message is shown and the menu click still
            // counts as handled.
            this.showMessage(R.string.no_app_found_for_that);
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {
        // The presenter gets the first chance; default back handling, which finishes the activity,
        // runs only when it returns false.
        if (!this.presenter.onBackPressed()) {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the presenter for every request code, after the base class has
        // seen it.
        super.onActivityResult(requestCode, resultCode, data);
        this.presenter.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void showError(int messageId, String args) {
        // An error hides the list and shows the centered text; showDocuments reverses both
        // visibilities.
        this.layout.emptyText.setVisibility(View.VISIBLE);
        this.layout.recyclerView.setVisibility(View.GONE);
        // With args the resource is used as a format string taking args; with null it is shown as
        // plain text.
        if (args != null) {
            this.layout.emptyText.setText(this.getString(messageId, args));
        } else {
            this.layout.emptyText.setText(messageId);
        }
    }
    
    @Override
    public void showDocuments(List<DocumentItem> documents) {
        this.layout.emptyText.setVisibility(View.GONE);
        this.layout.recyclerView.setVisibility(View.VISIBLE);
        // The visibilities switch even if no adapter is attached, in which case the documents are
        // dropped.
        DocumentAdapter adapter = (DocumentAdapter) this.layout.recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.setDocuments(documents);
    }

    @Override
    public void showSelectedCount(int selectedCount) {
        // The count is used both to choose the plural form and as the format argument, so a count
        // of 3 picks the resource's form for 3 and inserts "3" into it.
        this.layout.selectedCountText.setText(this.getResources().getQuantityString(
                R.plurals._d_document_selected_s, selectedCount, selectedCount
        ));
    }
    
    @Override
    public void returnSelectedDocuments(ArrayList<DocumentItem> selected) {
        Intent data = new Intent();
        // The caller reads the chosen documents as a parcelable list under
        // "extra_selected_documents", with RESULT_OK.
        data.putParcelableArrayListExtra("extra_selected_documents", selected);
        this.setResult(Activity.RESULT_OK, data);
        this.finish();
    }
    
    @Override
    public void setSelectionMode(boolean enabled, DocumentItem item) {
        // Both branches clear the shared selection set first; entering the mode then toggles the
        // given item on the emptied set and passes STATE_EXPANDED to the bar, while leaving passes
        // STATE_HIDDEN.
        if (enabled) {
            this.adapter.selectedDocuments.clear();
            this.layout.bottomSheet.S(BottomSheetBehavior.STATE_EXPANDED);
            this.adapter.toggleSelection(item);
        } else {
            this.adapter.selectedDocuments.clear();
            this.layout.bottomSheet.S(BottomSheetBehavior.STATE_HIDDEN);
        }
    }
    
    @Override
    public void onItemRemoved(DocumentItem item, int itemPosition) {
        // The item's selection is toggled in the adapter, then only its row is redrawn, and only
        // if that row currently has a view holder.
        this.adapter.toggleSelection(item);
        this.updateItemState(this.layout.recyclerView.a0(itemPosition));
    }
    
    private void updateItemState(RecyclerView.ViewHolder vh) {
        // A row with no holder (for example, scrolled off screen) has nothing to update.
        if (vh == null) {
            return;
        }
        DocumentAdapter.DocumentViewHolder holder = (DocumentAdapter.DocumentViewHolder) vh;
        // Outside selection mode every row ends unchecked; inside it a row is checked when its
        // item is in the adapter's selection set.
        holder.setSelectionMode(this.presenter.isSelectionMode());
        boolean selected = false;
        if (this.presenter.isSelectionMode()) {
            DocumentItem item = this.adapter.getItem(holder.j());
            selected = this.adapter.selectedDocuments.contains(item);
            // A selected row whose holder returns true from M() keeps its current checked state
            // instead of being set again.
            if (selected && holder.M()) {
                return;
            }
        }
        holder.setChecked(selected);
    }
    
    @Override
    public void refreshItemStates() {
        // Only attached child views are visited, each mapped to its view holder and updated
        // through updateItemState.
        for (int i = 0; i < this.layout.recyclerView.getChildCount(); ++i) {
            View child = this.layout.recyclerView.getChildAt(i);
            this.updateItemState(this.layout.recyclerView.i0(child));
        }
    }
}
