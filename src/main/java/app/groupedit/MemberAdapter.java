/*
 * Adapter with one CheckableItemView per MemberEntry that reports each checkbox change to the
 * consumer given at construction. The report is a pair of the new checked state and the entry at
 * that row's position.
 */
package app.groupedit;

import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.widget.CheckableItemView;

import java.util.List;
import java.util.function.Consumer;

public class MemberAdapter
extends RecyclerView.Adapter{
	private final List<MemberEntry> members;
	private final Consumer<NullSafePair<Boolean, MemberEntry>> onChange;
	
	MemberAdapter(List<MemberEntry> m, Consumer<NullSafePair<Boolean, MemberEntry>> onChange){
		members=m;
		this.onChange=onChange;
	}

	@Override
	public int getItemCount() {
		return members.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder p1, int p2){
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int p2){
		final CheckableItemView checkable = new CheckableItemView(p.getContext());
		return new ItemViewHolder(checkable){
			{
					checkable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton p1, boolean p2){
							// getAdapterPosition is negative (NO_POSITION) while the row has no
							// current position, for example during removal, and such toggles are
							// dropped.
							final int idx = getAdapterPosition();
							if(idx<0)return;
							final MemberEntry entry = members.get(idx);
							onChange.accept(new NullSafePair<>(p2,entry));
						}
					});
				}
		};
	}
}
