package com.evrovan.passportsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evrovan.passportsdk.codec.EncryptTool;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.passportsdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Login state shared with the other apps that carry the SDK. This app's flag is kept in its own
 * preferences; another app's logged-in account is asked from that app's PassportService
 * (message 1, answered with the encrypted user info under "userinfo").
 */
public class LoginStateHelper {
    private static final String TAG = LoginStateHelper.class.getSimpleName();
    private static final String FILE_NAME = "pp_login_state";
    private static final String KEY_LOGGED_IN = "logged_in";
    // PassportService消息：1 获取用户信息
    private static final int MSG_GET_USERINFO = 1;
    // 每个应用的应答等待时间，毫秒
    private static final long REPLY_TIMEOUT = 3000;

    /**
     * 其他应用登录帐号的查询结果
     */
    public interface UserInfoCallback {
        /**
         * @param userInfoJson 用户信息JSON，没有找到已登录的帐号时为""
         */
        void onUserInfo(String userInfoJson);
    }

    public void setLoggedIn(Context context) {
        saveState(context, true);
    }

    public void setLoggedOut(Context context) {
        saveState(context, false);
    }

    private void saveState(Context context, boolean loggedIn) {
        if (context == null) {
            return;
        }
        Logger.d(TAG, "[saveState] loggedIn=" + loggedIn);
        context.getSharedPreferences(context.getPackageName() + "." + FILE_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_LOGGED_IN, loggedIn).commit();
    }

    /**
     * Asks the other apps' PassportService, one app at a time, for their logged-in account, and
     * reports the first one found (decrypted) to the callback on the main thread, or "" when
     * none answers with an account. Only the apps in the entity's SSO app list are asked when
     * that list is set.
     */
    public void fetchUserInfo(Context context, UserEntity userEntity, UserInfoCallback callback) {
        Context appContext = context.getApplicationContext();
        LinkedList<String> packages = findServicePackages(appContext, userEntity);
        Logger.i(TAG, "[fetchUserInfo] [call] packages=" + packages);
        new UserInfoFetcher(appContext, packages, callback).next();
    }

    /**
     * Packages other than this one that declare PassportService.
     */
    private LinkedList<String> findServicePackages(Context context, UserEntity userEntity) {
        LinkedList<String> result = new LinkedList<String>();
        List<String> ssoAppList = userEntity == null ? null : userEntity.getSsoAppList();
        String serviceName = PassportService.class.getName();
        List<PackageInfo> infos;
        try {
            infos = context.getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        if (infos == null) {
            return result;
        }
        for (PackageInfo info : infos) {
            if (info.services == null || context.getPackageName().equals(info.packageName)) {
                continue;
            }
            if (ssoAppList != null && !ssoAppList.isEmpty() && !ssoAppList.contains(info.packageName)) {
                continue;
            }
            for (ServiceInfo service : info.services) {
                if (serviceName.equals(service.name)) {
                    result.add(info.packageName);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Binds to each package's PassportService in turn. Everything runs on the main thread, so
     * the fields need no locking.
     */
    private static class UserInfoFetcher implements ServiceConnection {
        private final Context context;
        private final LinkedList<String> packages;
        private final UserInfoCallback callback;
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_GET_USERINFO) {
                    onReply(msg.getData());
                }
            }
        };
        private final Messenger replyMessenger = new Messenger(handler);
        // No answer in time: the app is skipped.
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "[UserInfoFetcher] timeout, package=" + currentPackage);
                next();
            }
        };
        private String currentPackage;
        private boolean bound = false;
        private boolean done = false;

        UserInfoFetcher(Context context, LinkedList<String> packages, UserInfoCallback callback) {
            this.context = context;
            this.packages = packages;
            this.callback = callback;
        }

        /**
         * Moves on to the next package, or reports "" when none is left.
         */
        void next() {
            handler.removeCallbacks(timeout);
            unbind();
            if (done) {
                return;
            }
            while (!packages.isEmpty()) {
                currentPackage = packages.poll();
                Intent intent = new Intent();
                intent.setClassName(currentPackage, PassportService.class.getName());
                try {
                    bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    bound = false;
                }
                if (bound) {
                    handler.postDelayed(timeout, REPLY_TIMEOUT);
                    return;
                }
            }
            finish("");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.d(TAG, "[onServiceConnected] name=" + name);
            Message msg = Message.obtain(null, MSG_GET_USERINFO);
            msg.replyTo = replyMessenger;
            try {
                new Messenger(binder).send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                next();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "[onServiceDisconnected] name=" + name);
        }

        private void onReply(Bundle data) {
            if (done) {
                return;
            }
            String encrypted = data == null ? null : data.getString("userinfo");
            String userInfo = null;
            if (!TextUtils.isEmpty(encrypted)) {
                try {
                    userInfo = EncryptTool.decryptAES(encrypted);
                } catch (Throwable t) {
                    // A missing native library or a value it cannot decrypt: treated as no account.
                    Logger.e(TAG, "[onReply] decrypt failed:" + t);
                }
            }
            Logger.i(TAG, "[onReply] package=" + currentPackage + ", found=" + !TextUtils.isEmpty(userInfo));
            if (TextUtils.isEmpty(userInfo)) {
                next();
            } else {
                finish(userInfo);
            }
        }

        private void finish(String userInfo) {
            done = true;
            handler.removeCallbacks(timeout);
            unbind();
            if (callback != null) {
                callback.onUserInfo(userInfo);
            }
        }

        private void unbind() {
            if (bound) {
                bound = false;
                try {
                    context.unbindService(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
