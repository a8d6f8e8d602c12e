/*
 * Drives sign-in for the game: either a Play Games sign-in followed by a call to the login server,
 * or a direct check of a previously linked platform id. The path depends on a login type kept in
 * preferences, which link and switchAccount write so that the next signIn takes the matching path.
 * Server calls run on the io scheduler and deliver on the main thread. Every outcome reaches the
 * single StateListener, either as an Actions step with a GamePlayer or as a failure. Instances
 * come from Builder, which holds the activity used for preferences and dialogs.
 */
package com.evvodor.gpassport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.games.Player;
import com.evvodor.Constants;
import com.evvodor.SDKAgent;
import com.evvodor.gpassport.signin.PlayGamesHandler;
import com.evvodor.gpassport.signin.SignInCallback;
import com.evvodor.http.ApiHelper;
import com.evvodor.http.Response;
import com.evvodor.utils.PreferencesUtil;
import com.evvodor.utils.ResUtil;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Passport {

    /**
     * Preference key for the PlayerType code that the next signIn should follow.
     */
    private static final String KEY_PENDING_LOGIN_TYPE = "pending_login_type";
    Activity context;
    StateListener listener;
    private static final String TAG ="Passport";
    PlayGamesHandler playGamesHandler;

    private Passport(Activity activity, StateListener stateListener){
       this.context = activity;
        this.listener = stateListener;
    }

    /**
     * Sends the Play Games player id (empty when sign-in failed) and the stored id to the login
     * server. Code 100000 adopts the server's userId, 100011 asks the user in a dialog, and any
     * other code or error is reported as a failure.
     */
    private void getGumpId(final Player player) {
        String playerId="";
        if(player != null){
            playerId = player.getPlayerId();
        }

        final String gumpId = PreferencesUtil.getPreference(context).getGumpId();
        Map<String,String> params = SDKAgent.assembleCommonParam();
        params.put(Constants.Keys.PLAYER_ID,playerId);
        params.put("userId",gumpId);

        ApiHelper.get().getRetrofitApi()
                .login(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(listener != null){
                            listener.onActionFailured(e);
                        }
                    }

                    @Override
                    public void onNext(final Response response) {
                        int code = response.getCode();
                        // Server result codes share SdkJsCallback's success value of 100000.
                        if(code == SdkJsCallback.ResultCode.CODE_SUCCESS){
                            SDKAgent.uid = response.getUserId();
                            PreferencesUtil.getPreference(context).saveGumpId(response.getUserId());   // 登录成功，保存gumpId
                            GamePlayer passportPlayer = new GamePlayer();
                            passportPlayer.setId(response.getUserId());
                            passportPlayer.setPlayerType(PlayerType.parse(response.getPlayerType()));
                            if(listener != null){
                                listener.onActionSucced(Actions.SIGN, passportPlayer);
                            }
                        }else if(code == 100011){
                            // Cancel keeps the locally stored id and signs in as a guest. OK
                            // stores the id the server returned and signs in with it, typed from
                            // the server's playerType.
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage(ResUtil.getString(context,"switch_message"))
                                    .setNegativeButton(ResUtil.getString(context,"cancel"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            GamePlayer playerguest = new GamePlayer();
                                            playerguest.setPlayerType(PlayerType.GuestPlayer);
                                            playerguest.setId(gumpId);
                                            SDKAgent.uid = gumpId;
                                            if(listener != null){
                                                listener.onActionSucced(Actions.SIGN, playerguest);
                                            }
                                        }
                                    })
                                    .setPositiveButton(ResUtil.getString(context,"ok"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PreferencesUtil.getPreference(context).saveGumpId(response.getUserId());   // 登录成功，保存gumpId
                                            SDKAgent.uid= response.getUserId();
                                            GamePlayer passportPlayer = new GamePlayer();
                                            passportPlayer.setId(response.getUserId());
                                            passportPlayer.setPlayerType(PlayerType.parse(response.getPlayerType()));
                                            if(listener != null){
                                                listener.onActionSucced(Actions.SIGN, passportPlayer);
                                            }
                                        }
                                    }).create();
                            // context must still be a showing activity, and the listener is called
                            // only once a button is pressed.
                            dialog.show();
                        }else{
                            if(listener != null){
                                listener.onActionFailured(new Exception("error code:"+code));
                            }
                        }
                    }
                });

    }


    /**
     * Checks the stored platform id with the server without any Play Games sign-in. On code 100000
     * that id becomes SDKAgent.uid and is reported as a GumpPlayer SIGN.
     */
    private void verifyGumpId(){
        final String gumpId = PreferencesUtil.getPreference(context).getGumpId();
        HashMap<String,String> params = new HashMap<>();
        params.put("appId",SDKAgent.appId);
        params.put("channelId",SDKAgent.channelId);
        params.put("from","android");
        params.put("userId",gumpId);

        ApiHelper.get().getRetrofitApi()
                .verifyGumpId(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(listener != null){
                            listener.onActionFailured(e);
                        }
                    }

                    @Override
                    public void onNext(Response response) {
                        int code = response.getCode();
                        if(code == SdkJsCallback.ResultCode.CODE_SUCCESS){
                            // The stored id, not one taken from the response, becomes the session
                            // uid.
                            SDKAgent.uid = gumpId;
                            if(listener != null){
                                GamePlayer gumpPlayer = new GamePlayer();
                                gumpPlayer.setId(gumpId);
                                gumpPlayer.setPlayerType(PlayerType.GumpPlayer);
                                listener.onActionSucced(Actions.SIGN, gumpPlayer);
                            }
                        }else{
                            if(listener != null){
                                listener.onActionFailured(new Exception("error code:"+code));
                            }
                        }
                    }
                });
    }

    /**
     * A stored type of 3 (GumpPlayer), saved by link, goes straight to verifyGumpId. Any other
     * value starts a Play Games sign-in, and both its success and its failure end in getGumpId.
     */
    public void signIn(Activity activity) {

        int preLoginType = PreferencesUtil.getPreference(activity).getInt(KEY_PENDING_LOGIN_TYPE);
        if(preLoginType == PlayerType.GumpPlayer.getType()) {
            verifyGumpId();
            return;
        }

        // Each call creates a new handler, replacing the one that onActivityResult and onResume
        // forward to.
        playGamesHandler = new PlayGamesHandler(activity, new SignInCallback() {
            @Override
            public void onSignInSuccess(Player player) {
                Log.i("passport","playerId:" + player.getPlayerId());
                getGumpId(player);
            }

            @Override
            public void onSignInFailed() {
                Log.i(TAG,"has not fetch playerId or can't sign");
                getGumpId(null);
            }
        });
        playGamesHandler.signIn();
    }

    /**
     * Needs a signed-in player because the link page is opened with SDKAgent.uid. On success the
     * linked type and id are saved so the next signIn verifies them, and SWITCH is reported. A
     * failure is only logged, and the listener is not called.
     */
    public void link(Activity activity) {

        if(SDKAgent.uid == null) {
            throw new IllegalStateException("That must have a logined player");
        }

        GumpLoginActivity.start(activity,new GumpLoginActivity.LoginCallback(){
            @Override
            public void onLoginSucceeded(GamePlayer player) {

                PreferencesUtil.getPreference(context).saveInt(KEY_PENDING_LOGIN_TYPE,
                        player.getPlayerType().getType()); //记录切换后的用户类型

                PreferencesUtil.getPreference(context).saveGumpId(player.getId()); //记录切换后的gumpId

                if(listener != null){
                    listener.onActionSucced(Actions.SWITCH, player);

                }
            }

            @Override
            public void onLoginFailed(Throwable e) {
                Log.e(TAG,"When switching account has occured an error:"+e.getMessage());
            }
        });
    }

    /**
     * Saves GamePlayer as the pending type so the next signIn uses Play Games instead of a linked
     * id, then reports SWITCH_PENDING with the current uid. The stored id itself is left
     * unchanged.
     */
    public void switchAccount() {
        if(SDKAgent.uid == null) {
            throw new IllegalStateException("That must have a logined player");
        }

        PreferencesUtil.getPreference(context).saveInt(KEY_PENDING_LOGIN_TYPE,
                PlayerType.GamePlayer.getType()); //记录切换后的用户类型

        if(listener != null){
            GamePlayer gamePlayer = new GamePlayer();
            gamePlayer.setPlayerType(PlayerType.GamePlayer);
            gamePlayer.setId(SDKAgent.uid);
            listener.onActionSucced(Actions.SWITCH_PENDING, gamePlayer);
        }
    }

    /**
     * Forwards results to the Play Games handler and returns false when signIn has not created
     * one.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(null != playGamesHandler){
            return playGamesHandler.onActivityResult(requestCode,resultCode,data);
        }
        return false;
    }

    /**
     * A silent sign-in is tried only when the handler reports being signed in; before signIn,
     * nothing happens.
     */
    public void onResume() {
        if(playGamesHandler != null){
            if(playGamesHandler.isSignedIn()){
                playGamesHandler.trySilentSignIn();
            }
        }
    }

    /**
     * Neither field is checked. A null listener silences all outcomes, since every call site tests
     * it before use.
     */
    public static class Builder {
        Activity context;
        StateListener listener;

        public Builder context(Activity context){
            this.context = context;
            return this;
        }

        public Builder setListener(StateListener stateListener) {
            this.listener = stateListener;
            return this;
        }

        public Passport build(){
            return new Passport(context,listener);
        }
    }

}
