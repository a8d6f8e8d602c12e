package com.evvodor.gpassport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.evvodor.SDKAgent;
import com.evvodor.server.PassportServer;
import com.evvodor.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PassportTest {

    private PassportServer server;
    private Activity game;
    private Passport passport;
    private Actions action;
    private GamePlayer player;
    private Throwable failure;

    @Before
    public void setUp() throws IOException {
        server = PassportServer.start();
        SDKAgent.appId = "app";
        SDKAgent.channelId = "google";
        SDKAgent.uid = null;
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
        server.stop();
    }

    private boolean until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    @Test
    public void switchAccountNeedsASignedInPlayer() {
        assertThrows(IllegalStateException.class, passport::switchAccount);

        SDKAgent.uid = "42";
        passport.switchAccount();

        assertEquals(Actions.SWITCH_PENDING, action);
        assertEquals("42", player.getId());
        assertEquals(PlayerType.GamePlayer, player.getPlayerType());
        assertEquals(PlayerType.GamePlayer.getType(), PreferencesUtil.getPreference(game).getInt("pending_login_type"));
    }
}
