/*
 * Stand-in for the ad service's banner view. The ad service can't be had here, so this view is
 * inflated from the layout like the real one and loadAd asks no server and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // no ad service: nothing to load
    }
}
