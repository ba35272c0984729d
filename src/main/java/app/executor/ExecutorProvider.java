package app.executor;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Supplies the scheduler a caller runs its delayed work on.
 */
interface ExecutorProvider {

    ScheduledExecutorService createExecutor();
}
