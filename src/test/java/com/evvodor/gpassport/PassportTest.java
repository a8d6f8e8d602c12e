/*
 * Checks the SDK's sign-in, switch-prompt, verify, resume, switch and link flows under
 * Robolectric, against a fresh local PassportServer for each test. setUp resets SDKAgent's static
 * fields and points the SDK at that server, and the listener stores the last action, player and
 * failure in fields that each test reads. signIn answers the account picker, then polls with
 * until; pageResult plays the part of the web page that the link screen loads. Tests write
 * preferences directly to set up states such as a stored account id or a pending login type.
 */
package com.evvodor.gpassport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.evvodor.SDKAgent;
import com.evvodor.gpassport.signin.PlayGamesHandler;
import com.evvodor.server.PassportServer;
import com.evvodor.utils.PreferencesUtil;
import com.evvodor.utils.ResUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PassportTest {

    private PassportServer server;
    private Activity game;
    private Passport passport;
    /**
     * The last outcome reported to the listener; signIn clears action and failure but keeps
     * player, so earlier ids can still be read.
     */
    private Actions action;
    private GamePlayer player;
    private Throwable failure;

    @Before
    public void setUp() throws IOException {
        server = PassportServer.start();
        SDKAgent.appId = "app";
        SDKAgent.channelId = "google";
        // SDKAgent's fields are static, so each test resets them to start with no signed-in
        // player.
        SDKAgent.uid = null;
        // Each test's server listens on a new port, so ApiHelper rebuilds its interface on the
        // first request.
        SDKAgent.getSettings().setBaseUrl(server.getBaseUrl());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        game = controller.setup().get();
        passport = new Passport.Builder().context(game).setListener(new StateListener() {
            @Override
            public void onActionSucced(Actions a, GamePlayer p) {
                action = a;
                player = p;
            }

            @Override
            public void onActionFailured(Throwable e) {
                failure = e;
            }
        }).build();
    }

    @After
    public void tearDown() {
        // Frees the port right away; server.stop(0) does not wait for exchanges still in progress.
        server.stop();
    }

    private boolean until(BooleanSupplier done) {
        // Polls at most 200 times at 10 ms (about two seconds), idling the main looper so posted
        // callbacks run; the final check is returned so callers can assert on it, and a false
        // result is expected in the resume test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // until cannot declare InterruptedException because tests call it inside lambdas,
                // so an interrupt becomes a test failure instead.
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    private static Intent pickerResult(String account) {
        // A null account gives an intent without the extra, which GoogleSignIn here treats as a
        // cancelled picker.
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, account);
    }

    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one has already been
        // dismissed.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Signs in as a game does, answering the account picker, if it opens, with account (null cancels). */
    private void signIn(String account) {
        action = null;
        failure = null;
        passport.signIn(game);
        // Null when the SDK signs in silently without opening the picker; the account argument is
        // then unused.
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        if (picker != null)
            passport.onActivityResult(picker.requestCode,
                    account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, pickerResult(account));
        // Waits for any of the three ways a sign-in can end: success, failure, or a dialog asking
        // whether to switch.
        assertTrue(until(() -> action != null || failure != null || shownDialog() != null));
    }

    private PreferencesUtil preferences() {
        return PreferencesUtil.getPreference(game);
    }

    @Test
    public void firstSignInThroughThePickerSignsTheGamePlayerIn() {
        // On a fresh server, the player id derived from alice is new and no account id is stored,
        // so the server creates an account and answers with player type 2.
        signIn("alice");

        assertEquals(Actions.SIGN, action);
        assertEquals(PlayerType.GamePlayer, player.getPlayerType());
        assertEquals(player.getId(), SDKAgent.uid);
        assertEquals(player.getId(), preferences().getGumpId());
    }

    @Test
    public void storedAccountSignsInSilently() {
        // The device already has a signed-in Google account.
        GoogleSignIn.getClient(game, null);
        // getClient above only gives GoogleSignIn its context; this call stores bob as the
        // device's signed-in account.
        GoogleSignIn.getSignedInAccountFromIntent(pickerResult("bob"));

        // The account passed here is never used, because no picker opens, as the next assertion
        // checks.
        signIn("nobody");

        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(Actions.SIGN, action);
        assertEquals(PlayerType.GamePlayer, player.getPlayerType());
    }

    @Test
    public void cancelledPickerSignsInAsGuest() {
        // A cancelled picker yields an ApiException with status CANCELED, yet the SDK still
        // reports SIGN, as a guest.
        signIn(null);

        assertEquals(Actions.SIGN, action);
        assertEquals(PlayerType.GuestPlayer, player.getPlayerType());
        assertEquals(player.getId(), preferences().getGumpId());
    }

    @Test
    public void playerOfAnotherAccountAsksWhetherToSwitch() {
        signIn(null);
        String guest = player.getId();
        // With the stored id cleared, carol's new player id is bound to a fresh account; if the
        // guest id were still stored, the server would bind carol to the guest account instead.
        preferences().saveGumpId("");
        signIn("carol");
        String carols = player.getId();

        // The server now sees carol's player id bound to a different account than the stored guest
        // id, and answers with code 100011 and carol's account; the SDK asks through a dialog
        // instead of reporting.
        preferences().saveGumpId(guest);
        signIn("carol");
        assertNull(action);
        // Accepting switches to carol's account, and that account becomes the stored id.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> action != null));
        assertEquals(carols, player.getId());
        assertEquals(PlayerType.GamePlayer, player.getPlayerType());
        assertEquals(carols, preferences().getGumpId());

        preferences().saveGumpId(guest);
        signIn("carol");
        // Declining keeps the guest account, and the SDK reports it as a sign-in.
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(until(() -> action != null));
        assertEquals(guest, player.getId());
        assertEquals(PlayerType.GuestPlayer, player.getPlayerType());
        assertEquals(guest, SDKAgent.uid);
    }

    @Test
    public void loginErrorsReachTheListener() {
        // The server rejects an empty appId with code 100001, which reaches onActionFailured as
        // the error message.
        SDKAgent.appId = "";
        signIn("dave");
        assertEquals("error code:100001", failure.getMessage());

        SDKAgent.appId = "app";
        // With the server down, the connection fails with an IOException (connection refused),
        // which is passed to the listener unwrapped.
        server.stop();
        signIn("dave");
        assertNull(action);
        assertTrue(failure instanceof IOException);
    }

    @Test
    public void linkedAccountIsVerified() {
        signIn(null);
        String linked = player.getId();
        // A saved GumpPlayer type makes the next sign-in verify the stored account; the server
        // knows the guest account it created, so it answers with type 3.
        preferences().saveInt("pending_login_type", PlayerType.GumpPlayer.getType());

        signIn(null);
        assertEquals(linked, player.getId());
        assertEquals(PlayerType.GumpPlayer, player.getPlayerType());

        // The server never created "unknown", so verify answers with code 100002.
        preferences().saveGumpId("unknown");
        signIn(null);
        assertNull(action);
        assertEquals("error code:100002", failure.getMessage());
    }

    @Test
    public void resumeSignsInAgainOnlyForAChangedAccount() {
        signIn("erin");
        String first = player.getId();
        action = null;

        // The device account has not changed, so until runs out and returns false, about two
        // seconds later.
        passport.onResume();
        assertFalse(until(() -> action != null));

        // Storing frank changes the device's signed-in account, which makes onResume sign in
        // again.
        GoogleSignIn.getSignedInAccountFromIntent(pickerResult("frank"));
        passport.onResume();
        assertTrue(until(() -> action != null));
        assertEquals(Actions.SIGN, action);
        // The server binds frank's new player id to the stored account id, so the player id stays
        // the same.
        assertEquals(first, player.getId());
        
    }

    @Test
    public void switchAccountNeedsASignedInPlayer() {
        // With SDKAgent.uid still null from setUp, switchAccount throws.
        assertThrows(IllegalStateException.class, passport::switchAccount);

        SDKAgent.uid = "42";
        passport.switchAccount();

        // Switching only stores the pending type and reports the current player; it makes no
        // server call, so no waiting is needed.
        assertEquals(Actions.SWITCH_PENDING, action);
        assertEquals("42", player.getId());
        assertEquals(PlayerType.GamePlayer, player.getPlayerType());
        assertEquals(PlayerType.GamePlayer.getType(), PreferencesUtil.getPreference(game).getInt("pending_login_type"));
    }

    /**
     * The controller of the most recently opened link screen, kept so tests can recreate, inspect
     * or destroy it.
     */
    private ActivityController<GumpLoginActivity> linkScreen;

    private WebView openLinkPage() {
        passport.link(game);
        // Robolectric does not launch the started activity by itself, so the screen is built from
        // the intent that link sent.
        linkScreen = Robolectric.buildActivity(GumpLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        return linkScreen.get().findViewById(ResUtil.getId(game, "content"));
    }

    /** Plays the page's part: a page starts at url, then calls the "sdk" interface with result. */
    private static void pageResult(WebView page, String url, String result) {
        // The start comes first, because a result counts only after a page has started on the
        // SDK's own host.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        ((SdkJsCallback) shadowOf(page).getJavascriptInterface("sdk")).onResult(result);
    }

    @Test
    public void linkSwitchesToTheLinkedAccount() {
        // Linking needs a signed-in player, so it throws while uid is null.
        assertThrows(IllegalStateException.class, () -> passport.link(game));
        SDKAgent.uid = "7";

        openLinkPage();
        // Recreating the screen checks that it loads the link page again after being re-created.
        WebView page = linkScreen.recreate().get().findViewById(ResUtil.getId(game, "content"));
        String url = shadowOf(page).getLastLoadedUrl();
        // The page address uses the production host with appId and uid, not the local server set
        // in setUp.
        assertEquals("https://api.passport-sdk.example/v6/account/link/index.do?appId=app&userId=7", url);
        pageResult(page, url, "{\"code\":100000,\"userId\":\"88\",\"playerType\":3}");

        assertTrue(linkScreen.get().isFinishing());
        assertEquals(Actions.SWITCH, action);
        assertEquals("88", player.getId());
        assertEquals(PlayerType.GumpPlayer, player.getPlayerType());
        assertEquals("88", preferences().getGumpId());
        // A successful link also saves the GumpPlayer type as the pending login type, so the next
        // sign-in takes the verify path.
        assertEquals(PlayerType.GumpPlayer.getType(), preferences().getInt("pending_login_type"));
    }

    @Test
    public void linkPageClosesReportsErrorsAndIgnoresOtherHosts() {
        SDKAgent.uid = "7";
        WebView page = openLinkPage();
        String url = shadowOf(page).getLastLoadedUrl();
        // Makes Robolectric throw when an activity is started that nothing resolves, so the
        // unknown scheme below must be handled without such a start escaping.
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "unknown:x"));
        // A result that follows a page start on another host is ignored: the screen stays open and
        // nothing is reported.
        pageResult(page, "https://elsewhere.example/", "{\"code\":100000,\"userId\":\"88\"}");
        assertFalse(linkScreen.get().isFinishing());
        assertNull(action);

        // An error code closes the screen and is logged under the Passport tag rather than sent to
        // the listener.
        pageResult(page, url, "{\"code\":200001}");
        assertTrue(linkScreen.get().isFinishing());
        assertEquals("When switching account has occured an error:error code:200001",
                ShadowLog.getLogsForTag("Passport").get(0).msg);

        page = openLinkPage();
        // A result without a code, and below an empty one, also closes the screen and reports
        // nothing.
        pageResult(page, url, "{\"action\":1}");
        assertTrue(linkScreen.get().isFinishing());
        page = openLinkPage();
        pageResult(page, url, "");
        assertTrue(linkScreen.get().isFinishing());
        assertNull(action);
    }

    @Test
    public void closingTheLinkPageClearsFacebookCookies() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://www.facebook.com", "c_user=1; Domain=.facebook.com");
        // A cookie on another host, which closing the page must leave in place.
        cookies.setCookie("https://passport-sdk.example", "session=1");
        SDKAgent.uid = "7";
        openLinkPage();

        // Destroying the link screen is what clears the Facebook cookie.
        linkScreen.pause().stop().destroy();

        assertFalse(cookies.getCookie("https://www.facebook.com").contains("c_user=1"));
        assertEquals("session=1", cookies.getCookie("https://passport-sdk.example"));
    }

    @Test
    public void signOutSignsTheGoogleClientOut() {
        PlayGamesHandler handler = new PlayGamesHandler(game, null);
        // Passing the picker result straight to the handler stores gina as the signed-in account,
        // with no picker and no looper idling.
        handler.onActivityResult(9001, Activity.RESULT_OK, pickerResult("gina"));
        assertTrue(handler.isSignedIn());

        // GoogleSignIn here removes the stored account at once, so no idling is needed before the
        // check.
        handler.signOut();

        assertFalse(handler.isSignedIn());
    }
}
