/*
 * Drives the SDK end to end under Robolectric against a local PassportServer: it signs in through
 * a simulated account picker, links to another account by playing the link page's part, signs in
 * again, then switches account. Every listener call, success or failure, prints one line and adds
 * one to the outcome count. await then idles the main looper until the count reaches that step's
 * number, so each step starts only after the previous one has reported.
 */
package com.evvodor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.evvodor.SDKAgent;
import com.evvodor.gpassport.Actions;
import com.evvodor.gpassport.GamePlayer;
import com.evvodor.gpassport.GumpLoginActivity;
import com.evvodor.gpassport.Passport;
import com.evvodor.gpassport.SdkJsCallback;
import com.evvodor.gpassport.StateListener;
import com.evvodor.http.ApiHelper;
import com.evvodor.server.PassportServer;
import com.evvodor.utils.ResUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game's part, with Robolectric as the device: signs in, links, signs in again and switches,
 * printing each outcome. Run it with {@code mvn -q test -Dtest=PassportExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportExample {

    /**
     * Increased by the listener callbacks and read by await to tell when a step has finished.
     */
    private int outcomes;

    @Test
    public void run() throws Exception {
        PassportServer server = PassportServer.start();
        SDKAgent.appId = "example-app";
        SDKAgent.channelId = "google";
        // Sends every SDK request to the local server; ApiHelper rebuilds its interface for the
        // new address.
        SDKAgent.getSettings().setBaseUrl(server.getBaseUrl());

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup, because AppCompatActivity throws when its theme is
        // not an AppCompat one.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity game = controller.setup().get();
        Passport passport = new Passport.Builder().context(game).setListener(new StateListener() {
            @Override
            public void onActionSucced(Actions action, GamePlayer player) {
                System.out.println(action + ": " + player.getPlayerType() + " " + player.getId());
                outcomes++;
            }

            @Override
            public void onActionFailured(Throwable e) {
                System.out.println("failed: " + e);
                outcomes++;
            }
        }).build();

        // Sign in: the account picker opens, and the game forwards its result.
        passport.signIn(game);
        // The picker intent is the one the SDK started for a result; passing its requestCode back
        // lets the SDK recognise the answer.
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        passport.onActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "player-one@example.com"));
        // Continues only after the first sign-in has reported its outcome, or after the wait runs
        // out.
        await(1);

        // Link to an account that another player's sign-in made on the server.
        String other = ApiHelper.get().getRetrofitApi().login(SDKAgent.assembleCommonParam())
                .toBlocking().first().getUserId();
        // The id fetched above comes from a login that sends no playerId, which the local server
        // answers with a newly created account; that account is the link target.
        passport.link(game);
        // Robolectric does not launch the started activity by itself, so the link screen is built
        // from the intent that link sent.
        WebView page = Robolectric.buildActivity(GumpLoginActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get().findViewById(ResUtil.getId(game, "content"));
        // Reports the page start at the URL the screen actually loaded; the tests show that a
        // result is ignored after a page starts on another host.
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        ((SdkJsCallback) shadowOf(page).getJavascriptInterface("sdk"))
                .onResult("{\"code\":100000,\"userId\":\"" + other + "\",\"playerType\":3}");
        // Waits for the link outcome, which comes from the result sent through the page's "sdk"
        // interface.
        await(2);

        // Sign in again: the linked account is verified.
        passport.signIn(game);
        await(3);

        // The tests show this reports SWITCH_PENDING with the current player rather than opening a
        // new screen.
        passport.switchAccount();
        await(4);
        // Stopped last, because every step before this one may still be talking to the server.
        server.stop();
    }

    private void await(int count) throws InterruptedException {
        // Polls at most 500 times, sleeping 10 ms each time (about five seconds), and returns
        // quietly on timeout, so a stuck step only shows up as a missing printed line.
        for (int i = 0; i < 500 && outcomes < count; i++) {
            // Runs whatever is queued on the main looper, then sleeps so the HTTP calls on other
            // threads can finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
