// Stands in for com.google.firebase.auth.AuthResult (firebase-auth is not served): the result of
// FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public interface AuthResult {
}
