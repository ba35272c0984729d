/*
 * Screen for choosing a contact to call. It hosts a UserListFragment and wires a toolbar
 * SearchView to it. Info taps go through the presenter as action 1 and avatar taps as action 2;
 * either way onCallAction returns the contact's user id and the action, then closes the screen.
 * Back collapses an open search first, and otherwise returns a negative result. The list fragment
 * is restored from saved state by key and added to the container only on a fresh creation.
 */
package call;

import android.content.Intent;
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

import com.cyvevo.ondjoss.R;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.FragmentHostFragment;
import app.contacts.Contact;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

import userpicker.UserListFragment;
import userlist.UserPickerDefaults;

public class CallAddFragment extends FragmentHostFragment implements CallAddView, UserListFragment.UserPickerListener, BackHandler
{

	/**
	 * Lists the users and receives the search queries
	 */
	private UserListFragment searchFragment;

	private CallAddPresenter presenter;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		presenter = new CallAddPresenter(this);

		// On recreation the list fragment comes back from the key written in onSaveInstanceState;
		// otherwise a new one is built.
		searchFragment = savedInstanceState != null ? (UserListFragment) getChildFragmentManager().getFragment(
				savedInstanceState, UserListFragment.STATE_KEY) : UserListFragment
				.newInstance(false, false, true);

		setHasOptionsMenu(true);
		setTitleRes2(R.string.make_call);
	}

	@Override public void onInfoClicked(Contact contact, int position)
	{
		presenter.onAccept(contact,position);
	}

	@Override public void onCallAction(Contact contact, int action)
	{
		Intent contactAction = new Intent();
		// The Intent only assembles these two extras; just its Bundle is sent as the result.
		contactAction.putExtra("call_add.extra_user",contact.user.getId());
		contactAction.putExtra("call_add.extra_requested_action",action);

		dispatchResult(true,contactAction.getExtras());
		Navigator.close(this);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		MenuItem searchAction = menu.add(R.string.action_search);
		searchAction.setIcon(R.drawable.ic_search_black_24dp);

		SearchView sv = createSearchView();
		// Removing the edit frame's side margins and the search plate background lets the field
		// sit flush in the toolbar.
		LinearLayout searchLP =
				sv.findViewById(R.id.search_edit_frame);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchLP
				.getLayoutParams();
		layoutParams.leftMargin = 0;
		layoutParams.rightMargin = 0;
		View v = sv.findViewById(R.id.search_plate);
		v.setBackgroundColor(0);
		searchAction.setActionView(sv);
		searchAction
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Without a list fragment there is nothing to filter, so the search item is left disabled.
		if (searchFragment == null)
		{

			searchAction.setEnabled(false);
		}
		else
		{
			// The list fragment itself is the query listener, so typed text goes straight to it.
			sv.setOnQueryTextListener(searchFragment);

			searchAction.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
			{
				// Both callbacks return true so the item is allowed to expand and collapse; on
				// expand, the keyboard is requested for the query field.
				@Override public boolean onMenuItemActionExpand(MenuItem item)
				{
					Utils.post(() -> KeyboardUtils.showKeyboard(sv.findViewById(R.id.search_src_text)));

					return true;
				}

				@Override public boolean onMenuItemActionCollapse(MenuItem item)
				{
					return true;
				}
			});
		}

		// mutate() gives this item its own drawable state, so the tint does not spill onto other
		// users of the same icon resource.
		if (searchAction.getIcon() != null)
			searchAction.getIcon().mutate()
					.setColorFilter(new PorterDuffColorFilter(ThemeColors.get(ThemeColors.ICON),
							PorterDuff.Mode.SRC_IN));
	}

	/**
	 * Picker callbacks that play no part in calling are delegated to UserPickerDefaults.
	 */
	@Override public void onHeaderClicked(int section)
	{
		UserPickerDefaults.dispatchHeaderClick(this,section);
	}

	@Override public void onAvatarClicked(Contact contact,int position)
	{
		presenter.onDecline(contact,position);
	}

	@Override public boolean isContactAlreadyAdded(int position)
	{
		return UserPickerDefaults.dispatchIsAdded(this,position);
	}

	@Override public void onSelectionChanged(Contact contact,boolean selected)
	{
		UserPickerDefaults.dispatchSelectionChange(this,contact,selected);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		getChildFragmentManager().putFragment(outState,UserListFragment.STATE_KEY,searchFragment);
	}

	@Override public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v,savedInstanceState);

		// After recreation the FragmentManager restores the child itself, so adding it again would
		// create a duplicate.
		if (savedInstanceState == null)
			getChildFragmentManager().beginTransaction().add(R.id.fragment_container,searchFragment).commit();
	}

	private SearchView createSearchView()
	{
		SearchView sv = new SearchView(this.requireContext());

		sv.setSubmitButtonEnabled(false);

		EditText et = sv.findViewById(R.id.search_src_text);
		et.setHint(R.string.action_search);
		et.setTypeface(Fonts.regular());
		et.setPadding(0,0,0,0);
		et.setTextColor(ThemeColors.get(ThemeColors.TEXT));
		et.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));
		return sv;
	}

	/**
	 * Always returns true: back is fully handled here, either by collapsing search or by closing
	 * with a negative result.
	 */
	@Override public boolean onBackPressed()
	{
		if (getToolbar() != null && getToolbar().hasExpandedActionView())
		{
			getToolbar().collapseActionView();
			return true;
		}

		dispatchResult(false,null);
		Navigator.close(this);
		return true;
	}
}
