/*
 * Listener base that turns any failure into an AssertionError, leaving subclasses only onSuccess.
 */
package futures;

import java.util.concurrent.ExecutionException;

public abstract class FailingListener<T> implements ListenableFuture.Listener<T> {

    @Override
    public void onFailure(ExecutionException e) {
        throw new AssertionError(e);
    }

}
