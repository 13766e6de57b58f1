/*
 * Bound service that answers other processes through a Messenger: onBind returns the binder of a
 * Handler-backed Messenger, and each incoming Message is routed by its what code. Code 1 replies
 * at once with the stored user info, encrypted with EncryptTool when present. Code 2 starts a QQ
 * wap login and replies later from the login callbacks. Both replies go to the sender's replyTo
 * Messenger through sendReply, using the request's code as the reply's what, and any other code is
 * only logged.
 */
package com.evrovan.passportsdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.QQWapLoginManager;
import com.evrovan.passportsdk.codec.EncryptTool;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONObject;

public class PassportService extends Service{

    private Context appContext;
    private Messenger replyMessenger;
    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before it serves any bind, so appContext is set before
        // replyUserInfo reads preferences through it.
        appContext = this;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, and
     * handleMessage runs there one message at a time.
     */
    private Messenger messenger = new Messenger(new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Logger.i("PassportService", "[handleMessage] msg.what=" + msg.what);
            super.handleMessage(msg);
            // 1: 返回用户信息，2: 发起QQ wap登录
            switch (msg.what){
                case 1:
                    replyUserInfo(msg);
                    break;
                case 2:
                    replyMessenger = msg.replyTo;
                    startQQWapLogin(msg);
                    break;
            }
        }
    });


    /**
     * When the stored JSON is empty, the reply bundle has no userinfo key, so the caller must
     * treat a missing key as no stored info.
     */
    private void replyUserInfo(Message msg){
        String userJson = PreferenceUtil.getUserinfo(appContext);
        Logger.i("PassportService", "[getUserInfo] userJson=" + userJson);
        Bundle data = new Bundle();
        if(!TextUtils.isEmpty(userJson)){
            userJson = EncryptTool.encrypt(userJson);
            data.putString("userinfo", userJson);
        }
        sendReply(msg.replyTo, 1, data);
    }

    private void startQQWapLogin(Message msg){
        Bundle data = msg.getData();
        String param = data.getString("param");
        Logger.i("PassportService", "[startQQWapLogin] param=" + param);
        // param must be a non-null, comma-separated string with at least three parts: "a,b,c"
        // gives ps[0]="a", ps[1]="b" and ps[2]="c", while "a,b" throws
        // ArrayIndexOutOfBoundsException at the constructor call.
        String[] ps = param.split(",");
        // Each login answers the app that asked for it, even when another asks meanwhile.
        final Messenger replyTo = msg.replyTo;
        QQWapLoginManager qqWapLoginManager = new QQWapLoginManager(this, ps[0], ps[1], ps[2]);
        qqWapLoginManager.login(this, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.i("PassportService", "[startQQWapLogin.onSuccess] result=" + response);
                Bundle data = new Bundle();
                data.putString("result", response.toString());
                sendReply(replyTo, 2, data);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("PassportService", "[startQQWapLogin.onFail] errCode=" + errCode + ",errMsg=" + errMsg);
                Bundle data = new Bundle();
                data.putString("errMsg", errMsg);
                data.putInt("errCode", errCode);
                sendReply(replyTo, 2, data);
            }
        });
    }

    private void sendReply(final Messenger replyMessenger, int replyCode, Bundle data){
        // The reply's what carries the reply code and the bundle travels in its data; a
        // RemoteException from a dead client is only printed.
        Message msg = Message.obtain(null, replyCode);
        msg.setData(data);
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
