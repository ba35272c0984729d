// Stands in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (firebase-auth
// is not served): a wrong or expired code.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
