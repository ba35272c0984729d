/*
 * Builds the security settings list as a fixed sequence of rows whose positions are computed once
 * in a static initializer. Those positions also serve as row ids, as view-type keys and as the
 * identifiers passed back through SecurityActions. Each bind reads current values from a
 * SecurityStateSource instead of caching them, so notifying a row is enough to refresh it. Toggle
 * and click events are forwarded with the row's adapter position, and the handler tells rows apart
 * by comparing that position with the ROW_ constants. On devices without fingerprint hardware the
 * fingerprint row is absent and every later row moves up by one.
 */
package app.security;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SectionHeaderView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.DualTextRow;
import com.cyvevo.ondjoss.widget.IconListItemView;
import com.cyvevo.ondjoss.widget.MessageBar;

class SecurityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header positions stay private, while the ROW_ constants are package-visible and imported by
     * the presenter to match callback positions and to name rows to refresh.
     */
    private static final int HEADER_ACCESS_CODE, HEADER_OTHERS;
    static final int ROW_USE_ACCESS_CODE, ROW_EDIT_ACCESS_CODE,
            ROW_FINGERPRINT, ROW_AUTO_LOCK,
            ROW_SCREENSHOTS, ROW_INCOGNITO,
            ROW_NOTIFICATION_CONTENT;

    static final int ROW_ACCESS_CODE_DESC, ROW_NOTIFICATION_DESC;
    private static final int ROW_OTHER_DESC;
    static final int ROW_TWO_FACTOR;
    /**
     * Total row count once the initializer has run: 13 with fingerprint hardware (positions 0 to
     * 12), 12 without it.
     */
    private static int nextRowId;

    static {
        // Positions are handed out in display order starting at 0. The static block runs once, on
        // first use of the class, so AppShell.appContext must already be set by then and the
        // layout stays fixed for the rest of the process.
        int pos = 0;
        HEADER_ACCESS_CODE = pos++;
        ROW_USE_ACCESS_CODE = pos++;
        ROW_EDIT_ACCESS_CODE = pos++;
        // The fingerprint row only exists when fingerprint hardware is detected
        if (FingerprintManagerCompat.from(AppShell.appContext).isHardwareDetected()) {
            ROW_FINGERPRINT = pos++;
        } else {
            // -1 matches no real position, so the fingerprint checks in getItemViewType and
            // onBindViewHolder never fire. Every following row shifts up by one; for example
            // ROW_AUTO_LOCK becomes 3 instead of 4.
            ROW_FINGERPRINT = -1;
        }
        ROW_AUTO_LOCK = pos++;
        ROW_ACCESS_CODE_DESC = pos++;
        ROW_NOTIFICATION_CONTENT = pos++;
        ROW_NOTIFICATION_DESC = pos++;
        HEADER_OTHERS = pos++;
        ROW_SCREENSHOTS = pos++;
        ROW_INCOGNITO = pos++;
        ROW_OTHER_DESC = pos++;
        ROW_TWO_FACTOR = pos++;
        nextRowId = pos;
    }

    private final SecurityStateSource state;
    private final SecurityActions actions;

    SecurityAdapter(SecurityStateSource state, SecurityActions actions) {
        this.state = state;
        this.actions = actions;
        // Stable ids can equal the position because the set of rows never changes after class
        // initialisation.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return nextRowId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 1 is a section title, 2 a switch row, 3 the two-line auto-lock row, 4
        // description text and 5 a plain clickable row, with onCreateViewHolder using the same
        // numbers. Every assigned position falls into one of these branches, so the super fallback
        // is not reached below getItemCount.
        if (position == HEADER_ACCESS_CODE || position == HEADER_OTHERS)
            return 1;
        if (position == ROW_USE_ACCESS_CODE || position == ROW_SCREENSHOTS
                || position == ROW_FINGERPRINT || position == ROW_INCOGNITO
                || position == ROW_NOTIFICATION_CONTENT)
            return 2;
        if (position == ROW_AUTO_LOCK)
            return 3;
        if (position == ROW_ACCESS_CODE_DESC || position == ROW_OTHER_DESC
                || position == ROW_NOTIFICATION_DESC)
            return 4;
        if (position == ROW_EDIT_ACCESS_CODE || position == ROW_TWO_FACTOR)
            return 5;
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int type = getItemViewType(position);

        switch (type) {
            case 1:
                int title = position == HEADER_ACCESS_CODE
                        ? R.string.access_code : R.string.others;
                ((MessageBar) holder.itemView).setText(title);
                break;

            case 2:
                String text = null;
                // Starts as the access-code flag. The use-access-code row keeps it, the screenshot
                // and incognito rows replace it with their own flag, and the fingerprint and
                // notification-content rows combine it with theirs.
                boolean isToggleEnabled = state.isAccessCodeEnabled();
                CheckableItemView civ = ((CheckableItemView) holder.itemView);

                if (position == ROW_USE_ACCESS_CODE) {
                    text = AppShell.getLocalizedString(R.string.use_access_code);
                } else if (position == ROW_FINGERPRINT) {
                    text = AppShell.getLocalizedString(R.string.unlock_with_fingerprint);
                    // The fingerprint switch is interactive only while an access code is on, and
                    // it shows checked only when both flags are true.
                    civ.setEnabled(isToggleEnabled);
                    isToggleEnabled = isToggleEnabled && state.isFingerprintEnabled();
                } else if (position == ROW_SCREENSHOTS) {
                    text = AppShell.getLocalizedString(R.string.allow_screenshots);
                    isToggleEnabled = state.isScreenshotAllowed();
                } else if (position == ROW_INCOGNITO) {
                    text = AppShell.getLocalizedString(R.string.incognito_keyboard);
                    isToggleEnabled = state.isIncognitoKeyboardEnabled();
                } else if (position == ROW_NOTIFICATION_CONTENT) {
                    text = AppShell.getLocalizedString(R.string.security_notification_content_row);
                    civ.setEnabled(isToggleEnabled);
                    // Shows checked whenever the access code is off. For example, access code
                    // false gives a disabled, checked switch whatever the stored preference; with
                    // the access code on, the switch reflects the stored preference.
                    isToggleEnabled = !isToggleEnabled || state.isNotificationContentShownOnLock();
                }

                civ.setChecked(isToggleEnabled);
                // The second argument is false only for the incognito and notification-content
                // rows.
                civ.bind(text, position != ROW_INCOGNITO && position != ROW_NOTIFICATION_CONTENT, null, null);
                break;

            case 3:
                DualTextRow dualTextRow = (DualTextRow) holder.itemView;
                int autoLockDelay = state.getAutoLockDelay();
                String subText;
                // 0 and 1 are special values shown as disabled and enabled. Any other value is
                // divided by 60 for the minute plural, so 300 shows 5 and 1800 shows 30.
                if (autoLockDelay == 0 || autoLockDelay == 1) {
                    subText = AppShell.getLocalizedString(autoLockDelay == 0 ? R.string.disabled : R.string.enabled);
                } else {
                    subText = dualTextRow.getContext().getResources()
                            .getQuantityString(R.plurals.after_d_minute_s,
                                    autoLockDelay / 60, autoLockDelay / 60);
                }
                // Like the other dependent rows, auto-lock is greyed out while the access code is
                // off.
                dualTextRow.setEnabled(state.isAccessCodeEnabled());
                dualTextRow.bind(AppShell.getLocalizedString(R.string.auto_lock), subText, false);
                break;

            case 4:
                int stringId = position == ROW_ACCESS_CODE_DESC ? R.string.security_access_code_desc
                        : position == ROW_OTHER_DESC ? R.string.security_other_desc :
                        R.string.security_notification_content_desc;
                ((SectionHeaderView) holder.itemView).setText(AppShell.getLocalizedString(stringId));
                break;

            case 5:
                IconListItemView ilv = ((IconListItemView) holder.itemView);
                if (position == ROW_TWO_FACTOR) {
                    // Two-factor stays enabled whatever the access-code state, unlike the edit row
                    // below.
                    ilv.setEnabled(true);
                    ilv.bindWithoutIcon(AppShell.getLocalizedString(R.string.two_factor_auth), null, false);
                } else {
                    ilv.setEnabled(state.isAccessCodeEnabled());
                    ilv.bindWithoutIcon(AppShell.getLocalizedString(R.string.edit_access_code), null, true);
                }
                break;

            default:
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types must match getItemViewType; type 5 is handled by the default branch.
        switch (viewType) {
            case 1:
                MessageBar mb = new MessageBar(parent.getContext());
                return new ItemViewHolder(mb);

            case 2:
                CheckableItemView civ = new CheckableItemView(parent.getContext());
                return new RecyclerView.ViewHolder(civ) {
                    {
                        // The listener is attached once per holder and reads getAdapterPosition
                        // when the event fires, so a recycled holder reports the row it is
                        // currently bound to.
                        civ.setOnCheckedChangeListener((buttonView, isChecked) ->
                                actions.onToggleChanged(isChecked, getAdapterPosition()));
                    }
                };

            case 3:
                DualTextRow dualTextRow = new DualTextRow(parent.getContext());
                return new RecyclerView.ViewHolder(dualTextRow) {
                    {
                        // The whole row is the click target and reports its current position.
                        dualTextRow.setOnClickListener(v ->
                                actions.onAutoLockClick(getAdapterPosition()));
                    }
                };

            case 4:
                SectionHeaderView sectionHeaderView = new SectionHeaderView(parent.getContext());
                return new ItemViewHolder(sectionHeaderView);

            default:
                IconListItemView ilv = new IconListItemView(parent.getContext(), false);
                return new RecyclerView.ViewHolder(ilv) {
                    {
                        // Shared by the edit-access-code and two-factor rows; the presenter tells
                        // them apart by position.
                        ilv.setOnClickListener(v ->
                                actions.onEditOrTwoFactorClick(getAdapterPosition()));
                    }
                };
        }
    }

    /**
     * Queried on every bind, so a row refresh shows whatever these methods return at that moment.
     */
    public interface SecurityStateSource {
        boolean isAccessCodeEnabled();

        boolean isScreenshotAllowed();

        /**
         * 0 and 1 are special cases; other values are treated as seconds and shown in whole
         * minutes.
         */
        int getAutoLockDelay();

        boolean isIncognitoKeyboardEnabled();

        boolean isFingerprintEnabled();

        boolean isNotificationContentShownOnLock();
    }

    /**
     * Each callback receives the adapter position of the row that fired it, to be compared against
     * the ROW_ constants.
     */
    public interface SecurityActions {
        void onToggleChanged(boolean enable, int pos);

        void onAutoLockClick(int pos);

        void onEditOrTwoFactorClick(int pos);
    }
}
