/*
 * Hosts a chat list under the group discussions title and relays the list's picker callbacks to
 * PickerListeners. Starting a search unbinds this fragment, ending a search binds it again, and
 * count changes are dispatched with this fragment as the source.
 */
package app.ui.discussion;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.cyvevo.ondjoss.R;

import app.base2.FragmentHostFragment;

import app.braritor.ChatListFragment;
import app.braritor.PickerListeners;

public class GroupDiscussionsFragment extends FragmentHostFragment implements ChatListFragment.PickerListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment instance is kept across configuration changes only on API 24 and higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			setRetainInstance(true);
		}

		setTitleRes2(R.string.group_discussions);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The list is added only on first creation; after recreation the child fragment manager
		// restores it, so adding it again would stack a second list.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
			    .replace(R.id.fragment_container, ChatListFragment.newInstance(true))
			    .commit();
		}
	}

	@Override
	public void onSearchStarted() {
		PickerListeners.unbindListener(this);
	}

	@Override
	public void onSearchEnded() {
		PickerListeners.bindListener(this);
	}

	@Override
	public void onCountChanged(int count, boolean hasSelected) {
		PickerListeners.dispatchUpdate(this, count, hasSelected);
	}
}
