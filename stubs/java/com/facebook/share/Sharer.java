// Plain stand-in for the Facebook SDK (not served by any registry): what a share dialog answers,
// the id of the post it made.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
