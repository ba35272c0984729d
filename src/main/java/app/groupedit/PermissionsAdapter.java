/*
 * Lays out the permission list as a header row (the fragment's photo container), a description
 * line, then one checkbox row per MemberEntry, using view types 1, 2 and 3. getItemCount
 * recomputes the position fields, and getItemViewType, onBindViewHolder and PermissionRowHolder
 * read them later. With showHeader false the count is 1, so only the header row appears.
 */
package app.groupedit;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import java.util.List;

import app.util.Utils;

class PermissionsAdapter
extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private int headerPosition;
	private int descriptionPosition;
	private int firstMemberPosition;
	private int lastPosition;
	final GroupEditFragment fragment;
	/**
	 * Shared with PermissionRowHolder, which indexes it with the same firstMemberPosition offset.
	 */
	final List members;
	final boolean showHeader;
	
	PermissionsAdapter(GroupEditFragment fragment, List members, boolean showHeaderAndDescription){
		this.fragment=fragment;
		this.members=members;
		this.showHeader=showHeaderAndDescription;
	}

	int getFirstMemberPosition(){
		return firstMemberPosition;
	}
	
	/**
	 * Position fields are refreshed each time RecyclerView asks for the count. With the header and
	 * 3 members: count 5, header 0, description 1, members 2 to 4, lastPosition 5. Without the
	 * header: count 1, and the other positions are -1, so they never match a real row.
	 */
	public int getItemCount() {
		headerPosition = 0;
		final boolean hasHeaderAndDescription = this.showHeader;
		int count = !hasHeaderAndDescription ?1:2+this.members.size();
		if(hasHeaderAndDescription){
			descriptionPosition=1;
			firstMemberPosition=2;
			lastPosition=count;
		}else{
			descriptionPosition=-1;
			firstMemberPosition=-1;
			lastPosition=-1;
		}
		return count;
	}

	@Override
	public int getItemViewType(int position){
		if(position==headerPosition)return 1;
		if(position==descriptionPosition)return 2;
		return 3;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder p1, int p2){
		final View view=p1.itemView;
		// Only checkbox rows have data to bind; the header and description are complete when they
		// are created.
		if(view instanceof CheckableItemView){
			final CheckableItemView checkable = (CheckableItemView)view;
			final MemberEntry current = (MemberEntry) members.get(p2-firstMemberPosition);
			// The second argument is false only for the final row: with lastPosition 5, position 4
			// passes false and positions 2 and 3 pass true.
			checkable.bind(checkable.getResources().getString(current.labelResId),p2!=lastPosition-1,checkable.getResources().getString(R.string.all_members),checkable.getResources().getString(R.string.only_admins));
			checkable.setChecked(current.checked);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType){
		if(viewType==1){//header
			// The header holder wraps the container view the fragment already built rather than
			// creating a new view.
			return new ItemViewHolder(this.fragment.getPhotoContainer());
		}
		if(viewType==2){//description
			final ElidedTextView titleView = new ElidedTextView(p.getContext(),Utils.dpToPxRounded(16));
			titleView.setText(this.fragment.getString(R.string.what_can_members_of_this_group_do));
			return new ItemViewHolder(titleView);
		}
		if(viewType==3){//checkables
			final CheckableItemView view = new CheckableItemView(p.getContext());
			return new PermissionRowHolder(this,view,view);
		}else throw new IllegalArgumentException("Unknown viewType "+viewType);
	}
	
}
