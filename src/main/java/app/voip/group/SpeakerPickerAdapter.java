package app.voip.group;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import app.util.Utils;

/**
 * The room's menu in the header's menu sheet, one row each: invite friends, the invite link, then
 * for the room's admins the blacklist, hand raising, new participants' speaking, the subject and
 * the pinned text, and last noise suppression. A row closes the sheet and runs its action.
 */
class SpeakerPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int[] ROWS = {R.string.invite_friend, R.string.invite_link, R.string.brivovia_blacklist,
            R.string.brivovia_raise_hand, R.string.brivovia_new_participants_can_speak, R.string.subject,
            R.string.brivovia_pinned_text, R.string.noise_suppression};

    private final GroupCallFragment fragment;
    private final BottomSheetDialog sheet;
    private final List<Integer> rows = new ArrayList<>();

    SpeakerPickerAdapter(GroupCallFragment fragment, BottomSheetDialog sheet) {
        this.fragment = fragment;
        this.sheet = sheet;
        boolean admin = fragment.room != null && fragment.room.isAdmin();
        for (int row : ROWS) {
            if (admin || row == R.string.invite_friend || row == R.string.invite_link || row == R.string.noise_suppression) {
                rows.add(row);
            }
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(Utils.dpToPxRounded(48));
        row.setPadding(Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int row = rows.get(position);
        ((TextView) holder.itemView).setText(row);
        holder.itemView.setOnClickListener(v -> onRowClick(row));
    }

    private void onRowClick(int row) {
        sheet.dismiss();
        if (row == R.string.invite_friend) {
            GroupCallFragment.openInviteFriends(fragment);
        } else if (row == R.string.invite_link) {
            GroupCallFragment.openInviteLink(fragment);
        } else if (row == R.string.brivovia_blacklist) {
            GroupCallFragment.openBlacklist(fragment);
        } else if (row == R.string.brivovia_raise_hand || row == R.string.brivovia_new_participants_can_speak) {
            GroupCallFragment.openHandSettings(fragment, row == R.string.brivovia_raise_hand);
        } else if (row == R.string.subject || row == R.string.brivovia_pinned_text) {
            GroupCallFragment.openSubjectEditor(fragment, row == R.string.brivovia_pinned_text);
        } else {
            GroupCallFragment.toggleNoiseSuppression(fragment);
        }
    }
}
