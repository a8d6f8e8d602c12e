/*
 * Stand-in for Google Sign-In, a service of Google Play services on a device, which is not served
 * here. The device's signed-in account is kept in the app's SharedPreferences; the account picker
 * is the activity that getSignInIntent names, whose result carries the chosen account's id.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** The account picker's result extra: the id of the chosen account. */
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    private static final String KEY_ACCOUNT_ID = "signed_in_account";

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored here; in Play services they configure the returned client.
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        appContext = context.getApplicationContext();
        String id = preferences().getString(KEY_ACCOUNT_ID, null);
        return id == null ? null : new GoogleSignInAccount(id);
    }

    /** Remembers the picker's account as the device's signed-in one; no account means cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        // Needs a context saved by an earlier getClient or getLastSignedInAccount call, unlike
        // Play services, where this method takes no context.
        preferences().edit().putString(KEY_ACCOUNT_ID, id).apply();
        return Tasks.forResult(new GoogleSignInAccount(id));
    }

    static Task<GoogleSignInAccount> signedInAccount(int failureStatus) {
        GoogleSignInAccount account = getLastSignedInAccount(appContext);
        if (account == null)
            return Tasks.forException(new ApiException(new Status(failureStatus)));
        return Tasks.forResult(account);
    }

    static void forget() {
        preferences().edit().remove(KEY_ACCOUNT_ID).apply();
    }

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
