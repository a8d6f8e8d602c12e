package com.evvodor.gpassport.signin;

import com.google.android.gms.games.Player;

public interface SignInCallback {

    void onSignInSuccess(Player player);

    /**
     * Reported for a failed interactive sign-in and for player lookup errors, except a session that
     * needs to sign in again.
     */
    void onSignInFailed();

}
