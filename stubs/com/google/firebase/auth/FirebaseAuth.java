// Stands in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served): the members
// the app calls. Phone sign-in runs through the app's own server, so a credential sign-in only
// hands back a completed task and the server then checks the code.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private String languageCode;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "No credential"));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
