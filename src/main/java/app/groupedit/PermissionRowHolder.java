/*
 * Holds one checkbox row of PermissionsAdapter. A toggle turns the row's adapter position back
 * into an index in the member list and sends the new state with that entry to the fragment's
 * presenter.
 */
package app.groupedit;

import android.view.View;
import android.widget.CompoundButton;

import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.widget.CheckableItemView;

import java.util.List;

class PermissionRowHolder
extends ItemViewHolder{
	final CheckableItemView checkable;
	final PermissionsAdapter adapter;
	
	PermissionRowHolder(PermissionsAdapter p1, View view, CheckableItemView c){
		super(view);
		this.adapter=p1;
		this.checkable=c;
		// The adapter's list field is final, so the list captured here stays the one the adapter
		// displays.
		final List<MemberEntry> members=p1.members;
		c.setOnCheckedChangeListener((v,c2)->onPermissionToggled(members,v,c2));
	}
	
	private void onPermissionToggled(List<MemberEntry> members, CompoundButton p1, boolean isChecked){
		// Header and description rows come before the members, so the first member row offset is
		// subtracted: with the first member at 2, position 3 is member index 1. A negative result,
		// such as from NO_POSITION, drops the toggle.
		int pos=getAdapterPosition()-this.adapter.getFirstMemberPosition();
		if(pos<0)return;
		final MemberEntry memberEntry = members.get(pos);
		final NullSafePair<Boolean,MemberEntry> pair = new NullSafePair<>(isChecked,memberEntry);
		this.adapter.fragment.getPresenter().onMemberFlagChanged(pair);
	}
}
