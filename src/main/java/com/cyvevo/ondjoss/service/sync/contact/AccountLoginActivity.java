/*
 * Runs the add-account step for this app's account type, and every branch ends by finishing the
 * activity. If an account of that type already exists, it shows a toast and stops. If nobody is
 * signed in, it forwards the authenticator response to SplashActivity. Otherwise it adds an
 * account for the current user and returns that account's name and type as the authenticator
 * result.
 */
package com.cyvevo.ondjoss.service.sync.contact;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.user.User;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;

public class AccountLoginActivity extends AccountAuthenticatorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account [] accounts =AccountManager.get(this).getAccounts();
        boolean found =false;
        // An account counts when its type contains the account_type string. The first match sets
        // found and ends the scan, so an empty account list leaves found false.
        for(Account account: accounts)
            if(account.type.contains(getString(R.string.account_type)))
                if(found =true)break;
        if(found){
            Toast.makeText(this,R.string.account_already_exists, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        User currentUser = DataManager.getInstance().getCurrentUser();
        if(currentUser == null){
             Intent intent = new Intent(this, SplashActivity.class);

            // The response bundle is copied into the splash intent so it travels with the
            // hand-off. Without extras, the splash starts with no response attached.
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, (AccountAuthenticatorResponse) extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
            }
            finish();
            startActivity(intent);
        }else{
            // The new account takes the user's account name, with the app's package name as its
            // type.
            Account account = new Account(currentUser.getAccountName(), this.getPackageName());
            AccountManager  accountManager = AccountManager.get(this);
            // addAccountExplicitly returns false when the account can't be added, for example when
            // that name and type already exist. In that case no result is set and the activity
            // only finishes.
            if(accountManager.addAccountExplicitly(account,null,null)){
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, currentUser.getAccountName());
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
                setAccountAuthenticatorResult(result);
            }
            finish();
        }
    }
}
