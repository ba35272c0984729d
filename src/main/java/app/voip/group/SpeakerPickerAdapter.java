package app.voip.group;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.chat.message.Chat;
import app.ui.HandRaiseRow;
import net.lordatro.schema.Participant;

/**
 * The room's speakers, one row each, in the speakers sheet. Tapping a row closes the sheet.
 */
class SpeakerPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final GroupCallFragment fragment;
    private final BottomSheetDialog sheet;

    SpeakerPickerAdapter(GroupCallFragment fragment, BottomSheetDialog sheet) {
        this.fragment = fragment;
        this.sheet = sheet;
    }

    private Chat.CallStateListener state() {
        return fragment.callState;
    }

    @Override
    public int getItemCount() {
        return state() == null ? 0 : state().speakers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        HandRaiseRow row = new HandRaiseRow(parent.getContext(), false);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOnClickListener(v -> sheet.dismiss());
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Participant participant = state().speakers.get(position);
        ((HandRaiseRow) holder.itemView).setData(participant);
    }
}
