/*
 * Runs Google Play Games sign-in for one host activity and reports the signed-in player, or a
 * failure, to a SignInCallback. signIn tries a silent sign-in when Google Sign-In already holds an
 * account, and otherwise launches the interactive sign-in screen. The result of that screen only
 * arrives if the host activity passes its own onActivityResult calls to this handler. Both paths
 * end in loadPlayer, which looks up the current player asynchronously. currentAccount and
 * pendingAccounts are shared between these asynchronous listeners.
 */
package com.evvodor.gpassport.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class PlayGamesHandler {

    private static final String LOG_TAG = "PlayGamesHandler";
    /**
     * Request code for the interactive sign-in; onActivityResult claims only results that carry it
     * and returns false for any other code so the host can handle them.
     */
    private static final int RC_SIGN_IN = 9001;

    private Activity activity;
    private GoogleSignInClient signInClient;
    private GoogleSignInAccount currentAccount;

    private SignInCallback callback;
    /**
     * Accounts whose player lookup is still running, compared by GoogleSignInAccount equality;
     * each entry is removed when its lookup completes.
     */
    Set<GoogleSignInAccount> pendingAccounts = new HashSet<>();

    public PlayGamesHandler(Activity activity, SignInCallback callback) {
        this.activity = activity;
        this.callback = callback;

        signInClient = GoogleSignIn.getClient(this.activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    /**
     * Skips an account whose lookup is already pending, so repeated sign-ins cannot report the
     * same player twice while one lookup runs.
     */
    private void loadPlayer(final GoogleSignInAccount account) {
        if (pendingAccounts.contains(account))
            return;

        synchronized (pendingAccounts) {
            pendingAccounts.add(account);
            // The lookup is asynchronous; the synchronized block covers only adding the account
            // and starting the request, not the listener that runs later.
            Games.getPlayersClient(this.activity.getApplicationContext(), account)
                    .getCurrentPlayer()
                    .addOnCompleteListener(
                            new OnCompleteListener<Player>() {
                                @Override
                                public void onComplete(Task<Player> task) {
                                    if (task.isSuccessful()) {
                                        Player player = task.getResult();
                                        Log.i(LOG_TAG, "get player id:" + player.getPlayerId());
                                        if (null != callback) {
                                            callback.onSignInSuccess(player);
                                        }
                                    } else {
                                        Exception e = task.getException();
                                        if (e instanceof ApiException) {
                                            switch (((ApiException) e).getStatusCode()) {
                                                // An expired or revoked session restarts the
                                                // interactive flow instead of reporting failure;
                                                // other API status codes report failure.
                                                case CommonStatusCodes.SIGN_IN_REQUIRED:
                                                    startSignIn(null);
                                                    break;
                                                default:
                                                    if (null != callback) {
                                                        callback.onSignInFailed();
                                                    }
                                                    break;
                                            }
                                        } else {
                                            if (null != callback) {
                                                callback.onSignInFailed();
                                            }
                                        }
                                    }

                                    // Runs on every outcome, including after a restarted sign-in,
                                    // so a later call can look up the same account again.
                                    pendingAccounts.remove(account);
                                }
                            });
        }
    }

    /**
     * Reads the account stored by Google Sign-In rather than currentAccount, so it can be true
     * before any player has been loaded here.
     */
    public boolean isSignedIn() {
        return null != GoogleSignIn.getLastSignedInAccount(this.activity);
    }

    /**
     * A null account or a failed task falls back to the interactive screen on the handler's own
     * activity; only a non-null account reaches loadPlayer.
     */
    public void trySilentSignIn() {
        signInClient
                .silentSignIn()
                .addOnCompleteListener(
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful()) {
                                    GoogleSignInAccount account = task.getResult();
                                    if (null == account) {
                                        startSignIn(null);
                                    } else {
                                        Log.i(LOG_TAG, "silently sign success");
                                        // Only a changed account triggers a player reload.
                                        if (!account.equals(currentAccount)) {
                                            currentAccount = account;
                                            loadPlayer(currentAccount);
                                        }
                                    }
                                } else {
                                    startSignIn(null);
                                }
                            }
                        });
    }

    /**
     * A null argument means the activity given to the constructor; whichever activity launches the
     * intent receives the result and must forward it to onActivityResult.
     */
    public void startSignIn(Activity currentActivity) {
        if (null == currentActivity) {
            currentActivity = this.activity;
        }
        currentActivity.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void signIn() {
        if (isSignedIn()) {
            Log.i(LOG_TAG, "has signed");
            trySilentSignIn();
        } else {
            Log.i(LOG_TAG, "has not signed");
            startSignIn(null);
        }
    }

    /**
     * resultCode is only logged, because a cancelled or failed sign-in shows up as an ApiException
     * from the task. For example, requestCode 9001 returns true even when sign-in failed, and any
     * other code returns false without touching state.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(LOG_TAG, "resultCode=" + resultCode);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                // getResult throws before the assignment on failure, so currentAccount changes
                // only on success; unlike the silent path, the player is loaded even when the
                // account is unchanged.
                currentAccount = task.getResult(ApiException.class);
                loadPlayer(currentAccount);
            } catch (ApiException e) {
                Log.e(LOG_TAG, e.getMessage(), e.getCause());
                if (null != callback) {
                    callback.onSignInFailed();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Signs the client out and forgets the cached account, so isSignedIn returns false.
     */
    public void signOut() {
        // The returned sign-out task is not awaited. Clearing currentAccount means the next silent
        // sign-in reloads the player even for the same account.
        signInClient.signOut();
        currentAccount = null;
    }
}
