/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * A video to share, with a title and a description.
 */
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {

    private final ShareVideo mVideo;

    private ShareVideoContent(Builder builder) {
        mVideo = builder.mVideo;
    }

    @Override
    public boolean isComplete() {
        return mVideo != null && mVideo.isComplete();
    }

    public static final class Builder {
        private String mContentDescription;
        private String mContentTitle;
        private ShareVideo mVideo;

        public Builder setContentDescription(String contentDescription) {
            mContentDescription = contentDescription;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            mVideo = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
