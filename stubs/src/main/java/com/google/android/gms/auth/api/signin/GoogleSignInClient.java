// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth): silent sign-in fails
// because no account is signed in; the sign-in screen intent leads to no account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** Action of the intent that opens the sign-in screen. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    /** Fails with SIGN_IN_REQUIRED: there is no account to sign in silently. */
    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Not signed in")));
    }

    /**
     * The intent that asks for the sign-in screen. Nothing on this device answers it; a result
     * handed back for it goes through GoogleSignIn.getSignedInAccountFromIntent, which fails.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Nobody is signed in, so signing out completes at once. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
