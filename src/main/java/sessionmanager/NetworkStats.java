package sessionmanager;

/**
 * Traffic counters per network type (0 mobile, 1 wifi, 2 roaming) and per kind of traffic (6 is
 * the total), counted since the start time of each network type.
 */
public class NetworkStats {

    private static final int NETWORK_TYPES = 3;
    private static final int KINDS = 8;

    private static volatile NetworkStats instance;

    private final long[][] sentBytes = new long[NETWORK_TYPES][KINDS];
    private final long[][] receivedBytes = new long[NETWORK_TYPES][KINDS];
    private final int[][] outgoingCounts = new int[NETWORK_TYPES][KINDS];
    private final int[][] incomingCounts = new int[NETWORK_TYPES][KINDS];
    private final int[] callDurations = new int[NETWORK_TYPES];
    private final long[] startTimes = new long[NETWORK_TYPES];

    public static NetworkStats getInstance() {
        NetworkStats local = instance;
        if (local == null) {
            synchronized (NetworkStats.class) {
                local = instance;
                if (local == null) {
                    instance = local = new NetworkStats();
                }
            }
        }
        return local;
    }

    private NetworkStats() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < NETWORK_TYPES; i++) {
            startTimes[i] = now;
        }
    }

    private static boolean valid(int networkType, int kind) {
        return networkType >= 0 && networkType < NETWORK_TYPES && kind >= 0 && kind < KINDS;
    }

    /**
     * Counts incoming items of a kind on a network type.
     */
    public synchronized void enableFlag(int networkType, int kind, int count) {
        if (valid(networkType, kind)) {
            incomingCounts[networkType][kind] += count;
        }
    }

    /**
     * Counts outgoing items of a kind on a network type.
     */
    public synchronized void disableFlag(int networkType, int kind, int count) {
        if (valid(networkType, kind)) {
            outgoingCounts[networkType][kind] += count;
        }
    }

    public synchronized void addSentBytes(int networkType, int kind, long bytes) {
        if (valid(networkType, kind)) {
            sentBytes[networkType][kind] += bytes;
        }
    }

    public synchronized void addReceivedBytes(int networkType, int kind, long bytes) {
        if (valid(networkType, kind)) {
            receivedBytes[networkType][kind] += bytes;
        }
    }

    public synchronized long getSentBytes(int networkType, int kind) {
        return valid(networkType, kind) ? sentBytes[networkType][kind] : 0;
    }

    public synchronized long getReceivedBytes(int networkType, int kind) {
        return valid(networkType, kind) ? receivedBytes[networkType][kind] : 0;
    }

    public synchronized int getOutgoingCount(int networkType, int kind) {
        return valid(networkType, kind) ? outgoingCounts[networkType][kind] : 0;
    }

    public synchronized int getIncomingCount(int networkType, int kind) {
        return valid(networkType, kind) ? incomingCounts[networkType][kind] : 0;
    }

    public synchronized int getCallDuration(int networkType) {
        return valid(networkType, 0) ? callDurations[networkType] : 0;
    }

    public synchronized long getStartTime(int networkType) {
        return valid(networkType, 0) ? startTimes[networkType] : 0;
    }

    /**
     * Clears every counter of the network type and starts counting from now.
     */
    public synchronized void reset(int networkType) {
        if (!valid(networkType, 0)) {
            return;
        }
        for (int kind = 0; kind < KINDS; kind++) {
            sentBytes[networkType][kind] = 0;
            receivedBytes[networkType][kind] = 0;
            outgoingCounts[networkType][kind] = 0;
            incomingCounts[networkType][kind] = 0;
        }
        callDurations[networkType] = 0;
        startTimes[networkType] = System.currentTimeMillis();
    }
}
