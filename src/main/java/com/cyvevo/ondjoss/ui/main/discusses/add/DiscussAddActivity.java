/*
 * Lets the user pick a contact and hands that user's sid back to the caller, and also routes the
 * picker's call, group and ixleza requests. onCreate creates the presenter and a layout made in
 * code, then setupLayout reuses or adds the user picker fragment and applies light-theme colors.
 * Selection changes go to the presenter, while chosen users and call requests go to
 * UserPickerActions. The search field in the options menu sends its queries to the picker. Unlike
 * the call screen, saved state is passed to super.onCreate, so a picker restored into the
 * container is reused rather than replaced.
 */
package com.cyvevo.ondjoss.ui.main.discusses.add;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.data.local.model.Contact;
import com.cyvevo.ondjoss.ui.group.create.GroupCreateActivity;
import com.cyvevo.ondjoss.ui.ixleza.add.IxlezaAddActivity;
import com.cyvevo.ondjoss.ui.userpicker.UserPickerActions;
import com.cyvevo.ondjoss.ui.userpicker.UserPickerFragment;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

/**
 * Screen for picking a contact to start a discussion with. It can also open group creation or a
 * ixleza, and it hands the chosen user back as an activity result.
 */
public class DiscussAddActivity extends BaseActivity implements DiscussAddView, UserPickerFragment.UserPickerListener {

    /**
     * Created in onCreate before setupLayout, which asks it for the theme.
     */
    private DiscussAddPresenter presenter;
    /**
     * Root view built in code; its toolbar, app bar and fragment container are reached through
     * this field.
     */
    private AppBarContainer contentLayout;

    /**
     * Filled by setupLayout with the restored or newly added picker, and used as the search query
     * listener.
     */
    private UserPickerFragment userPicker;

