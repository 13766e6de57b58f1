/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * Base of the media items (SharePhoto, ShareVideo) that media contents hold.
 */
package com.facebook.share.model;

public abstract class ShareMedia {

    public abstract boolean isComplete();
}
