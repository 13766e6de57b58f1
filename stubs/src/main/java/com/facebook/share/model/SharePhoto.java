/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * A photo to share, given as a bitmap or as an image URI.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public final class SharePhoto extends ShareMedia {

    private final Bitmap mBitmap;
    private final Uri mImageUrl;

    private SharePhoto(Builder builder) {
        mBitmap = builder.mBitmap;
        mImageUrl = builder.mImageUrl;
    }

    @Override
    public boolean isComplete() {
        return mBitmap != null || mImageUrl != null;
    }

    public static final class Builder {
        private Bitmap mBitmap;
        private Uri mImageUrl;

        public Builder setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
