/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * The client that connects the app to the HMS services it was built with. connect answers on the
 * main thread: onConnected when the HMS app (package com.huawei.hwid) is installed on the device,
 * otherwise onConnectionFailed with ConnectionResult.SERVICE_MISSING. No network.
 */
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HuaweiApiClient {

    private static final String HMS_PACKAGE = "com.huawei.hwid";

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final Map<Api<?>, Object> mApis = new HashMap<Api<?>, Object>();
        private final List<Scope> mScopes = new ArrayList<Scope>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(this);
        }
    }

    private final Context mContext;
    private final Map<Api<?>, Object> mApis;
    private final List<Scope> mScopes;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mConnected;
    private boolean mConnecting;

    private HuaweiApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new HashMap<Api<?>, Object>(builder.mApis);
        mScopes = new ArrayList<Scope>(builder.mScopes);
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
    }

    /** Application context the client was built with; the stand-in's HuaweiId reads the app id from it. */
    public Context getContext() {
        return mContext;
    }

    /** Whether the client was built with this service. */
    public boolean hasApi(Api<?> api) {
        return mApis.containsKey(api);
    }

    /** Scopes the client asks for; the stand-in's user grants all of them. */
    public List<Scope> getScopes() {
        return new ArrayList<Scope>(mScopes);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** Starts connecting unless connected or connecting already; the answer comes on the main thread. */
    public void connect(Activity activity) {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // disconnect() in the meantime cancels this attempt.
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                if (isHmsInstalled()) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mCallbacks) {
                        callbacks.onConnected();
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
        mConnecting = false;
    }

    private boolean isHmsInstalled() {
        try {
            return mContext.getPackageManager().getPackageInfo(HMS_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
