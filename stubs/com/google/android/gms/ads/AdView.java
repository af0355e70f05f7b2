// Stand-in for the ads SDK's banner view: it shows nothing and notes each request in the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public static final String TAG = "AdsStandIn";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "Banner loaded");
    }
}
