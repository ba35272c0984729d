package com.cyvevo.ondjoss.ui.base;

import androidx.annotation.Keep;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.base.BaseView;

/**
 * Observes the lifecycle of BaseView and dispatches the lifecycle events to its declared LifecycleCallbacks
 */
public class ViewLifecycleObserver implements LifecycleObserver {
    private LifecycleCallbacks owner;
    private BaseView lifecycleOwner;

    /**
     * Private so that instances come only from create(), which sets the callbacks before any event
     * can arrive.
     */
    private ViewLifecycleObserver(){
    }

    public static ViewLifecycleObserver create(LifecycleCallbacks owner){
        ViewLifecycleObserver observer = new ViewLifecycleObserver();
        observer.setOwner(owner);

        return observer;
    }

    private void setOwner(LifecycleCallbacks owner) {
        this.owner = owner;
    }

    /**
     * Stores the view so onDestroyed can detach from the same lifecycle. Adding an observer to a
     * lifecycle already past CREATED replays the missed events at once.
     */
    public void observe(BaseView view){
        lifecycleOwner = view;
        view.getLifecycle().addObserver(this);
    }

    /**
     * Keep stops the shrinker from removing methods that are reached only through the annotation.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    @Keep()
    public void onCreated() {
        owner.onCreate();
    }

    /**
     * After forwarding destroy, this observer detaches itself so the lifecycle no longer holds it
     * or the callbacks.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    @Keep()
    public void onDestroyed() {
        if(owner != null) {
            owner.onDestroy();
        }

        if(lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @Keep()
    public void onPaused() {
        owner.onPause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @Keep()
    public void onResumed() {
        owner.onResume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @Keep()
    public void onStarted() {
        owner.onStart();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    @Keep()
    public void onStopped() {
        owner.onStop();
    }

    /**
     * Implement the methods of this interface in your classes and pass it as a param to {@link ViewLifecycleObserver#create(LifecycleCallbacks)}
     * then call {@link ViewLifecycleObserver#observe(BaseView)} to have your methods called automatically
     */
    public interface LifecycleCallbacks {
        void onStart();
        void onCreate();
        void onResume();
        void onDestroy();
        void onStop();
        void onPause();
    }
}
