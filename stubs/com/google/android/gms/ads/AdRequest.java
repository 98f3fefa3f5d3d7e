/*
 * Stand-in for the ad service's request. The ad service can't be had here; this only lets Game
 * build a request with new AdRequest.Builder().build() and hand it to the stand-in AdView.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
