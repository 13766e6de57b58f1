/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * A dialog that shares content; Result is what a successful share gives back (the post id).
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() {
            return mPostId;
        }
    }
}