    /**
     * search_src_text is the SearchView's own text box, restyled with the app font, theme text
     * color, a grey hint and no padding; the submit button is turned off.
     */
    private SearchView createSearchView(){
        SearchView sv = new SearchView(this);
        sv.setSubmitButtonEnabled(false);
        EditText et = sv.findViewById(R.id.search_src_text);
        et.setHint(R.string.action_search);
        et.setTypeface(FontUtils.getRegularTypeface());
        et.setPadding(0, 0, 0, 0);
        et.setTextColor(ThemeColors.getThemeColor(ThemeColors.PRIMARY_TEXT));
        et.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));
        return sv;
    }

    private void onNavigationClick(View v){
        onBackPressed();
    }

    /**
     * Bar colors need API 21 and the status bar icon style needs API 23, so older devices keep
     * their default bars.
     */
    private void applyStatusBarStyle(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeColors.getThemeColor(ThemeColors.STATUS_BAR));
            getWindow().setNavigationBarColor(Color.BLACK);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (presenter.isDarkTheme()) {
                    WindowUtils.applyDarkStatusBar(this);
                } else {
                    WindowUtils.applyLightStatusBar(this);
                }
            }
        }
    }

    /**
     * Request code 1 marks the result of group creation when it comes back to this activity.
     */
    @Override
    public void onCreateGroupRequested() {
        startActivityForResult(createIntent(GroupCreateActivity.class), 1);
    }

    @Override
    public void onPageSelected(int position) {
        presenter.selectPage(position);
    }

    /**
     * Call requests go to UserPickerActions.inviteUser with this activity, not to the presenter.
     */
    @Override
    public void onUserCallRequested(Contact contact, int type) {
        UserPickerActions.inviteUser(this, contact, type);
    }

    /**
     * The caller reads the sid under "discuss_add.extra_user_sid"; no action type is returned, and
     * finish follows setResult so the result is delivered when the screen closes.
     */
    @Override
    public void returnSelectedUser(Contact contact) {
        Intent intent = new Intent();
        intent.putExtra("discuss_add.extra_user_sid", contact.user.getSid());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Started without asking for a result, so this screen stays beneath the new one with its state
     * unchanged.
     */
    @Override
    public void onIxlezaRequested() {
        startActivity(createIntent(IxlezaAddActivity.class));
    }

    /**
     * isLongClick is ignored: a click and a long click both toggle the contact through the
     * presenter.
     */
    @Override
    public void onUserSelectionChanged(Contact contact, boolean isLongClick) {
        presenter.toggleUser(contact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing the saved state restores fragments, which setupLayout then finds in the
        // container.
        super.onCreate(savedInstanceState);

        // Order matters: the presenter must exist before setupLayout reads the theme, and the
        // layout must be attached before the toolbar becomes the action bar and the container id
        // is looked up.
        presenter = new DiscussAddPresenter(this);
        contentLayout = new AppBarContainer(this);

        setContentView(contentLayout);

        setupLayout();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a search item is added; returning true keeps the menu shown.
        MenuItem searchItem = menu.add(R.string.action_search);
        searchItem.setIcon(2131231082);
        final SearchView searchView = createSearchView();
        ((LinearLayout.LayoutParams) ((LinearLayout)searchView.findViewById(R.id.search_edit_frame)).getLayoutParams()).leftMargin = 0;
        ((LinearLayout.LayoutParams) ((LinearLayout)searchView.findViewById(R.id.search_edit_frame)).getLayoutParams()).rightMargin = 0;
        // With the edit frame margins zeroed above, a transparent plate removes the default inset
        // and background around the query text.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(0);
        searchItem.setActionView(searchView);
        // Shown as an icon in the bar that expands into the search field when tapped and collapses
        // when closed.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Search is disabled when there is no picker to filter; otherwise each query change goes
        // to the picker fragment.
        if(userPicker == null)
            searchItem.setEnabled(false);
        else
            searchView.setOnQueryTextListener(userPicker);
        // mutate gives this item its own drawable, so the tint does not spread to other uses of
        // the icon resource.
        if(searchItem.getIcon() != null)
            searchItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getThemeColor(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN));

        return true;
    }

    @Override
    public void onUserChosen(Contact contact, int type) {
        // The choice goes to UserPickerActions.chooseUser with this activity, not to the
        // presenter.
        UserPickerActions.chooseUser(this, contact, type);
    }

    protected void setupLayout() {
        setSupportActionBar(contentLayout.toolbar);
        // The next line expects the toolbar's child at index 1 to be a TextView, so a different
        // child order breaks that cast.
        contentLayout.toolbar.setNavigationOnClickListener((v) -> onNavigationClick(v));
        ((TextView)contentLayout.toolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());
        // This lookup can return a fragment restored from saved state; only when it finds none is
        // a new picker created and stored in the field.
        userPicker = (UserPickerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (userPicker == null) {
            FragmentTransaction fragmentManager = getSupportFragmentManager().i();
            fragmentManager.b(R.id.fragment_container, userPicker = UserPickerFragment.newInstance(false, true, false));
            fragmentManager.i();
        }

        // Only a light theme gets the window background, title color, app bar color, navigation
        // icon tint and bar colors from ThemeColors.
        if(!presenter.isDarkTheme()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.getThemeColor(ThemeColors.WINDOW_BACKGROUND));
            ((TextView) contentLayout.toolbar.getChildAt(1)).setTextColor(ThemeColors.getThemeColor(ThemeColors.PRIMARY_TEXT));
            contentLayout.appBar.setBackgroundColor(ThemeColors.getThemeColor(ThemeColors.TOOLBAR_BACKGROUND));
            if (contentLayout.toolbar.getNavigationIcon() != null)
                contentLayout.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getThemeColor(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN));
            applyStatusBarStyle();
        }
    }

    /**
     * Coordinator layout with an app bar holding the toolbar above a full-size fragment container
     * kept in a field; returning false from hasOverlappingRendering on each view lets alpha
     * changes draw without an offscreen layer.
     */
    private class AppBarContainer extends CoordinatorLayout {
        private final AppBarLayout appBar;
        private final Toolbar toolbar;
        private final FrameLayout fragmentContainer;

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }

        private AppBarContainer(Context context) {
            super(context);
            // AppBar
            appBar = new AppBarLayout(context){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            LayoutParams lp = new LayoutParams(-1, -2);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // The app bar cannot be dragged by the user
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback(){
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            lp.setBehavior(behavior);
            addView(appBar, lp);

            // Tool Bar
            toolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // The height comes from WindowUtils; the light overlay context and popup theme give
            // the toolbar and its overflow menu light styling.
            AppBarLayout.LayoutParams lp1 = new AppBarLayout.LayoutParams(-1, WindowUtils.getToolbarHeight(context));
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(2131230891);
            lp1.setScrollFlags(16);
            appBar.addView(toolbar, lp1);

            // Fragment Container
            fragmentContainer = new FrameLayout(context){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // setupLayout looks up and adds the picker by this id, so it must be set before
            // setupLayout runs.
            fragmentContainer.setId(R.id.fragment_container);
            LayoutParams lp2 = new LayoutParams(-1, -1);
            // ScrollingViewBehavior places the container below the app bar instead of underneath
            // it.
            lp2.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(fragmentContainer, lp2);
        }
    }
}
