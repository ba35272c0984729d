/*
 * Contact-picking screen whose whole layout is built in code: a CoordinatorLayout with a
 * non-draggable app bar holding a toolbar, above a frame that hosts a UserPickerFragment. onCreate
 * creates the presenter, installs the layout and then calls setupContent, which binds the toolbar
 * and finds or adds the picker fragment. Picker callbacks for selection, click and long click are
 * passed to UserPickerActions, while check changes go to the presenter. The options menu adds a
 * collapsible search action whose query listener is the picker, so it depends on setupContent
 * having already set userPicker.
 */
package com.cyvevo.ondjoss.ui.ixleza.add;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.data.local.model.Contact;
import com.cyvevo.ondjoss.ui.userpicker.UserPickerActions;
import com.cyvevo.ondjoss.ui.userpicker.UserPickerFragment;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

public class IxlezaAddActivity extends BaseActivity implements IxlezaAddView, UserPickerFragment.UserPickerListener {
    /**
     * Assigned in onCreate before setupContent runs, because setupContent reads its toolbar.
     */
    private IxlezaAddActivity.ContentLayout contentLayout;
    /**
     * Set in setupContent, either to the restored fragment or to a new one; onCreateOptionsMenu
     * disables search while it is null.
     */
    private UserPickerFragment userPicker;

    private IxlezaAddPresenter presenter;

    /**
     * Reaches the SearchView's inner EditText through the appcompat id search_src_text, then gives
     * it the medium font, zero padding, the theme's primary text colour and a grey hint.
     */
    private SearchView createSearchView() {

        SearchView searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(false);
        EditText searchTextView = (EditText) searchView.findViewById(R.id.search_src_text);
        searchTextView.setHint(R.string.action_search);
        searchTextView.setTypeface(FontUtils.getMediumTypeface());
        searchTextView.setPadding(0, 0, 0, 0);
        searchTextView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
        searchTextView.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));


        return searchView;
    }

    /**
     * The toolbar's back arrow behaves exactly like the system back action.
     */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public void onSelectionChanged(int size) {
        UserPickerActions.onSelectionChanged(this, size);
    }

    @Override
    public void onUserClicked(Contact contact, int size) {
        UserPickerActions.onUserClicked(this, contact, size);
    }

    @Override
    public void onUserChecked(Contact contact, boolean isChecked) {
        // isChecked is not passed on; the presenter only learns which contact changed.
        presenter.toggleContact(contact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter and layout are built on every start. With saved state, setupContent reuses
        // the restored picker.
        presenter = new IxlezaAddPresenter(this);
        setContentView(contentLayout = new IxlezaAddActivity.ContentLayout(this));
        setupContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add(R.string.action_search);
        searchItem.setIcon(R.drawable.ic_search_white_24dp);

        SearchView searchView = createSearchView();

        // Zeroing the edit frame's margins and clearing the search plate background lets the field
        // sit flush inside the toolbar.
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams searchEditFrameLayoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
        searchEditFrameLayoutParams.leftMargin = 0;
        searchEditFrameLayoutParams.rightMargin = 0;

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);

        searchItem.setActionView(searchView);
        // With COLLAPSE_ACTION_VIEW the item shows as an icon until tapped, and then it expands
        // into the SearchView.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // With no picker there is nothing to filter, so the item is disabled; otherwise the picker
        // receives every query text change.
        if (userPicker == null) {
            searchItem.setEnabled(false);
        } else {
            searchView.setOnQueryTextListener(userPicker);
        }

        return true;
    }

    @Override
    public void onUserLongClicked(Contact contact, int size) {
        UserPickerActions.onUserLongClicked(this, contact, size);
    }

    protected void setupContent() {
        setSupportActionBar(contentLayout.toolbar);
        contentLayout.toolbar.setNavigationOnClickListener(v -> {
            onNavigationClick(v);
        });


        // Depends on the toolbar's child order: the view at index 1 is cast to TextView and styled
        // as the title.
        TextView titleTextView = (TextView) contentLayout.toolbar.getChildAt(1);
        titleTextView.setTypeface(FontUtils.getRegularTypeface());

        contentLayout.toolbar.setSubtitle(R.string.select_contact);

        // The subtitle view is looked up only after setSubtitle, which it needs; here it is taken
        // from index 2 and given 12dp text.
        TextView subTitle = (TextView) contentLayout.toolbar.getChildAt(2);
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        subTitle.setTypeface(FontUtils.getMediumTypeface());


        // After recreation the fragment manager restores the picker into fragment_container, so
        // looking it up first avoids adding a second copy.
        userPicker = (UserPickerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (userPicker == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.b(R.id.fragment_container, userPicker = UserPickerFragment.newInstance(false, false, false));
            transaction.i();
        }
    }

    /**
     * Root view of the screen: the app bar sits at the top and the fragment frame fills the space
     * below it.
     */
    private class ContentLayout extends CoordinatorLayout {

        private final Toolbar toolbar;

        private ContentLayout(Context context) {
            super(context);

            // Returning false from hasOverlappingRendering, here and in the views below, tells the
            // framework that alpha changes need no offscreen layer.
            AppBarLayout appBarLayout = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };

            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // A drag callback that returns false stops the user from scrolling the app bar by
            // dragging on it directly.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);

            addView(appBarLayout, layoutParams);


            // The light overlay theme applies to both the toolbar and, through setPopupTheme, its
            // overflow popups.
            toolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };

            // The toolbar's height is fixed to the action bar height that WindowUtils reports for
            // this context.
            AppBarLayout.LayoutParams appBarLayoutParams = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowUtils.getActionBarHeight(context));
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

            appBarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);


            appBarLayout.addView(toolbar, appBarLayoutParams);


            FrameLayout contentFrameLayout = new FrameLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // This id must match the one setupContent uses for both findFragmentById and the
            // fragment transaction.
            contentFrameLayout.setId(R.id.fragment_container);

            LayoutParams contentLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // ScrollingViewBehavior lays the content out below the app bar and links it to the app
            // bar's scrolling.
            contentLayoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());

            addView(contentFrameLayout, contentLayoutParams);
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }
}
