/*
 * Stand-in for Google Play Games' players client (Google Play services, not served here): the
 * current player of an account that is still the device's signed-in one, its id derived from the
 * account's; any other account needs to sign in again.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final Context context;
    private final GoogleSignInAccount account;

    PlayersClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (!account.equals(GoogleSignIn.getLastSignedInAccount(context)))
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        // Here the player id is made from the account id; Play Games gets the player's own id from
        // its service.
        return Tasks.forResult(new Player("g" + account.getId()));
    }
}
