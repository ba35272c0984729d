/*
 * Supplies a scheduled executor backed by one pool thread, so scheduled tasks run one at a time in
 * order of due time. Each call builds a new pool, which the caller must shut down.
 */
package app.executor;

import com.google.android.gms.internal.common.zzh;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class ScheduledExecutorFactory implements ExecutorProvider {
    @Override
    public final ScheduledExecutorService createExecutor() {
        zzh.zza();
        // Use an unconfigurableScheduledExecutorService to avoid reconfiguration of executor by clients.
        ScheduledExecutorService singleThreadScheduledExecutor = Executors.newScheduledThreadPool(1);
        return Executors.unconfigurableScheduledExecutorService(singleThreadScheduledExecutor);
    }

}
