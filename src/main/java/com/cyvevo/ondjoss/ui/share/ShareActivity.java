/*
 * Runs a screen for picking chats or contacts to share or forward content to, with its whole view
 * tree built in code rather than inflated. The activity acts as a thin view. Row clicks, long
 * clicks, search queries, the send and close buttons, back presses, bottom-sheet changes and bus
 * events all go to SharePresenter. The presenter answers through the ShareView methods below,
 * which fill the list, mark rows, show recipients, confirm a send and open the next screen. The
 * adapter's selectedItems set is state shared by both sides, and onCreate must build the layout
 * and presenter before setupViews creates the adapter and reports the view ready.
 */
package com.cyvevo.ondjoss.ui.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.StaticBottomSheetBehavior;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.data.api.model.Contact;
import com.cyvevo.ondjoss.data.db.entity.ChatRecord;
import com.cyvevo.ondjoss.data.manager.media.model.AudioItem;
import com.cyvevo.ondjoss.data.manager.media.model.MediaItem;
import com.cyvevo.ondjoss.permissions.PermissionHelper;
import com.cyvevo.ondjoss.ui.chat.ChatActivity;
import com.cyvevo.ondjoss.ui.main.stories.add.PrivoLorActivity;
import com.cyvevo.ondjoss.ui.media.edit.MediaEditor;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.rows.RowView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Serves as the presenter's view and as an event bus listener; the bus registration is tied to
 * onStart and onStop.
 */
public class ShareActivity extends BaseActivity implements ShareView, EventBus.EventListener {
    /**
     * Created in onCreate from the launching intent, before setupViews, which already calls into
     * it.
     */
    private SharePresenter<ShareView> presenter;
    private ShareLayout views;
    /**
     * Assigned inside setupViews; its selectedItems set is read and cleared directly by this
     * activity as well as through the adapter.
     */
    private ShareAdapter adapter;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why the row click handler checks both
     * search fields for null.
     */
    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * Holds the app bar with the toolbar, a content frame under it with the list and the
     * empty-state message, and a bottom bar with a close button, the recipient names and a send
     * button with a counter badge.
     */
    private class ShareLayout extends CoordinatorLayout {
        private final AppBarLayout appBarLayout;
        private final BottomSheetBehavior<View> bottomSheetBehavior;
        private final ImageButton closeButton;
        private final FrameLayout contentFrame;
        private final TextView counterText;
        private final TextView emptyText;
        private final RecyclerView recyclerView;
        private final FrameLayout sendFrame;
        private final TextView titleText;
        private final Toolbar toolbar;

