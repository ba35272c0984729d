/*
 * Hosts a user list as a child fragment and returns the chosen user as this screen's result. A
 * selection in the child reaches onSelectionChanged, goes through DiscussPresenter.pickUser and
 * comes back as onUserPicked. onUserPicked dispatches the user id and closes the screen after a
 * delay. The options-menu search view sends its query text to the child list. Header taps go
 * through the presenter to open a contact picker or a contact search. onCreate must create or
 * restore the child before onViewCreated attaches it and before onCreateOptionsMenu wires it to
 * the search view.
 */
package app.discuss;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.FragmentHostFragment;
import app.contacts.Contact;
import app.people.NewGroupFragment;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;
import com.cyvevo.ondjoss.R;
import userpicker.UserListFragment;
import userpicker.UserPickerListeners;
import ui.search.ContactSearchFragment;

public class DiscussSearchFragment extends FragmentHostFragment implements  DiscussView,
        UserListFragment.UserPickerListener, BackHandler {

    private DiscussPresenter presenter;
    /**
     * Also receives the search view's query text. It is null if restoring found no fragment under
     * STATE_KEY, and then search is disabled.
     */
    private UserListFragment searchFragment;

    private SearchView createSearchView() {
        // Built in code; its inner text field, found by the search_src_text id, gets the app font
        // and theme colors.
        final SearchView searchView = new SearchView(requireActivity());
        searchView.setSubmitButtonEnabled(false);

        EditText et = searchView.findViewById(R.id.search_src_text);
        et.setHint(R.string.action_search);
        et.setTypeface(Fonts.getTypeface());
        et.setPadding(0, 0, 0, 0);
        et.setTextColor(ThemeColors.get(ThemeColors.TEXT_COLOR));
        et.setHintTextColor(ColorUtils.fromRes(R.color.grey_500));

        return searchView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new DiscussPresenter(this);

        if(savedInstanceState != null) {
            // After recreation the child fragment manager has already restored the child, so it is
            // looked up under the key that onSaveInstanceState stored it with.
            searchFragment = (UserListFragment) getChildFragmentManager().getFragment(savedInstanceState,
                    UserListFragment.STATE_KEY);
        } else {
            searchFragment = UserListFragment.newInstance(false, true, false);
        }
        setTitleRes2(R.string.discuss_with_);

        // Required for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onHeaderClicked(int itemId) {
        presenter.onOptionSelected(itemId);
    }

    @Override
    public void openContactPicker() {
        // Opened with request code 1 and no arguments.
        Navigator.openForResult(requireActivity(), NewGroupFragment.class, null, 1, this);
    }

    @Override
    public void openNewDiscussion() {
        openFragment(new ContactSearchFragment());
    }

    @Override
    public void onAvatarClicked(Contact contact, int operationId) {
        UserPickerListeners.dispatchAvatarClick(this, contact, operationId);
    }

    @Override
    public void onInfoClicked(Contact contact, int operationId) {
        UserPickerListeners.dispatchInfoClick(this, contact, operationId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean isContactAlreadyAdded(int operationId) {
        return UserPickerListeners.dispatchIsAdded(this, operationId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchMenuItem = menu.add(R.string.action_search);
        searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);

        final SearchView searchView = createSearchView();
        // Clearing the frame margins and the plate background lets the field sit flush in the
        // toolbar.
        final LinearLayout searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                searchEditFrame.getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);

        searchMenuItem.setActionView(searchView);
        // Always shown as an icon that expands into the search view and collapses back.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Without a child list there is nothing to search, so the item is disabled.
        if(searchFragment == null) {
            searchMenuItem.setEnabled(false);
        } else {
            searchView.setOnQueryTextListener(searchFragment);

            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Posted so the keyboard is hidden after the expansion; returning true lets
                    // the item expand.
                    Utils.post(() -> hideKeyboard(searchView));
                    return true;
                }

                private void hideKeyboard(SearchView searchView) {
                    KeyboardUtils.hide(searchView);
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Returning true allows the collapse, including the one onBackPressed
                    // requests.
                    return true;
                }
            });
        }
        if (searchMenuItem.getIcon() != null) {
            // mutate gives this item its own drawable state, so the tint does not change other
            // uses of the same icon resource.
            searchMenuItem.getIcon().mutate().setColorFilter(
                    new PorterDuffColorFilter(ThemeColors.get(ThemeColors.ICON_COLOR),
                            PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference that onCreate reads back with getFragment under the same key after
        // recreation.
        getChildFragmentManager().putFragment(outState, UserListFragment.STATE_KEY,
                searchFragment);
    }

    @Override
    public void onSelectionChanged(Contact contact, boolean multiselect) {
        // The multiselect flag is ignored; every selection is treated as the final pick.
        presenter.pickUser(contact);
    }

    @Override
    public void onViewCreated(View v, Bundle bundle) {
        super.onViewCreated(v, bundle);

        // Only on a fresh start; after recreation the child is already back in the container from
        // the saved state.
        if(bundle == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, searchFragment)
                    .commit();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The first back press only closes an open search. A later one ends the screen with a
        // negative result.
        if(toolbar2 != null && toolbar2.hasExpandedActionView()) {
            toolbar2.collapseActionView();
            return true;
        }
        dispatchResult(false, null);
        Navigator.close(this);
        return true;
    }

    @Override
    public void onUserPicked(Contact contact) {
        Intent resultData = new Intent();
        // Only the user's id is returned, in the Bundle taken from the Intent's extras.
        resultData.putExtra("discuss_add.extra_user_sid", contact.user.getId());
        dispatchResult(true, resultData.getExtras());
        // The screen closes 400 ms after the result has been dispatched.
        Utils.postWithDelay(() -> Navigator.close(this), 400L);
    }
}
