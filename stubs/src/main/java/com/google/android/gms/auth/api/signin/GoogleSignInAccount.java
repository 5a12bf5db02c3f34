// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth). No Google account
// exists here, so no instance is ever made: every sign-in fails (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private GoogleSignInAccount() {
    }
}
