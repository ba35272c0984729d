/*
 * Drives the sounds and notifications settings list as a fixed set of thirteen rows whose
 * positions are assigned once, in declaration order, by a static counter. Each position maps to a
 * view type, and binding reads current values through SettingsSource on every call, so a row
 * changes only when the host asks for a rebind. Events flow the other way: switch rows and value
 * rows report their adapter position at event time to ActionListener, which compares it against
 * the same position constants.
 */
package app.sounds;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.DividerView;
import app.ui.SectionHeaderView;
import app.util.ColorUtils;
import app.util.ThemeColors;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.DualTextRow;
import com.cyvevo.ondjoss.widget.MessageBar;

class NotificationsAdapter extends RecyclerView.Adapter {

    /**
     * Queried afresh on every bind, so a row shows whatever these getters return at that moment.
     */
    public interface SettingsSource {
        boolean isMsgNotificationEnabled();
        boolean isMsgPriorityEnabled();
        boolean isCallVibrateEnabled();
        boolean isMsgVibrateEnabled();
        boolean isContactJoinedEnabled();
        String getMsgRingtoneTitle();
        String getCallRingtoneTitle();
        String getLedColorName();
        int getLedColor();
    }

    /**
     * Receives the row position from getAdapterPosition(), to be matched against the position
     * constants below.
     */
    public interface ActionListener {
        void onSwitchChanged(boolean isChecked, int position);
        void onItemClick(int position);
    }

    /**
     * Counts rows while the static initializers run; after class initialization it holds the row
     * total, 13, which getItemCount returns.
     */
    private static int itemCount;

    /**
     * Each constant takes the counter's current value and then increments it, so positions follow
     * declaration order: headerMessages is 0, receiveNotifications 1, and so on up to
     * contactJoined at 12. Inserting or moving a declaration renumbers every later row.
     */
    private static final int headerMessages = itemCount++;
    static final int receiveNotifications = itemCount++;
    static final int vibrateMessages = itemCount++;
    static final int ringtoneMessages = itemCount++;
    static final int ledColor = itemCount++;
    static final int priority = itemCount++;
    private static final int priorityInfo = itemCount++;

    private static final int headerCalls = itemCount++;
    static final int vibrateCalls = itemCount++;
    static final int ringtoneCalls = itemCount++;
    // Reliable notification info row.
    private static final int reliableInfo = itemCount++;

    private static final int headerNotifyWhen = itemCount++;
    static final int contactJoined = itemCount++;

    private final SettingsSource source;
    private final ActionListener listener;

