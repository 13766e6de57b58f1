/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * A video to share, given by the URI of a local file.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo extends ShareMedia {

    private final Uri mLocalUrl;

    private ShareVideo(Builder builder) {
        mLocalUrl = builder.mLocalUrl;
    }

    @Override
    public boolean isComplete() {
        return mLocalUrl != null;
    }

    public static final class Builder {
        private Uri mLocalUrl;

        public Builder setLocalUrl(Uri localUrl) {
            mLocalUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(this);
        }
    }
}
