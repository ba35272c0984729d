/*
 * Waits for loading events behind StoriesFragment's privacy dialog. Each event rechecks
 * AppDataStore; once nothing is loading, it dismisses the dialog, unregisters itself so later
 * events are not received, and then opens privacy settings.
 */
package app.share;

import android.app.ProgressDialog;

import com.cyvevo.ondjoss.components.EventBus;

import app.contacts.AppDataStore;

class LoadingDialogListener implements EventBus.EventListener {

    final ProgressDialog dialog;
    final StoriesFragment fragment;

    LoadingDialogListener(StoriesFragment fragment, ProgressDialog pd) {
        this.fragment = fragment;
        dialog = pd;
    }

    @Override
    public void onEvent(int type, Object... args) {
        if (!AppDataStore.getInstance().isLoading((byte) 0)) {
            dialog.dismiss();
            EventBus.getInstance().unregister(this, EventBus.LOADING_EVENT);
            fragment.openStoryPrivacy();
        }
    }
}