    NotificationsAdapter(SettingsSource source, ActionListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a section header, 2 a switch row, 3 a two-text row, 4 and 5 the two info rows;
        // any other position falls back to the default type 0.
        if (position == headerMessages || position == headerCalls || position == headerNotifyWhen) {
            return 1;
        } else if (position == receiveNotifications || position == vibrateMessages || position == vibrateCalls || position == contactJoined || position == priority) {
            return 2;
        } else if (position == ringtoneMessages || position == ringtoneCalls || position == ledColor) {
            return 3;
        } else if (position == priorityInfo) {
            return 4;
        } else if (position == reliableInfo) {
            return 5;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);

        if (itemType == 1) {
            MessageBar itemView = (MessageBar) holder.itemView;
            int resString = R.string.messages;
            // The initial value already covers headerMessages; the chain overrides it only for the
            // other two headers.
            if (position == headerMessages) resString = R.string.messages;
            else if (position == headerCalls) resString = R.string.calls;
            else if (position == headerNotifyWhen) resString = R.string.notify_me_when_;
            itemView.setText(resString);

        } else if (itemType == 2) {
            CheckableItemView itemView = (CheckableItemView) holder.itemView;
            String title = null;
            boolean hasDivider = true;

            if (position == receiveNotifications) {
                title = AppShell.getLocalizedString(R.string.receive_notifications);
                itemView.setChecked(source.isMsgNotificationEnabled());
                itemView.setEnabled(true);
            } else if (position == vibrateMessages || position == vibrateCalls) {
                title = AppShell.getLocalizedString(R.string.vibrate);
                boolean isChecked = position == vibrateMessages ? source.isMsgVibrateEnabled() : source.isCallVibrateEnabled();
                itemView.setChecked(isChecked);
                // The message vibrate row greys out when message notifications are off, while the
                // call vibrate row ignores that switch.
                itemView.setEnabled(position == vibrateCalls || source.isMsgNotificationEnabled());
            } else if (position == priority) {
                title = AppShell.getLocalizedString(R.string.priority);
                itemView.setChecked(source.isMsgPriorityEnabled());
                itemView.setEnabled(source.isMsgNotificationEnabled());
            } else {
                // Only contactJoined reaches this branch, because it is the last position given
                // type 2.
                itemView.setChecked(source.isContactJoinedEnabled());
                itemView.setEnabled(true);
                title = AppShell.getLocalizedString(R.string.contact_joined_ondjoss);
            }

            // priority is followed by its info row and contactJoined is the final row, so neither
            // draws a divider.
            if (position == priority || position == contactJoined) hasDivider = false;
            itemView.bind(title, hasDivider, null, null);

        } else if (itemType == 3) {
            DualTextRow itemView = (DualTextRow) holder.itemView;
            if (position == ringtoneMessages) {
                itemView.bind(AppShell.getLocalizedString(R.string.ringtone), source.getMsgRingtoneTitle(), true);
                itemView.setEnabled(source.isMsgNotificationEnabled());
            } else if (position == ringtoneCalls) {
                // The call ringtone row is always enabled because it does not depend on message
                // notifications.
                itemView.bind(AppShell.getLocalizedString(R.string.ringtone), source.getCallRingtoneTitle(), false);
                itemView.setEnabled(true);
            } else if (position == ledColor) {
                itemView.bind(AppShell.getLocalizedString(R.string.led_color), source.getLedColorName(), true);
                itemView.setEnabled(source.isMsgNotificationEnabled());

                // A stored value of -1 is shown in light gray; any other value keeps its own color
                // before the red check below.
                int col = source.getLedColor();
                if (col == -1) col = Color.LTGRAY;
                // Pure red uses the theme's red; any other color is dimmed.
                int c = col != -65536 ? ColorUtils.scaleBrightness(col, 0.8) : ThemeColors.redTextColor;

                // Tints the value text, which holds the color name, in the chosen shade.
                itemView.getValueView().setTextColor(c);

            }

        } else if (itemType == 4) {
            SectionHeaderView sectionHeaderView = (SectionHeaderView) holder.itemView;
            sectionHeaderView.setText(AppShell.getLocalizedString(position == priorityInfo ? R.string.notification_priority_desc : R.string.reliable_notification_detail));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 1) {
            view = new MessageBar(parent.getContext());
        } else if (viewType == 2) {
            final CheckableItemView checkableView = new CheckableItemView(parent.getContext());
            // The listener is attached once, in the holder's initializer, and calls
            // getAdapterPosition() when the switch flips, so a recycled holder reports the row it
            // is currently bound to.
            return new RecyclerView.ViewHolder(checkableView) {

                {
                    checkableView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            listener.onSwitchChanged(isChecked, getAdapterPosition());
                        }
                    });
                }

            };
        } else if (viewType == 3) {
            final DualTextRow dualTextRow = new DualTextRow(parent.getContext());
            return new RecyclerView.ViewHolder(dualTextRow) {

                {
                    // Clicks on value rows use the same pattern and report the current position
                    // rather than one captured at creation.
                    dualTextRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(getAdapterPosition());
                        }
                    });
                }

            };
        } else if (viewType == 4) {
            view = new SectionHeaderView(parent.getContext());
        } else {
            // Type 5 and any unmatched type get a plain divider view.
            view = new DividerView(parent.getContext());
        }
        // Headers, info rows and dividers need no listeners, so they share the generic holder.
        return new ItemViewHolder(view);
    }

}
