/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * One or more photos to share.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shares a list of photos; it counts as complete only when the list is non-empty and every photo
 * is non-null and complete.
 */
public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> mPhotos;

    private SharePhotoContent(Builder builder) {
        mPhotos = Collections.unmodifiableList(new ArrayList<SharePhoto>(builder.mPhotos));
    }

    @Override
    public boolean isComplete() {
        if (mPhotos.isEmpty()) {
            return false;
        }
        for (SharePhoto photo : mPhotos) {
            if (photo == null || !photo.isComplete()) {
                return false;
            }
        }
        return true;
    }

    public static final class Builder {
        private final List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

        public Builder addPhotos(List<SharePhoto> photos) {
            if (photos != null) {
                mPhotos.addAll(photos);
            }
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
