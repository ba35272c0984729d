package com.cyvevo.ondjoss.ui.base;

import com.cyvevo.ondjoss.data.DataManager;

import app.base.BaseView;

import sessionmanager.NetworkManager;

/**
 * Base implementation of a presenter in a MVP architectural context
 * It provides base function to each of its sub classes
 */
public class BasePresenter<V extends BaseView> implements ViewLifecycleObserver.LifecycleCallbacks {
    private final V view;
    protected final int requestGuid;
    private final boolean ready = false;

    /**
     * Constructs a new presenter
     * @param view The view accompanied with this presenter
     */
    public BasePresenter(V view){
        this.view = view;
        // Each presenter takes its own sequence number. Requests bound through bindRequest are
        // grouped under it.
        requestGuid = NetworkManager.getInstance().nextSeqNumber();

        // Registering here makes lifecycle events reach this presenter from construction on, with
        // no setup needed in subclasses.
        ViewLifecycleObserver.create(this).observe(view);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onCreate() {

    }

    public boolean isDarkTheme(){
        return getDataManager().isLightThemeEnabled();
    }

    @Override
    public void onResume() {

    }

    /**
     * Cancels every request bound to this presenter's number. Subclasses that override this must
     * call super to keep that.
     */
    @Override
    public void onDestroy() {
        NetworkManager.getInstance().postCancelRequestsForGuid(requestGuid);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    protected void bindRequest(int requestId){
        NetworkManager.getInstance().bindRequestToGuid(requestId, requestGuid);
    }

    /**
     * Gets the data manager
     */
    public DataManager getDataManager(){
        return DataManager.getInstance();
    }

    /**
     * Gets the view attached with this presenter
     */
    public V getView(){
        return view;
    }
}
