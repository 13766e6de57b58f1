/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * A Weibo post made of any of: text, image, media card, several images, a local video.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
    public MultiImageObject multiImageObject;
    public VideoSourceObject videoSourceObject;

    /** Whether the post holds anything to publish. */
    public boolean isValid() {
        return (textObject != null && textObject.text != null && textObject.text.length() > 0)
                || (imageObject != null && imageObject.hasImage())
                || (mediaObject != null && mediaObject.hasAction())
                || (multiImageObject != null && multiImageObject.hasImage())
                || (videoSourceObject != null && videoSourceObject.videoPath != null);
    }
}
