// Stand-in for Chartboost's CBError: why an ad failed.
package com.chartboost.sdk.Model;

public final class CBError {

    private CBError() {
    }

    public enum CBImpressionError {
        NO_AD_FOUND,
        INTERNET_UNAVAILABLE,
        INTERNET_UNAVAILABLE_AT_SHOW
    }
}
