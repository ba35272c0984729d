/*
 * Lays out the privacy settings screen as a fixed list of fourteen rows and maps each position to
 * one of five view types: section header, audience rule, description, toggle or blocked-contacts
 * row. The row positions are computed once in a static block. The adapter holds no data of its
 * own. Binding reads titles and summaries through ItemValues and enabled state through
 * ItemActions. Click and check listeners installed when a holder is created report the holder's
 * current position back through ItemActions. The position constants are package-visible so the
 * presenter identifies rows by the same numbers.
 */
package app.privacy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.DualTextRow;
import com.cyvevo.ondjoss.widget.IconListItemView;
import com.cyvevo.ondjoss.widget.MessageBar;

import app.ui.SectionHeaderView;

class PrivacyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each position constant is a row index assigned in the static block below; the private ones
     * are header and description rows, which the presenter never addresses.
     */
    private static final int HEADER_PERSONAL_INFO;
    static final int STORIES;
    static final int PROFILE_PICTURE;
    static final int PRESENCE;
    private static final int DESC_PERSONAL;

    private static final int HEADER_CONVERSATIONS;
    static final int CALLS;
    static final int GROUPS;
    static final int READ_RECEIPTS;
    static final int TYPING_INDICATORS;
    private static final int DESC_CONVERSATION;

    static final int ALWAYS_RELAY_CALLS;
    private static final int DESC_RELAY_CALLS;

    /**
     * View type ids returned by getItemViewType; TYPE_HEADER_PERSONAL_INFO covers both section
     * headers, not only the personal one.
     */
    private static final int TYPE_HEADER_PERSONAL_INFO = 1;
    private static final int TYPE_TOGGLE = 2;
    private static final int TYPE_BLOCKED = 3;
    private static final int TYPE_DESCRIPTION = 4;
    private static final int TYPE_RULE = 5;

    /**
     * Total row count, set to one past the last row, so adding a row in the static block grows the
     * list automatically.
     */
    private static int itemCount;

    private final ItemActions actions;
    private final ItemValues values;
    /**
     * True only while onBindViewHolder sets a checkbox state, so the check listener can tell a
     * programmatic update from a user tap.
     */
    private boolean binding;

    // Row positions, numbered in display order
    static {
        // Each row takes the next index, giving HEADER_PERSONAL_INFO=0, STORIES=1, PRESENCE=3,
        // READ_RECEIPTS=8, ALWAYS_RELAY_CALLS=11 and BLOCKED_CONTACTS=13; reordering lines here
        // reorders the screen.
        int i = 0;

        HEADER_PERSONAL_INFO = i;                  i++;
        STORIES = i;                               i++;
        PROFILE_PICTURE = i;                       i++;
        PRESENCE = i;                              i++;
        DESC_PERSONAL = i;                         i++;

        HEADER_CONVERSATIONS = i;                  i++;
        CALLS = i;                                 i++;
        GROUPS = i;                                i++;
        READ_RECEIPTS = i;                         i++;
        TYPING_INDICATORS = i;                     i++;
        DESC_CONVERSATION = i;                     i++;

        ALWAYS_RELAY_CALLS = i;                    i++;
        DESC_RELAY_CALLS = i;                      i++;

        BLOCKED_CONTACTS = i;                      i++;

        // i ends at 14 here, one past BLOCKED_CONTACTS.
        itemCount = i;
    }

    /**
     * Declared after the static block that assigns it; Java allows the block to assign it first,
     * and it still receives 13.
     */
    static final int BLOCKED_CONTACTS;

    /**
     * The fragment passes the same presenter object as both collaborators.
     */
    PrivacyAdapter(ItemActions actions, ItemValues values){
        this.actions = actions;
        this.values = values;
    }

    /**
     * Row callbacks: openDetail from rule rows, setToggle from checkbox rows,
     * onBlockedContactsClick from the blocked row, and isEnabled queried while binding those three
     * row kinds.
     */
    public interface ItemActions {
        void openDetail(int itemIndex);
        void setToggle(int toggleItem, boolean value);
        void onBlockedContactsClick(int itemIndex);
        boolean isEnabled(int itemIndex);
    }

    /**
     * Read-only data for binding: getSummary for rule rows and the blocked row, isChecked for
     * toggle rows.
     */
    public interface ItemValues {
        String getSummary(int itemIndex);
        boolean isChecked(int toggleItem);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position){
        if(position == HEADER_PERSONAL_INFO
            || position == HEADER_CONVERSATIONS)
        {
            return TYPE_HEADER_PERSONAL_INFO;
        }

        if(position == STORIES
            || position == PROFILE_PICTURE
            || position == PRESENCE
            || position == CALLS
            || position == GROUPS)
        {
            return TYPE_RULE;
        }

        if(position == DESC_PERSONAL
            || position == DESC_CONVERSATION
            || position == DESC_RELAY_CALLS)
        {
            return TYPE_DESCRIPTION;
        }

        if(position == READ_RECEIPTS
            || position == TYPING_INDICATORS
            || position == ALWAYS_RELAY_CALLS)
        {
            return TYPE_TOGGLE;
        }

        if(position == BLOCKED_CONTACTS)
            return TYPE_BLOCKED;

        // Any position outside 0 to 13 has no type and fails here, so itemCount and these checks
        // must stay in step.
        throw new AssertionError();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index){
        Context context = holder.itemView.getContext();
        int type = getItemViewType(index);

        if(type == TYPE_HEADER_PERSONAL_INFO) {
            // Only two header positions reach this branch, so anything other than the personal
            // header is the conversations header.
            int title = index == HEADER_PERSONAL_INFO
                ? R.string.personal_information
                : R.string.conversations;

            ((MessageBar)holder.itemView).setText(title);
        }

        else if(type == TYPE_TOGGLE){
            // Falls through to the relay-calls title for position 11, the only other toggle.
            int titleRes = index == READ_RECEIPTS ? R.string.read_receipts :
                index == TYPING_INDICATORS ? R.string.typing_indicators : R.string.always_relay_calls;

            CharSequence title = AppShell.getLocalizedString(context, titleRes);
            // READ_RECEIPTS is the only toggle with a divider; TYPING_INDICATORS and
            // ALWAYS_RELAY_CALLS are each followed directly by a description row.
            boolean hasDivider = index != TYPING_INDICATORS && index != ALWAYS_RELAY_CALLS;

            CheckableItemView item = (CheckableItemView) holder.itemView;
            item.bind(title.toString(), hasDivider, null, null);

            // Without this flag, setChecked would fire the listener installed in
            // onCreateViewHolder and send the stored value back to setToggle as if the user had
            // tapped it.
            binding = true;
            item.setChecked(values.isChecked(index));
            binding = false;

            // Re-read on every bind; the presenter disables the relay-calls toggle while its
            // request is pending.
            item.setEnabled(actions.isEnabled(index));
        }

        else if(type == TYPE_BLOCKED){
            DualTextRow item = (DualTextRow) holder.itemView;

            String title = AppShell.getLocalizedString(context, R.string.blocked_contacts);
            // The presenter returns the blocked-user count as a string for this row.
            String status = values.getSummary(index);

            item.bind(title, status, false);
            item.setEnabled(actions.isEnabled(index));
        }

        else if(type == TYPE_DESCRIPTION){
            // Position 10, DESC_CONVERSATION, is the fallback when neither other description
            // matches.
            int titleRes = index == DESC_PERSONAL ? R.string.setting_presence_personal_information_desc :
                    index == PrivacyAdapter.DESC_RELAY_CALLS ? R.string.always_relay_calls_desc : R.string.setting_conversation_desc;

            CharSequence title = AppShell.getLocalizedString(context, titleRes);
            SectionHeaderView item = (SectionHeaderView) holder.itemView;

            item.setText(title);
        }

        else if(type == TYPE_RULE){
            int titleRes;
            // GROUPS is the only rule position left after the four checks, so it takes the final
            // else.
            if(index == STORIES) titleRes = R.string.stories;
            else if(index == PROFILE_PICTURE) titleRes = R.string.profile_picture;
            else if(index == PRESENCE) titleRes = R.string.presence;
            else if(index == CALLS) titleRes = R.string.calls;
            else titleRes = R.string.groups;

            CharSequence title = AppShell.getLocalizedString(context, titleRes);
            String summary = values.getSummary(index);
            // PRESENCE is the last rule in the personal section, followed by its description, so
            // it is the only rule row drawn without a divider.
            boolean divider = index != PRESENCE;

            IconListItemView item = (IconListItemView) holder.itemView;
            item.bindWithoutIcon(title.toString(), summary, divider);
            item.setEnabled(actions.isEnabled(index));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type){
        View item;

        if(type == TYPE_HEADER_PERSONAL_INFO)
            item = new MessageBar(parent.getContext());

        else if(type == TYPE_TOGGLE) {
            item = new CheckableItemView(parent.getContext());
            return new RecyclerView.ViewHolder(item) {
                {
                    ((CheckableItemView) item).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                            // Ignores callbacks raised by onBindViewHolder's own setChecked call.
                            if(binding)
                                return;

                            actions.setToggle(getAdapterPosition(), value);
                        }
                    });
                }
            };
        }

        else if(type == TYPE_BLOCKED) {
            item = new DualTextRow(parent.getContext());
            return new RecyclerView.ViewHolder(item) {
                {
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actions.onBlockedContactsClick(getAdapterPosition());
                        }
                    });
                }
            };
        }

        else if(type == TYPE_DESCRIPTION)
            item = new SectionHeaderView(parent.getContext());

        else {
            // The final else serves TYPE_RULE, opening the rule detail for whichever rule row was
            // tapped.
            item = new IconListItemView(parent.getContext(), false);
            return new RecyclerView.ViewHolder(item) {
                {
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actions.openDetail(getAdapterPosition());
                        }
                    });
                }
            };
        }

        // Header and description rows need no listener and share the plain ItemViewHolder.
        return new ItemViewHolder(item);
    }
}
