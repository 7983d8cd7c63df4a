// Stand-in for Firebase's AuthResult: the result of a sign-in, carrying the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
