/*
 * A Future that also takes listeners, told either onSuccess with the value or onFailure with an
 * ExecutionException.
 */
package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface ListenableFuture<T> extends Future<T> {

    interface Listener<T> {
        void onFailure(ExecutionException e);

        void onSuccess(T value);
    }

    void addListener(Listener<T> listener);
}
