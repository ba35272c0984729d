/*
 * Lets the user pick one contact for a call and hands the choice back to the caller as an activity
 * result. onCreate builds the presenter and a layout made in code, then setupLayout puts the user
 * picker fragment into the layout's container and styles the toolbar when the theme is light.
 * Picker events arrive through the UserPickerListener methods and go on to the presenter.
 * returnSelectedUser, the CallAddView callback, packs the contact's sid and the call type into the
 * result and closes the screen. The search field in the options menu sends its queries straight to
 * the picker fragment.
 */
package com.cyvevo.ondjoss.ui.main.calls.add;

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
import android.view.ViewGroup;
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
import com.cyvevo.ondjoss.ui.userpicker.UserPickerFragment;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

public class CallAddActivity extends BaseActivity implements CallAddView, UserPickerFragment.UserPickerListener {

    /**
     * Created in onCreate before setupLayout, which asks it for the theme.
     */
    private CallAddPresenter presenter;
    /**
     * Root view built in code; the toolbar, app bar and fragment container are all reached through
     * this field.
     */
    private AppBarContainer contentLayout;

    /**
     * Set by setupLayout, either to a picker already in the container or to a new one, and used as
     * the search query listener.
     */
    private UserPickerFragment userPicker;

    /**
     * Builds a search field with no submit button; search_src_text is the SearchView's own text
     * box, restyled with the app font, theme text color, a grey hint and no padding.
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
     * Window bar colors need API 21 and the status bar icon style needs API 23, so older devices
     * keep their default bars.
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

    @Override
    public void onPageSelected(int position) {
        presenter.selectPage(position);
    }

    @Override
    public void onUserCallRequested(Contact contact, int callType) {
        presenter.requestCall(contact, callType);
    }

    /**
     * The caller reads the sid under "call_add.extra_user" and the call type under
     * "call_add.extra_requested_action"; setResult comes before finish so the result goes back
     * when the screen closes.
     */
    @Override
    public void returnSelectedUser(Contact contact, int callType) {
        Intent intent = new Intent();
        intent.putExtra("call_add.extra_user", contact.user.getSid());
        intent.putExtra("call_add.extra_requested_action", callType);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onUserSelectionChanged(Contact contact, boolean isLongClick) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored; setupLayout attaches a fresh picker on every create.
        super.onCreate(null);

        // Order matters: the presenter must exist before setupLayout asks it for the theme, and
        // setContentView must attach the layout first so the toolbar can become the action bar and
        // the container id can be found.
        presenter = new CallAddPresenter(this);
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
        // With the edit frame's left and right margins zeroed above, a transparent plate removes
        // the default inset and background around the query text.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(0);
        searchItem.setActionView(searchView);
        // Shown in the bar as an icon that expands into the search field when tapped and collapses
        // back when closed.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Without a picker there is nothing to filter, so search stays disabled; otherwise every
        // query change goes to the picker fragment.
        if(userPicker == null)
            searchItem.setEnabled(false);
        else
            searchView.setOnQueryTextListener(userPicker);
        // mutate gives this item its own drawable, so the tint does not spread to other places
        // that use the same icon resource.
        if(searchItem.getIcon() != null)
            searchItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getThemeColor(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN));

        return true;
    }

    @Override
    public void onUserChosen(Contact contact, int callType) {
        presenter.chooseUser(contact, callType);
    }

    protected void setupLayout() {
        setSupportActionBar(contentLayout.toolbar);
        // Back navigation acts like the back key. The next line expects the toolbar's child at
        // index 1 to be a TextView, so a change in the toolbar's child order makes that cast fail.
        contentLayout.toolbar.setNavigationOnClickListener((v) -> onNavigationClick(v));
        ((TextView)contentLayout.toolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());
        userPicker = (UserPickerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The new picker is assigned to the field inside the call, so userPicker is non-null after
        // this block whichever branch runs.
        if (userPicker == null) {
            FragmentTransaction fragmentManager = getSupportFragmentManager().i();
            fragmentManager.b(R.id.fragment_container, userPicker = UserPickerFragment.newInstance(false, false, true));
            fragmentManager.i();
        }

        // Light-theme styling only: window background, title color, app bar color, navigation icon
        // tint and bar colors come from ThemeColors, while a dark theme keeps the default look.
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
     * Coordinator layout with an app bar holding the toolbar above a full-size fragment container;
     * returning false from hasOverlappingRendering here and on each child lets alpha changes draw
     * without an offscreen layer.
     */
    private class AppBarContainer extends CoordinatorLayout {
        private final AppBarLayout appBar;
        private final Toolbar toolbar;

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
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
            AppBarLayout.LayoutParams lp1 = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.getToolbarHeight(context));
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(2131230891);
            lp1.setScrollFlags(16);
            appBar.addView(toolbar, lp1);

            // Fragment Container
            FrameLayout frameLayout = new FrameLayout(context){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // setupLayout finds and adds the picker by this id, so it must be set before
            // setupLayout runs.
            frameLayout.setId(R.id.fragment_container);
            LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // ScrollingViewBehavior lays the container out below the app bar instead of underneath
            // it.
            lp2.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(frameLayout, lp2);
        }
    }
}
