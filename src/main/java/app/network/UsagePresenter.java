/*
 * Builds the labels and byte totals a data-usage screen shows, read from the NetworkStats
 * singleton. The networkType fixed at construction decides each query: -1 sums types 0, 1 and 2,
 * and any other value reads that one type. Period choice and statistic reset go through the view.
 * onPeriodMenuClick hands the view a callback that turns the chosen period into a tab index.
 * showResetDialog hands it a confirm callback that clears counters and then selects a tab.
 */
package app.network;

import android.text.format.DateUtils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import sessionmanager.NetworkStats;
import app.util.DateFormatter;
import app.util.MediaFiles;

public class UsagePresenter extends BasePresenter<UsageView> {
    /**
     * Values 0, 1 and 2 pick one network type (the header calls them mobile, Wi-Fi and roaming);
     * -1 aggregates all three.
     */
    private final int networkType;

    public UsagePresenter(UsageView view, int networkType) {
        super(view);
        this.networkType = networkType;
    }

    /**
     * Maps period 1, 2, 3 to tab index 0, 1, 2; any other value gives -1, which still reaches
     * setSelectedTab.
     */
    private void onPeriodSelected(Integer p) {
        final int index;
        switch (p) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 3:
                index = 2;
                break;
            default:
                index = -1;
                break;
        }

        getView().setSelectedTab(index);
    }

    private void resetStatistics() {
        if (networkType == -1) {
            for (int i = 0; i < 3; i++) {
                NetworkStats.getInstance().reset(i);
            }
        } else {
            NetworkStats.getInstance().reset(networkType);
        }

        // Selects tab networkType, so after a global reset the view is told -1.
        getView().setSelectedTab(networkType);
    }

    // For all networks, the earliest start time wins.
    private long getStartTime() {
        final long time;
        if (networkType == -1) {
            long time1 = 0;
            for (int i = 0; i < 3; i++) {
                final long time2 = NetworkStats.getInstance().getStartTime(i);
                // The first type seeds the minimum instead of the initial 0, which would otherwise
                // always win; starts 500, 300, 400 give 300.
                if (i == 0) {
                    time1 = time2;
                } else {
                    time1 = Math.min(time1, time2);
                }
            }
            time = time1;
        } else {
            time = NetworkStats.getInstance().getStartTime(networkType);
        }

        return time;
    }

    private long sumBytes(boolean incoming, int period) {
        long totalBytes = 0;
        if (networkType == -1) {
            for (int i = 0; i < 3; i++) {
                // Both directions use the same period argument; incoming picks received bytes,
                // otherwise sent bytes.
                totalBytes += incoming ? NetworkStats.getInstance().getReceivedBytes(i, period) : NetworkStats.getInstance().getSentBytes(i, period);
            }
        } else {
            totalBytes = incoming ? NetworkStats.getInstance().getReceivedBytes(networkType, period) : NetworkStats.getInstance().getSentBytes(networkType, period);
        }

        return totalBytes;
    }

    public String getHeaderTitle() {
        final String headerTitle;
        switch (networkType) {
            case 0:
                headerTitle = AppShell.getLocalizedString(R.string.mobile_data_usage);
                break;
            case 1:
                headerTitle = AppShell.getLocalizedString(R.string.wifi_data_usage);
                break;
            case 2:
                headerTitle = AppShell.getLocalizedString(R.string.roaming_data_usage);
                break;
            default:
                headerTitle = AppShell.getLocalizedString(R.string.global_data_usage);
        }

        // The start time is divided by 1000 before formatting, the same scaling getSinceText uses,
        // and the date is lowercased after the since label.
        return headerTitle + " • " + AppShell.context.getString(R.string.since_s_, DateFormatter.getInstance().formatDate(getStartTime() / 1000).toLowerCase());
    }

    public boolean onPeriodMenuClick() {
        // The view gets the network type and later calls back with the chosen period.
        getView().selectPeriod(networkType, (p) -> onPeriodSelected(p));
        return true;
    }

    public void showResetDialog() {
        // Statistics are cleared only from the confirm callback.
        getView().showConfirm(true, R.string.reset_statistics, R.string.irreversible_action_desc, R.string.reset, R.string.cancel, () -> resetStatistics());
    }

    /** Bytes sent and received for one kind of traffic (calls, photos, videos ...). */
    public long getUsageBytes(int kind) {
        // The kind is passed to sumBytes as its period argument, so this equals
        // getTotalBytes(kind).
        return sumBytes(true, kind) + sumBytes(false, kind);
    }

    public String getFormattedBytes(boolean incoming, int period) {
        return MediaFiles.formatSize(sumBytes(incoming, period));
    }

    public String getCountsText(int period) {
        int totalIncomingCount = 0;
        int totalOutgoingCount = 0;

        if (networkType == -1) {
            for (int i = 0; i < 3; i++) {
                totalOutgoingCount += NetworkStats.getInstance().getOutgoingCount(i, period);
                totalIncomingCount += NetworkStats.getInstance().getIncomingCount(i, period);
            }
        } else {
            totalOutgoingCount += NetworkStats.getInstance().getOutgoingCount(networkType, period);
            totalIncomingCount += NetworkStats.getInstance().getIncomingCount(networkType, period);
        }

        // Period 0 labels the counts outgoing and incoming, period 1 ignores them and returns
        // fixed text, and any other period labels them sent and received.
        if (period == 0) {
            return "" + totalOutgoingCount + " " + AppShell.getLocalizedString(R.string.outgoing) + " • " + totalIncomingCount + " " + AppShell.getLocalizedString(R.string.incoming);
        } else if (period == 1) {
            return "Messages, sync, push, etc...";
        } else {
            return "" + totalOutgoingCount + " " + AppShell.getLocalizedString(R.string.sent) + " • " + totalIncomingCount + " " + AppShell.getLocalizedString(R.string.received);
        }
    }

    public CharSequence getCallsTimeText() {
        // Durations are summed into an int; formatElapsedTime reads it as seconds, so 125 shows as
        // 02:05.
        int totalCallTime = 0;
        if (networkType == -1) {
            for (int i = 0; i < 3; i++) {
                totalCallTime += NetworkStats.getInstance().getCallDuration(i);
            }
        } else {
            totalCallTime = NetworkStats.getInstance().getCallDuration(networkType);
        }

        return AppShell.getLocalizedString(R.string.total_calls_time) + " -> " + DateUtils.formatElapsedTime(totalCallTime);
    }

    public String getSinceText() {
        // Same division by 1000 as the header, but formatted through formatDateTime instead of
        // formatDate.
        final long time = getStartTime() / 1000;
        return DateFormatter.getInstance().formatDateTime(time).toLowerCase();
    }

    public long getTotalBytes(int period) {
        return sumBytes(true, period) + sumBytes(false, period);
    }
}
