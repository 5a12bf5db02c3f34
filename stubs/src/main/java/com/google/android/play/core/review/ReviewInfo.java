// Stand-in for Play Core's review.ReviewInfo: the go-ahead to launch one review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
