/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * The share dialog, played as a Facebook user who posts what is shared, without network.
 * canShow is true for a content that holds what its kind needs, when the Facebook app is installed
 * (see NativeProtocol). show answers on the main thread through the callback given to
 * registerCallback: onSuccess with a post id made from a counter, or onError when the content
 * can't be shown.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.concurrent.atomic.AtomicInteger;

public class ShareDialog {

    private static final AtomicInteger sCounter = new AtomicInteger();

    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public boolean canShow(ShareContent content) {
        return content != null && content.isComplete()
                && NativeProtocol.createPlatformServiceIntent(mActivity) != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(final ShareContent content) {
        final FacebookCallback<Sharer.Result> callback = mCallback;
        if (callback == null) {
            return;
        }
        final boolean shown = canShow(content);
        final String postId = shown ? "fb_post_" + sCounter.incrementAndGet() : null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shown) {
                    callback.onSuccess(new Sharer.Result(postId));
                } else {
                    callback.onError(new FacebookException("ShareDialog can't show this content"));
                }
            }
        });
    }
}
