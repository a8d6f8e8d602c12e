/*
 * Stand-in for Google Sign-In's client (Google Play services, not served here): see GoogleSignIn.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_PICK_ACCOUNT = "com.google.android.gms.auth.api.signin.PICK_ACCOUNT";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_PICK_ACCOUNT);
    }

    /** A new account object for the remembered account, or SIGN_IN_REQUIRED. */
    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.signedInAccount(CommonStatusCodes.SIGN_IN_REQUIRED);
    }

    public Task<Void> signOut() {
        // Forgets the account at once; in Play services, sign-out completes later through the
        // task.
        GoogleSignIn.forget();
        return Tasks.forResult(null);
    }
}
