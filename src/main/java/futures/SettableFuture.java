/*
 * A future completed once from outside, by set with a value or by cancel. The object's monitor
 * guards done, cancelled and the listener list; completion updates them under it, wakes blocked
 * get calls with notifyAll, then runs listeners outside it. A listener added before completion
 * waits in the list, while one added after runs at once on the calling thread. Only the first set
 * or cancel takes effect; later calls return false.
 */
package futures;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettableFuture<T> implements ListenableFuture<T> {

    private volatile T value;
    private volatile Throwable failure;

    /**
     * Guarded by the monitor; done turns true on either completion, cancelled only on cancel.
     */
    private boolean done;
    private boolean cancelled;

    private final List<Listener<T>> listeners = new LinkedList<>();

    private void notifyListeners() {

        // Listeners are called outside the lock on a snapshot of the list
        List<Listener<T>> listenerList;
        // Copying under the lock keeps the loop below from seeing addListener change the list
        // mid-iteration.
        synchronized (this) {
            listenerList = new LinkedList<>(listeners);
        }

        for (Listener<T> listener : listenerList) {
            executeListener(listener);
        }

    }

    private void executeListener(Listener<T> listener) {

        // failure is set only by cancel, so a cancelled future reports onFailure with a wrapped
        // CancellationException.
        if (failure != null) {
            listener.onFailure(new ExecutionException(failure));
        } else {
            listener.onSuccess(value);
        }
    }

    public boolean set(T value) {

        synchronized (this) {
            if (done || cancelled) {
                return false;
            }

            this.value = value;
            done = true;
            notifyAll();
        }

        notifyListeners();

        return true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (done || cancelled) {
                return false;
            }

            cancelled = true;
            failure = new CancellationException();
            done = true;
            notifyAll();
        }

        notifyListeners();
        return true;
    }

    @Override
    public synchronized T get() throws InterruptedException, ExecutionException {
        // Looping rechecks done after each wake, covering spurious wakeups; set and cancel end it
        // with notifyAll.
        while (!done) {
            wait();
        }

        if (failure != null) {
            throw new ExecutionException(failure);
        }

        return value;
    }


    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {

        long start = System.currentTimeMillis();

        while (!done && System.currentTimeMillis() - start < unit.toMillis(timeout)) {
            wait(unit.toMillis(timeout));

        }

        if (!done) {
            throw new TimeoutException();
        }

        return get();
    }

    @Override
    public void addListener(Listener<T> listener) {

        synchronized (this) {

            if (!done) {
                listeners.add(listener);
                return;
            }

        }

        executeListener(listener);

    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

}
