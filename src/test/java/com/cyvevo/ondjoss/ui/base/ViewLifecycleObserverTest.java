package com.cyvevo.ondjoss.ui.base;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.base.BaseView;

public class ViewLifecycleObserverTest {

    private final List<String> calls = new ArrayList<>();

    private final ViewLifecycleObserver.LifecycleCallbacks callbacks = new ViewLifecycleObserver.LifecycleCallbacks() {
        public void onStart() { calls.add("start"); }
        public void onCreate() { calls.add("create"); }
        public void onResume() { calls.add("resume"); }
        public void onDestroy() { calls.add("destroy"); }
        public void onStop() { calls.add("stop"); }
        public void onPause() { calls.add("pause"); }
    };

    @Test
    public void dispatchesEveryEventThenDetachesOnDestroy() {
        LifecycleRegistry[] registry = new LifecycleRegistry[1];
        BaseView view = (BaseView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BaseView.class},
                (proxy, method, args) -> method.getName().equals("getLifecycle") ? registry[0] : null);
        registry[0] = LifecycleRegistry.createUnsafe(view);

        ViewLifecycleObserver.create(callbacks).observe(view);
        registry[0].handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        registry[0].handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);

        assertEquals(List.of("create", "start", "resume", "pause", "stop", "destroy"), calls);
        assertEquals(0, registry[0].getObserverCount());
    }

    @Test
    public void observingLateReplaysTheMissedEvents() {
        LifecycleRegistry[] registry = new LifecycleRegistry[1];
        BaseView view = (BaseView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BaseView.class},
                (proxy, method, args) -> method.getName().equals("getLifecycle") ? registry[0] : null);
        registry[0] = LifecycleRegistry.createUnsafe(view);
        registry[0].handleLifecycleEvent(Lifecycle.Event.ON_START);

        ViewLifecycleObserver.create(callbacks).observe(view);

        assertEquals(List.of("create", "start"), calls);
    }
}
