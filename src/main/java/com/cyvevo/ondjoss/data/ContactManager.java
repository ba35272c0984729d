package com.cyvevo.ondjoss.data;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import com.cyvevo.ondjoss.AppShell;

import java.util.ArrayList;

import app.chat.message.User;
import app.contacts.AppDataStore;
import app.permission.RuntimePermissions;
import app.settings.AppPreferences;
import app.util.AppLog;
import app.util.Utils;
import app.wire.schema.IdListBase;

/**
 * Contacts side of the data facade: the phonebook observer, the device account of the signed-in
 * user, and the privacy rules and contact state that AppDataStore holds.
 */
class ContactManager {

    private static ContentObserver contactObserver;

    private ContactManager() {
    }

    public static ArrayList<IdListBase> getPrivacyRules(byte type) {
        return AppDataStore.getInstance().getPrivacyRules(type);
    }

    public static boolean isLoadingPrivacyInfo(byte type) {
        return AppDataStore.getInstance().isLoading(type);
    }

    public static void loadPrivacySettings() {
        AppDataStore.getInstance().loadPrivacySettings();
    }

    public static boolean isContactsLoaded() {
        return AppDataStore.getInstance().isLoaded();
    }

    public static boolean isLoadingContacts() {
        return AppDataStore.getInstance().isLoading();
    }

    public static boolean isSyncingContacts() {
        return AppDataStore.getInstance().isSyncing();
    }

    /**
     * Registers once, and only when the contacts permission is granted, an observer that syncs
     * the contacts again whenever the phonebook changes.
     */
    public static synchronized void checkContactObserver() {
        if (contactObserver != null || !RuntimePermissions.hasPermissions(AppShell.appContext, Manifest.permission.READ_CONTACTS)) {
            return;
        }
        contactObserver = new ContentObserver(AppShell.handler) {
            @Override
            public void onChange(boolean selfChange) {
                AppDataStore.getInstance().syncContacts();
            }
        };
        AppShell.appContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    /**
     * Removes every device account of the app.
     */
    public static void resetAppAccount() {
        try {
            AccountManager am = AccountManager.get(AppShell.appContext);
            for (Account account : am.getAccountsByType(AppShell.appContext.getPackageName())) {
                am.removeAccountExplicitly(account);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Keeps one device account named after the signed-in user's phone number. An account that
     * already has that name is kept unless forceCheck is set; any other is replaced.
     */
    public static void checkAppAccount(boolean forceCheck) {
        User user = AppPreferences.getInstance().getCurrentUser();
        if (user == null || Utils.isBlank(user.e164Phone) || !AppPreferences.getInstance().isRegistrationCompleted()) {
            return;
        }
        try {
            String type = AppShell.appContext.getPackageName();
            AccountManager am = AccountManager.get(AppShell.appContext);
            Account[] accounts = am.getAccountsByType(type);
            if (!forceCheck && accounts.length == 1 && accounts[0].name.equals(user.e164Phone)) {
                return;
            }
            resetAppAccount();
            am.addAccountExplicitly(new Account(user.e164Phone, type), "", null);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
