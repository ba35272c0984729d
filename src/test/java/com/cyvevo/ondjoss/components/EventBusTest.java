package com.cyvevo.ondjoss.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    @Test
    public void postedEventReachesObserverUntilRemoved() {
        List<Object[]> got = new ArrayList<>();
        EventBus.EventListener listener = (id, args) -> got.add(args);
        EventBus bus = EventBus.getInstance();
        bus.addObserver(listener, EventBus.CHAT_UPDATED);

        bus.post(EventBus.CHAT_UPDATED, 42L, "x");
        bus.post(EventBus.CONTACTS_UPDATED, 1);
        assertEquals(1, got.size());
        assertArrayEquals(new Object[]{42L, "x"}, got.get(0));

        bus.removeObserver(listener, EventBus.CHAT_UPDATED);
        bus.post(EventBus.CHAT_UPDATED);
        assertEquals(1, got.size());
    }

    @Test
    public void listenerRemovedByAnEarlierOneIsNotCalled() {
        EventBus bus = EventBus.getInstance();
        int[] second = {0};
        EventBus.EventListener b = (id, args) -> second[0]++;
        EventBus.EventListener a = (id, args) -> bus.unregister(b, id);
        bus.register(a, EventBus.STORIES_UPDATED);
        bus.register(b, EventBus.STORIES_UPDATED);
        bus.post(EventBus.STORIES_UPDATED);
        assertEquals(0, second[0]);
        bus.unregister(a, EventBus.STORIES_UPDATED);
    }
}
