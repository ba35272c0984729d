/*
 * Keeps the current search query and a reference to the store's contact list, and decides from
 * store flags, permission and item counts which pane the view shows. The fragment forwards bus
 * events, search text, button taps and adapter counts here, and each path ends in ContactsView
 * calls. Filtering walks the stored list and checks each item's chat user by display name, phone
 * or search key.
 */
package app.list;

import android.Manifest;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.permission.RuntimePermissions;

import app.chat.message.User;

import app.contacts.AppDataStore;

import java.util.List;
import java.util.stream.Collectors;

import app.session.ChatManager;

import app.serial2.ContactListItem;

import sessionmanager.NetworkManager;

import app.util.DateFormatter;
import app.util.Utils;

class ContactsPresenter<V extends ContactsView> extends BasePresenter<V> {

    /**
     * Holds the last text passed to filterContacts. While it is non-blank, a CONTACTS_LOADED event
     * refreshes rows without replacing the filtered list.
     */
    private String query;
    /**
     * Points at AppDataStore.contactItems and is set by showContacts and by CONTACTS_LOADED;
     * filterContacts streams over it.
     */
    private List<ContactListItem> contacts;

    ContactsPresenter(V view) {
        super(view);
    }

    /**
     * Runs after the permission is granted. If the store already holds contacts they are shown;
     * otherwise the loading pane stays up while the store syncs, and handleEvent updates the view
     * on CONTACTS_LOADED.
     */
    private void reloadContacts() {

        if(getDataManager().isContactsLoaded()) {
            showContacts();
        } else {
            getView().showLoading();
            AppDataStore.getInstance().syncContacts();
        }
    }

    private static boolean matchesQuery(final String lowerQuery, final String pinyinSqs, final ContactListItem item) {

        // Items whose userId has no user in ChatManager never match.
        final User user = ChatManager.getInstance().getUser(item.userId);
        if(user == null) {
            return false;
        }

        boolean valid = false;

        if(user.displayName == null) {
            // Fills displayName on the shared User object the first time it is missing, so later
            // lookups see the built full name.
            user.displayName = item.buildFullName();
        }

        final String displayNameLower = user.displayName.toLowerCase();
        final String e164Phone = user.e164Phone;

        // The phone is checked with the lowercased query, so a query of 33 matches any e164Phone
        // containing 33.
        valid = displayNameLower.contains(lowerQuery) || e164Phone.contains(lowerQuery);

        if(!valid) {
            // Falls back to comparing the display name's search key with the query's key. When
            // either key is null this path cannot match.
            final String displayNamePinyin = DateFormatter.getInstance().toSearchKey(displayNameLower);
            if(displayNamePinyin != null && pinyinSqs != null && displayNamePinyin.contains(pinyinSqs)) {
                valid = true;
            }
        }

        return valid;
    }

    private void showContacts() {

        contacts = AppDataStore.getInstance().contactItems;

        // An empty list while the store is still loading shows the spinner; an empty list
        // afterwards shows the empty pane. Any other list is handed to the view and the list pane
        // is shown.
        if(contacts.size() == 0 && getDataManager().isLoadingContacts()) {
            getView().showLoading();
        } else if(contacts.size() == 0) {
            getView().showEmptyState();
        } else {

            getView().showList(contacts);
            getView().showContent();
        }
    }

    public void handleEvent(int type, Object... args) {

        if(type == EventBus.CONTACTS_LOADED) {
            // With a filter active, only the snapshot is updated and rows are redrawn, so the
            // filtered list stays on screen.
            if(!Utils.isBlank(query)) {
                contacts = AppDataStore.getInstance().contactItems;
                getView().refreshContacts();
            } else {
                showContacts();
                // The store refills the same list, which showList takes for no change.
                getView().refreshContacts();
            }
        } else if(type == EventBus.ITEM_PADDING_CHANGED) {
            // args[0] must be an Integer; any other type makes this cast throw.
            int padding = (int) args[0];
            getView().setItemPadding(padding);
            return;
        } else if(type == EventBus.CONTACTS_RESET) {
            getView().refreshContacts();
            getView().clearSearchQuery();
            return;
        } else if(type != EventBus.CONTACTS_SYNC_ENDED) {
            // Ids other than these four are ignored.
            return;
        }

        // Reached only for CONTACTS_LOADED and CONTACTS_SYNC_ENDED, and it stops the
        // pull-to-refresh spinner.
        getView().hideRefreshing();
    }

    public void requestPermission() {
        // reloadContacts runs only if the permission request is granted.
        getView().requestContactsPermission(this::reloadContacts);
    }

    public void syncContacts() {

        // Shows what the store holds if it has items; otherwise it starts a sync and shows the
        // spinner.
        if(AppDataStore.getInstance().contactItems.size() != 0) {
            showContacts();
        } else {
            AppDataStore.getInstance().syncContacts();
            getView().showLoading();
        }
    }
    
    /**
     * Called with the adapter's count after each onChanged notification. A count of 0 leads to the
     * permission pane when READ_CONTACTS is missing, to the spinner while syncing, and to the
     * empty pane otherwise.
     */
    public void updateSyncState(final int size) {
        
        if(size == 0) {

            final AppShell application = AppShell.instance;
            if (!RuntimePermissions.hasPermissions(application, Manifest.permission.READ_CONTACTS)) {
                getView().showPermissionDenied();
            } else {

                if (getDataManager().isSyncingContacts()) {
                    getView().showLoading();
                } else {
                    getView().showEmptyState();
                }
            }
        } else {
            getView().showContent();
        }
    }
    
    public void filterContacts(final String query) {

        this.query = query;

        if(Utils.isBlank(query)) {
            showContacts();
        } else {

            // The query is lowercased and turned into a search key once, then reused for every
            // item.
            final String displayNameLower = query.toLowerCase();
            final String pinyinToLower = DateFormatter.getInstance().toSearchKey(displayNameLower);
            final List<ContactListItem> result = contacts.stream()
                                                         .filter(item -> matchesQuery(displayNameLower, pinyinToLower, item))
                                                         .collect(Collectors.toList());

            if(result.size() == 0) {
                // An empty result shows the error pane with the query formatted into
                // R.string.no_result_for.
                getView().showError(R.string.no_result_for, query);
            } else {
                getView().showList(result);
            }
        }
    }

    public void syncFromServer() {

        // only sync while connected
        if(NetworkManager.getInstance().getConnectionState() != 3) {
            // Any other connection state shows the not_connected error and returns without
            // starting a sync.
            getView().showErrorCode(R.string.not_connected);
            return ;
        }

        AppDataStore.getInstance().syncContacts();
    }

    public void loadContacts() {
        showContacts();
    }

    @Override
    public void onResume() {
        super.onResume();

        final AppShell application = AppShell.instance;
        // Permission is checked again on each resume, since it can change while the screen is
        // away. When it is granted, the current list is shown and the store is asked to refresh.
        if (!RuntimePermissions.hasPermissions(application, Manifest.permission.READ_CONTACTS)) {
            getView().showPermissionDenied();
        } else {
            showContacts();
            AppDataStore.getInstance().refresh();
        }
    }
}