        private ShareLayout(Context context) {
            super(context);

            // Returning false from hasOverlappingRendering, here and on the other views, lets the
            // framework apply alpha without an offscreen buffer.
            AppBarLayout appBar = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            appBarLayout = appBar;
            LayoutParams params = new LayoutParams(-1, -2);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // Dragging the app bar directly is refused, so it can only move in step with scrolling
            // content.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            params.setBehavior(behavior);
            addView(appBar, params);

            Toolbar toolbarView = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            toolbar = toolbarView;
            AppBarLayout.LayoutParams params2 = new AppBarLayout.LayoutParams(-1, WindowUtils.getToolbarHeight(context));
            toolbarView.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbarView.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            params2.setScrollFlags(16);
            appBar.addView(toolbarView, params2);

            FrameLayout frame = new FrameLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            contentFrame = frame;
            LayoutParams params3 = new LayoutParams(-1, -1);
            // ScrollingViewBehavior places the content frame below the app bar and keeps it
            // aligned as the bar moves.
            params3.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(frame, params3);

            ODRecyclerView list = new ODRecyclerView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            recyclerView = list;
            frame.addView(list, LayoutParamsUtils.createFrame(-1, -2));
            list.setVerticalScrollBarEnabled(true);
            list.setScrollBarStyle(33554432);

            emptyText = new TextView(context);
            // The same 64dp margin is applied on the left, top and right, which keeps the centred
            // message away from the edges.
            int margin = DimenUtils.dp(64.0f);
            emptyText.setGravity(17);
            frame.addView(emptyText,
                    LayoutParamsUtils.createFrameWithMargins(-2, -2, 49, margin, margin, margin, 0));
            emptyText.setTypeface(FontUtils.getRegular());

            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setFocusable(true);
            frameLayout.setFocusableInTouchMode(true);
            // The sheet is 58dp tall, holding a 2dp shadow strip pinned to the top and a 56dp bar
            // pinned to the bottom: 2 + 56 = 58, so the two fill it exactly.
            StaticBottomSheetBehavior<View> staticBottomSheetBehavior = new StaticBottomSheetBehavior<>();
            bottomSheetBehavior = staticBottomSheetBehavior;
            staticBottomSheetBehavior.P(true);
            staticBottomSheetBehavior.Q(DimenUtils.dp(58.0f));
            // Uses the same 58dp value that was passed to the behavior just above, so the view and
            // its behavior agree on the height.
            LayoutParams params4 = new LayoutParams(-1, DimenUtils.dp(58.0f));
            params4.setBehavior(staticBottomSheetBehavior);
            addView(frameLayout, params4);

            View dropShadow = new View(context);
            ViewCompat.setBackground(dropShadow, ContextCompat.getDrawable(context,
                    R.drawable.place_picker_shadow));
            frameLayout.addView(dropShadow,
                    LayoutParamsUtils.createFrameWithGravity(-1, DimenUtils.dp(2.0f), 48));

            LinearLayout linearLayout = new LinearLayout(context);
            frameLayout.addView(linearLayout,
                    LayoutParamsUtils.createFrameWithGravity(-1, DimenUtils.dp(56.0f), 80));
            linearLayout.setBackgroundColor(-1);
            linearLayout.setOrientation(0); // horizontal

            closeButton = new ImageButton(context);
            ViewCompat.setBackground(closeButton, WindowUtils.getSelectableBackground(context));
            closeButton.setImageResource(R.drawable.ic_close_white_24dp);
            closeButton.setColorFilter(ResourceUtils.getColor(R.color.blue_grey_700),
                    PorterDuff.Mode.SRC_IN);
            linearLayout.addView(closeButton,
                    LayoutParamsUtils.createLinear(DimenUtils.dp(56.0f), -1));

            // Marquee scrolling needs a single line and a focusable view; showRecipients also sets
            // the view selected so the marquee actually runs.
            titleText = new TextView(context);
            titleText.setSingleLine();
            titleText.setClickable(true);
            titleText.setFocusable(true);
            titleText.setFocusableInTouchMode(true);
            titleText.setMaxLines(1);
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setTypeface(FontUtils.getRegular());
            titleText.setTextAppearance(context, R.style.TextAppearance_AppCompat_Subhead);
            titleText.setTextColor(ResourceUtils.getColor(R.color.primary_text));
            titleText.setGravity(16);
            LinearLayout.LayoutParams layoutParams2 =
                    new LinearLayout.LayoutParams(0, -1);
            // With zero width and weight 1, the title takes all the width left between the two
            // 56dp buttons.
            layoutParams2.weight = 1.0f;
            linearLayout.addView(titleText, layoutParams2);

            sendFrame = new FrameLayout(context);
            ViewCompat.setBackground(sendFrame, WindowUtils.getSelectableBackground(context));
            linearLayout.addView(sendFrame,
                    LayoutParamsUtils.createLinear(DimenUtils.dp(56.0f), -1));
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.ic_send_white_18dp);
            imageView.setColorFilter(ResourceUtils.getColor(R.color.colorAccent),
                    PorterDuff.Mode.SRC_IN);
            sendFrame.addView(imageView, LayoutParamsUtils.createFrameWithGravity(-2, -2, 17));

            // Badge drawn over the send icon and nudged by its margins; it starts at "1" until
            // showRecipients writes the real count.
            TextView textView = new TextView(context);
            counterText = textView;
            ViewCompat.setBackground(textView, ContextCompat.getDrawable(context,
                    R.drawable.counter_share_background));
            textView.setText("1");
            textView.setTypeface(FontUtils.getMedium());
            textView.setGravity(17);
            textView.setTextColor(-1);
            textView.setTextSize(1, 10.0f);
            textView.setMinWidth(DimenUtils.dp(18.0f));
            textView.setPadding(DimenUtils.dp(2.0f), 0, DimenUtils.dp(2.0f), 0);
            sendFrame.addView(textView, LayoutParamsUtils.createFrameWithMargins(
                    -2, DimenUtils.dp(18.0f), 17,
                    DimenUtils.dp(4.0f), DimenUtils.dp(10.0f), 0, 0));
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }

