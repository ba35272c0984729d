/*
 * Shows a chat-info bubble, a heading and one checkable row per permission item, and reports each
 * user toggle to a callback as a pair of the new checked state and the item. Permission rows start
 * at adapter position 2, so item i sits at position i + 2, an offset used both when binding and in
 * the toggle listener. The items come from the caller, and the adapter writes checked state
 * straight into them.
 */
package chat.permissions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import app.contacts.Contact;
import app.ui.MessageBubbleView;

import java.util.List;
import java.util.function.Consumer;

import static app.util.Utils.dpToPxRounded;

class PermissionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called on every user toggle, after the item's checked field has been updated.
     */
    private final Consumer<NullSafePair<Boolean, PermissionItem>> onToggle;
    private List<PermissionItem> permissions;
    private Contact chatInfo;


    PermissionsAdapter(Consumer<NullSafePair<Boolean, PermissionItem>> onToggle) {
        this.onToggle = onToggle;
    }

    void setChatInfo(Contact chatInfo) {
        this.chatInfo = chatInfo;
        notifyDataSetChanged();
    }

    void setPermissions(List<PermissionItem> permissions) {
        this.permissions = permissions;
        notifyDataSetChanged();
    }

    /**
     * Recomputes checked for every item from a capability bitmask: a row is checked only if it is
     * enabled and its flag bit is set. Example: with flags 2 and an enabled item, capabilities 3
     * check it and capabilities 1 do not. Permissions must be set before this is called.
     */
    public void updateCapabilities(int capabilities) {
        for (PermissionItem item : permissions) {
            item.checked = (item.flags & capabilities) != 0 && item.enabled;
        }
        notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        // The two leading rows exist only once chat info has been set.
        int count = (chatInfo != null ? 2 : 0) + (permissions != null ? permissions.size() : 0);
        return count;
    }

    @Override public int getItemViewType(int position) {

        if (position == 0) return 1;
        if (position == 1) return 2;

        return 3;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder  holder, int position) {

        switch (holder.getItemViewType()) {

            case 1: {
                MessageBubbleView bubbleView = (MessageBubbleView) holder.itemView;
                bubbleView.setData(chatInfo);
                break;
            }

            case 2: {
                ElidedTextView et = (ElidedTextView) holder.itemView;
                et.setText(et.getResources().getString(R.string.what_can_this_user_do));
                break;
            }
            case 3: {
                CheckableItemView itemView = (CheckableItemView) holder.itemView;
                PermissionItem item = permissions.get(position - 2);
                // Enabled and checked are reapplied on every bind because row views are recycled.
                itemView.bind(itemView.getResources().getString(item.titleRes), true, null, null);
                itemView.setEnabled(item.enabled);
                itemView.setChecked(item.checked);
                break;
            }
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v;
        if (viewType == 1) {

            v = new MessageBubbleView(parent.getContext(), false, false, false);
        } else if (viewType == 2) {

            v = new ElidedTextView(parent.getContext(), dpToPxRounded(16));
        }
        else {

            v = new CheckableItemView(parent.getContext());
        }

        View content = v;
        return new ItemViewHolder(v) {

            {
                if (content instanceof CheckableItemView) {

                    ((CheckableItemView) content).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Finds the item from the holder's position at toggle time, shifted
                            // past the two leading rows.
                            PermissionItem item = permissions.get(getAdapterPosition() - 2);
                            item.checked = isChecked;
                            onToggle.accept(new NullSafePair<>(isChecked, item));
                        }
                    });
                }
            }
        };
    }



    /**
     * titleRes is a string resource id and flags a single capability bit. The presenter sets
     * enabled from the chat's permission mask and checked from the current capabilities.
     */
    public static class PermissionItem {

        public int titleRes;
        public boolean checked, enabled;
        public int flags;
    }
}
