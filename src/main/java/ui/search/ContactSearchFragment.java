/*
 * Screen for picking a contact from a searchable list. It hosts a UserListFragment as a child and
 * connects the toolbar search view's query text directly to that child. Picker callbacks go to
 * UserPickerListeners, except selection changes, which go to ContactSearchPresenter. The child is
 * created on a fresh start and added in onViewCreated; otherwise it is recovered from saved state
 * under the key onSaveInstanceState writes. A back press first collapses an expanded search view.
 */
package ui.search;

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
import app.base2.FragmentHostFragment;
import app.contacts.Contact;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;

import userpicker.UserListFragment;
import userpicker.UserPickerListeners;

public class ContactSearchFragment extends FragmentHostFragment implements ContactSearchView, UserListFragment.UserPickerListener, BackHandler {

    private ContactSearchPresenter presenter;

    /**
     * Child list that also serves as the search view's query listener; it is null until created or
     * restored, and while null the search item is disabled.
     */
    private UserListFragment searchFragment;

    /**
     * Builds the toolbar search widget and restyles its inner text field, found by the support
     * library's view id, with the action-bar text color, a grey hint and no padding.
     */
    private SearchView createSearchView() {
        SearchView searchView = new SearchView(requireActivity());
        searchView.setSubmitButtonEnabled(false);
        final EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(R.string.action_search);
        searchEditText.setTypeface(Fonts.regular());
        searchEditText.setPadding(0, 0, 0, 0);
        searchEditText.setTextColor(ThemeColors.getColor(ThemeColors.ACTION_BAR_TEXT));
        searchEditText.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));
        return searchView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ContactSearchPresenter(this);
        setHasOptionsMenu(true);
        setTitleRes(R.string.new_anonymous);

        // A fresh start creates the child here and attaches it in onViewCreated. After recreation
        // the child manager already holds it, so it is looked up under STATE_KEY rather than
        // created a second time.
        if (savedInstanceState == null) {
            searchFragment = UserListFragment.newInstance(false, false, false);
        } else {
            searchFragment = (UserListFragment) getChildFragmentManager().getFragment(savedInstanceState, UserListFragment.STATE_KEY);
        }
    }

    @Override
    public void onInfoClicked(Contact contact, int position) {
        UserPickerListeners.dispatchInfoClick(this, contact, position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The icon is mutated before tinting so the color filter does not change the shared
        // drawable.
        MenuItem editItem = menu.add(R.string.action_search);
        editItem.setIcon(R.drawable.ic_search_black_24dp);
        editItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ACTION_BAR_ICON),
                PorterDuff.Mode.SRC_IN));
        final SearchView searchView = createSearchView();
        // Removing the edit frame's side margins and the plate's background lets the field sit
        // flush in the toolbar.
        final LinearLayout searchFrame = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) searchFrame.getLayoutParams());
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(0);
        editItem.setActionView(searchView);
        // With COLLAPSE_ACTION_VIEW the item shows as an icon until tapped, and collapseActionView
        // in onBackPressed can close it again.
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        UserListFragment fragment = searchFragment;
        // Until the child is resolved there is no query listener, so the item is shown but
        // disabled.
        if (fragment == null) {
            editItem.setEnabled(false);
        } else {
            searchView.setOnQueryTextListener(fragment);
            editItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(final MenuItem item) {
                    // Posting defers the keyboard request until the expansion has been processed.
                    Utils.post(() -> collapseSearchView(searchView));
                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true; // Return true to collapse action view
                }

                // Shows the soft keyboard for the given search view.
                private void collapseSearchView(SearchView searchView1) {
                    KeyboardUtils.showKeyboard(searchView1);
                }
            });
        }
    }

    @Override
    public void onHeaderClicked(int count) {
        UserPickerListeners.dispatchHeaderClick(this, count);
    }

    @Override
    public void onAvatarClicked(Contact contact, int position) {
        UserPickerListeners.dispatchAvatarClick(this, contact, position);
    }

    @Override
    public boolean isContactAlreadyAdded(int position) {
        return UserPickerListeners.dispatchIsAdded(this, position);
    }

    @Override
    public void onSelectionChanged(Contact contact, boolean selected) {
        // Checking and unchecking both reach toggleContact; the selected flag is not passed on.
        presenter.toggleContact(contact);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the child under STATE_KEY lets onCreate or onViewStateRestored recover the same
        // instance after recreation.
        getChildFragmentManager().putFragment(outState, UserListFragment.STATE_KEY, searchFragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view , savedInstanceState);
        setSubtitleRes(R.string.select_contact);
        setSubtitleTextSize(1, 12);
        // Runs only on a fresh start, matching the fragment created in onCreate.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, searchFragment).commit();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the press was used to collapse the search; false leaves back
        // handling to the host.
        if (getToolbar() != null && getToolbar().hasExpandedActionView()) {
            getToolbar().collapseActionView();
            return true;
        }
        return false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A second lookup, for the case where onCreate left the child null after recreation.
        if (savedInstanceState != null && (searchFragment == null)) {
            searchFragment = (UserListFragment) getChildFragmentManager().getFragment(savedInstanceState, UserListFragment.STATE_KEY);
        }
    }
}
