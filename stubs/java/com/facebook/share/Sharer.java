// Stand-in for the Facebook SDK's Sharer: holds the Result a successful share hands to its
// callback.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        /** postId may be null: a share can succeed without telling the post. */
        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
