/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * Photos and videos shared together.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shares a list of photos and videos; it counts as complete only when the list is non-empty and
 * every item is non-null and complete.
 */
public final class ShareMediaContent extends ShareContent {

    private final List<ShareMedia> mMedia;

    private ShareMediaContent(Builder builder) {
        mMedia = Collections.unmodifiableList(new ArrayList<ShareMedia>(builder.mMedia));
    }

    @Override
    public boolean isComplete() {
        if (mMedia.isEmpty()) {
            return false;
        }
        for (ShareMedia media : mMedia) {
            if (media == null || !media.isComplete()) {
                return false;
            }
        }
        return true;
    }

    public static final class Builder {
        private final List<ShareMedia> mMedia = new ArrayList<ShareMedia>();

        public Builder addMedia(List<ShareMedia> media) {
            if (media != null) {
                mMedia.addAll(media);
            }
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent(this);
        }
    }
}
