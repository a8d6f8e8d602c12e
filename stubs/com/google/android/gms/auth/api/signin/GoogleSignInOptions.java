/*
 * Stand-in for Google Sign-In's options (Google Play services, not served here): see GoogleSignIn.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /**
     * Holds no settings, unlike Play services.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();
}
