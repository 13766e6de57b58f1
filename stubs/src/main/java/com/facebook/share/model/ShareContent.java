/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * Base of the contents that a ShareDialog shares. isComplete() tells whether the content holds
 * what its kind needs, which is what ShareDialog.canShow checks.
 */
package com.facebook.share.model;

public abstract class ShareContent {

    public abstract boolean isComplete();
}