    /**
     * Looks up the inner EditText by AppCompat's search_src_text id. Its padding is removed so the
     * text lines up with the toolbar, and it gets the toolbar text colour.
     */
    private SearchView createSearchView() {
        SearchView searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(false);
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(R.string.action_search);
        searchEditText.setTypeface(FontUtils.getRegular());
        searchEditText.setPadding(0, 0, 0, 0);
        searchEditText.setTextColor(ThemeColors.getColor(ThemeColors.TOOLBAR_TEXT));
        searchEditText.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));
        return searchView;
    }

    /**
     * Routes the toolbar arrow through onBackPressed, so the presenter can intercept it the same
     * way as the system back key.
     */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void onAddClick(View view) {
        this.presenter.onCloseClicked();
    }

    /**
     * Hands the presenter the adapter's live selection set, not a copy made here.
     */
    private void onSendClick(View view) {
        this.presenter.onSendClicked(this.adapter.selectedItems);
    }

    /**
     * Used as the Send button handler in confirmSend. It asks for both storage permissions with a
     * rationale, and runs the runnable, which is the presenter's send callback, once they are
     * granted.
     */
    private void requestStoragePermission(Runnable runnable, DialogInterface dialogInterface, int i) {
        PermissionHelper.PermissionRequest request = PermissionHelper.with(this);
        request.permissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        request.rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        request.onGranted(runnable);
        request.request();
    }

    /**
     * Sets the status bar to the theme colour and the navigation bar to a fixed colour. The
     * presenter's theme decides whether status bar icons use the light style, and the SDK checks
     * guard the calls each API level needs.
     */
    private void applySystemBarColors() {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        if (sdkInt >= 21) {
            getWindow().setStatusBarColor(ThemeColors.getColor(ThemeColors.STATUS_BAR));
            getWindow().setNavigationBarColor(-16777216);
            if (sdkInt >= 23) {
                if (this.presenter.isDefaultTheme()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.clearLightStatusBar(this);
                }
            }
        }
    }

    /**
     * Brings one row's checked state in line with the current selection; null holders, such as
     * rows that are not on screen, and other holder types are ignored.
     */
    private void updateRowChecked(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null) {
            return;
        }
        if (!(viewHolder instanceof ShareAdapter.ShareViewHolder)) {
            return;
        }
        ShareAdapter.ShareViewHolder holder =
                (ShareAdapter.ShareViewHolder) viewHolder;
        if (this.presenter.isMultiSelection()) {
            RowView.RowItem item = this.adapter.getItem(holder.j());
            boolean contains = this.adapter.selectedItems.contains(item);
            // In multi-selection a row ends up checked exactly when its item is selected. The call
            // is skipped only when the row is both selected and already checked: selected and
            // unchecked becomes checked, and unselected becomes unchecked.
            if ((!contains || !holder.rowView.isChecked())) {
                holder.rowView.setChecked(contains);
            }
            return;
        }
        // Outside multi-selection no row is ever left checked.
        holder.rowView.setChecked(false);
    }

    /**
     * Connects the toolbar, list, bottom sheet, buttons and theme colours. It relies on views and
     * presenter already existing and ends with onViewReady, so anything the presenter loads finds
     * the adapter in place.
     */
    protected void setupViews() {
        getWindow().getDecorView().setBackgroundColor(
                ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));
        setSupportActionBar(views.toolbar);
        views.toolbar.setNavigationOnClickListener(
                view -> onNavigationClick(view));
        ((TextView) views.toolbar.getChildAt(1)).setTypeface(FontUtils.getMedium());
        // Setting a subtitle makes the toolbar create its subtitle text view so the next lines can
        // restyle it. Clearing it right after leaves no subtitle showing.
        views.toolbar.setSubtitle(getString(R.string.hold_for_multi_selection));
        ((TextView) views.toolbar.getChildAt(2)).setTextSize(1, 12.0f);
        ((TextView) views.toolbar.getChildAt(2)).setTypeface(FontUtils.getRegular());
        views.toolbar.setSubtitle(null);

        views.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, selection and filter changes redraw rows immediately.
        views.recyclerView.setItemAnimator(null);
        views.recyclerView.setAdapter(this.adapter =
                new ShareAdapter(new ShareAdapter.ShareListener() {
                    @Override
                    public void onSelectedItemsChanged(Set<RowView.RowItem> set) {
                        ShareActivity.this.presenter.onSelectedItemsChanged(set);
                    }

                    @Override
                    public void onItemLongClick(RowView.RowItem item, int position) {
                        ShareActivity.this.presenter.onItemLongClicked(item, position);
                    }

                    @Override
                    public void onItemClick(RowView.RowItem item, int position) {
                        // Picking an unselected row while searching resets the search
                        if (!ShareActivity.this.adapter.selectedItems.contains(item) && ShareActivity.this.searchMenuItem != null && ShareActivity.this.searchMenuItem.isActionViewExpanded() && ShareActivity.this.searchView != null) {
                            // The presenter is told the query is empty before the visible box is
                            // cleared; passing false to setQuery changes the text without
                            // submitting it.
                            ShareActivity.this.presenter.onSearchQueryChanged("");
                            ShareActivity.this.searchView.setQuery("", false);
                        }
                        ShareActivity.this.presenter.onItemClicked(item, position);
                    }
                }));

        views.emptyText.setTypeface(FontUtils.getRegular());

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(-16777216);
        }

        views.bottomSheetBehavior.S(5);
        views.bottomSheetBehavior.N(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // A NaN offset is treated as 0, meaning fully shown, so the margin becomes the
                // full sheet height instead of whatever a NaN cast would give.
                if (Float.isNaN(slideOffset)) {
                    slideOffset = 0.0f;
                }
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) ShareActivity.this.views.contentFrame
                                .getLayoutParams();
                double measuredHeight = (double) bottomSheet.getMeasuredHeight();
                double d = slideOffset;
                Double.isNaN(d);
                Double.isNaN(measuredHeight);
                // The content frame's bottom margin follows the sheet so the list never sits under
                // it. For a 174px sheet, offset 0 gives 174, offset -1 gives 0 and offset -0.5
                // gives 87.
                int h = (int) (measuredHeight * (d + 1.0));
                marginLayoutParams.bottomMargin = h;
                ShareActivity.this.views.contentFrame.setLayoutParams(marginLayoutParams);
                FastLog.e(h + "....." + slideOffset);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Sheet state changes are left to the presenter to interpret.
                ShareActivity.this.presenter.onBottomSheetStateChanged(newState);
            }
        });

        views.closeButton.setOnClickListener(
                view -> onAddClick(view));
        views.sendFrame.setOnClickListener(
                view -> onSendClick(view));

        // The default theme keeps the built-in toolbar look; any other theme recolours the window,
        // title, app bar and back arrow from ThemeColors.
        if (!this.presenter.isDefaultTheme()) {
            getWindow().getDecorView().setBackgroundColor(
                    ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));
            ((TextView) views.toolbar.getChildAt(1)).setTextColor(ThemeColors.getColor(ThemeColors.TOOLBAR_TEXT));
            views.appBarLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.TOOLBAR_BACKGROUND));
            if (views.toolbar.getNavigationIcon() != null) {
                // mutate keeps the tint from leaking to other users of the same navigation
                // drawable.
                views.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.TOOLBAR_ICON),
                        PorterDuff.Mode.SRC_IN));
            }
            applySystemBarColors();
        }
        // Must stay last: the adapter, listeners and sheet callback all exist by now, so the
        // presenter can safely push data back.
        this.presenter.onViewReady();
    }

    @Override
    public void showContacts(List<ChatRecord> chats, List<Contact> contacts, boolean chosenFrequent) {
        views.emptyText.setVisibility(8);
        views.recyclerView.setVisibility(0);
        ShareAdapter adapter =
                (ShareAdapter) views.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setItems(chats, contacts, chosenFrequent);
        }
    }

    @Override
    public void setActionBarTitle(int i) {
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.z(i);
    }

    @Override
    public void showToast(int i) {
        Toast toast = Toast.makeText(this, i, 1);
        toast.setGravity(17, 0, 0);
        toast.show();
    }

    @Override
    public void showEmptyMessage(int i, String str) {
        views.emptyText.setVisibility(0);
        views.recyclerView.setVisibility(8);
        if (str != null) {
            views.emptyText.setText(getString(i, str));
        } else {
            views.emptyText.setText(i);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Order matters: the layout must exist before setContentView and setupViews, and the
        // presenter must exist before setupViews reads its theme and calls onViewReady.
        views = new ShareLayout(this);
        setContentView(views);
        presenter = new SharePresenter<>(this, getIntent());
        setupViews();
    }

    @Override
    public void onSelectionChanged(boolean selected, RowView.RowItem item, int position) {
        if (selected) {
            this.adapter.selectedItems.clear();
            views.bottomSheetBehavior.S(3);
            selectRow(item, position);
            return;
        }
        views.toolbar.setSubtitle(null);
        this.adapter.selectedItems.clear();
        views.bottomSheetBehavior.S(5);
    }

    @Override
    public void onBackPressed() {
        if (!this.presenter.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void showRecipients(List<String> list) {
        views.titleText.setText(TextUtils.join(", ", list));
        views.titleText.setSelected(true);
        views.counterText.setText(String.valueOf(list.size()));
    }

    @Override
    public void selectRow(RowView.RowItem row, int position) {
        this.adapter.selectItem(row);
        updateRowChecked(this.views.recyclerView.a0(position));
    }

    @Override
    public void refreshRowStates() {
        for (int i = 0; i < this.views.recyclerView.getChildCount(); i++) {
            View childAt = views.recyclerView.getChildAt(i);
            if (childAt == null) {
                return;
            }
            updateRowChecked(views.recyclerView
                    .i0(childAt));
        }
    }

    @Override
    public void confirmSend(int quantity, List<String> list, boolean isTransfer, Runnable callback) {
        String str;
        if (list.size() == 1) {
            str = list.get(0);
        } else {
            StringBuilder stringBuilder = new StringBuilder(list.get(0));
            int i = 1;
            while (i < list.size() - 1) {
                stringBuilder.append(", ");
                stringBuilder.append((String) list.get(i));
                i++;
            }
            String str2 = (String) list.get(list.size() - 1);
            StringBuilder stringBuilder2 = stringBuilder.append(" ");
            stringBuilder2.append(getString(R.string.and));
            stringBuilder2 = stringBuilder2.append(" ");
            stringBuilder2 = stringBuilder2.append(str2);
            str = stringBuilder2.toString();
        }
        AlertDialog.Builder builder = DialogBuilder.create(this);
        builder.z(R.string.app_name);
        // quantity picks the plural form and isTransfer picks between the transfer and send
        // wording. The formatted text is then passed through fromHtml.
        builder.r(WindowUtils.fromHtml(this.getResources().getQuantityString(isTransfer ? R.plurals.transfer_this_message_to__ : R.plurals.send_this_message_to__, quantity, str), 2));
        // Pressing Send first goes through the storage permission request, so the callback runs
        // only once permission is granted.
        builder.v(R.string.send, (dialog, which) -> ShareActivity.this.requestStoragePermission(callback, dialog, which));
        builder.t(R.string.cancel, null);
        builder.D();
    }

    @Override
    public void finishWithForwardResult(int forwardCount, long sourceId) {
        Intent intent = new Intent();
        intent.putExtra("share_activity.extra_forward_count", forwardCount);
        intent.putExtra("share_activity.extra_source_id", sourceId);
        setResult(-1, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the search item with a custom SearchView as its action view.
        this.searchMenuItem = menu.add(R.string.action_search);
        this.searchMenuItem.setIcon(R.drawable.ic_action_search_primary);
        this.searchView = createSearchView();
        View searchPlate = this.searchView.findViewById(R.id.search_plate);
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) ((LinearLayout) this.searchView.findViewById(R.id.search_edit_frame)).getLayoutParams();
        // Zero margins and a transparent plate let the search field blend into the toolbar.
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        searchPlate.setBackgroundColor(0);
        this.searchMenuItem.setActionView(this.searchView);
        this.searchMenuItem.setShowAsAction(10);
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean m(String newText) {
                return false;
            }

            @Override
            public boolean i(String query) {
                ShareAdapter adapter = (ShareAdapter) ShareActivity.this.views.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.filter(query);
                }
                ShareActivity.this.presenter.onSearchQueryChanged(query);
                return true;
            }
        });
        // The icon is mutated before tinting so other users of the same drawable keep their own
        // colour.
        if (this.searchMenuItem.getIcon() != null) {
            this.searchMenuItem.getIcon().mutate()
                    .setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.TOOLBAR_ICON),
                            PorterDuff.Mode.SRC_IN));
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded messages are cleared only when the activity is really finishing and was
        // started with messages to forward, not on a temporary pause.
        if (isFinishing() && getIntent().hasExtra("share_activity.extra_messages")) {
            clearForwardedMessages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] iArr) {
        // Forwards the result to PermissionHelper so a pending request from
        // requestStoragePermission can run its granted action.
        super.onRequestPermissionsResult(i, permissions, iArr);
        PermissionHelper.onRequestPermissionsResult(this, i, permissions, iArr);
    }

    @Override
    public void openMediaEditor(MediaItem media, MediaEditor.MediaEditorCallback callback) {
        // Opens the editor on a single-item list built from the one media item.
        MediaEditor mediaEditor = new MediaEditor(this, Collections.singletonList(media), null, null, null, callback, false, true, true);
        mediaEditor.show();
    }

    @Override
    public void dispatchPresenterAction(int event, Object... args) {
        this.presenter.onEvent(event, args);
    }

    @Override
    public void openPrivoLorWithText(int i, String str) {
        Intent intent = createIntent(PrivoLorActivity.class);
        intent.putExtra("story_add_activity.extra_tab", 0);
        intent.putExtra("android.intent.extra.TEXT", str);
        startActivity(intent);
        finish();
    }

    @Override
    public void openChatWithText(ChatRecord chatRecord, String str) {
        Intent intent = new Intent(this, ChatActivity.class);
        Bundle bundle = new Bundle();
        long id = chatRecord.recipientId;
        String key;
        if (id > 0) {
            key = "recipient_id";
        } else {
            id = chatRecord.chatId;
            key = "chat_id";
        }
        bundle.putLong(key, id);
        bundle.putString("compose_text_data", str);
        intent.putExtras(bundle);
        intent.addFlags(268468224);
        finish();
        startActivity(intent);
    }

    @Override
    public void openPrivoLorWithAudio(AudioItem audioItem, boolean isOriginal) {
        Intent intent = createIntent(PrivoLorActivity.class);
        intent.putExtra("story_add_activity.extra_tab", 2);
        intent.putExtra("story_add_activity.extra_audio", audioItem);
        intent.putExtra("story_add_activity.extra_is_original", isOriginal);
        startActivity(intent);
        finish();
    }

    @Override
    public void openMediaEditorForList(ArrayList<ChatRecord> list, List<MediaItem> list2, String str, MediaEditor.MediaEditorCallback callback, boolean editorFlag) {
        // Unlike openMediaEditor, this passes the chosen chats and a caption, and lets the caller
        // decide the last editor flag.
        new MediaEditor(this, list2, str, list, null, callback, false, false, editorFlag).show();
    }

    @Override
    public void openSplash() {
        Intent intent = createIntent(SplashActivity.class);
        intent.addFlags(335577088);
        finish();
        startActivity(intent);
    }

    @Override
    public void openChatWithFile(File file, ChatRecord chatRecord, String str, boolean shouldCopy, boolean isVideo) {
        Intent intent = new Intent(this, ChatActivity.class);
        Bundle bundle = new Bundle();
        if (chatRecord.recipientId > 0) {
            bundle.putLong("recipient_id", chatRecord.recipientId);
        } else if (chatRecord.chatId > 0) {
            bundle.putLong("chat_id", chatRecord.chatId);
        }
        bundle.putString("share_media_path", file.getAbsolutePath());
        bundle.putString("android.intent.extra.TEXT", str);
        bundle.putBoolean("share_media_should_copy", shouldCopy);
        bundle.putBoolean("share_media_is_video", isVideo);
        intent.addFlags(268468224);
        intent.putExtras(bundle);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started; onStop removes the same SHARE_EVENTS registration so
        // events never reach a stopped activity.
        EventBus.getInstance().register(this, EventBus.SHARE_EVENTS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this, EventBus.SHARE_EVENTS);
    }
}
