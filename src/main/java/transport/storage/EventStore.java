/*
 * Persistence contract for transport events grouped by TransportContext. Events are stored with
 * persist and listed per context, then deleted or marked failed, and each context keeps a next
 * request time. Implementations are Closeable and must be closed after use.
 */
package transport.storage;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.io.Closeable;

public interface EventStore extends Closeable {
    void deleteEvents(Iterable<PersistedEvent> events);
    Iterable<TransportContext> getContexts();
    void markFailed(Iterable<PersistedEvent> events);
    PersistedEvent persist(TransportContext transportContext, EventInternal event);
    boolean hasEvents(TransportContext transportContext);
    Iterable<PersistedEvent> getEvents(TransportContext transportContext);
    void setNextRequestTime(TransportContext transportContext, long nextRequestTime);
    long getNextRequestTime(TransportContext transportContext);
    int cleanUp();
}
