// Stand-in for the ads SDK's InterstitialAd: load answers on the main thread with an ad that, when
// shown, notes it in the log and is dismissed at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {

    public abstract String getAdUnitId();

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract ResponseInfo getResponseInfo();

    public abstract OnPaidEventListener getOnPaidEventListener();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract void setImmersiveMode(boolean immersiveMode);

    public abstract void setOnPaidEventListener(OnPaidEventListener onPaidEventListener);

    public abstract void show(Activity activity);

    /**
     * In this stub, loading always succeeds: the callback gets an ad on a later main-looper pass
     * and onAdFailedToLoad is never called. In the SDK, loading goes over the network and can
     * fail.
     */
    public static void load(Context context, final String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(AdView.TAG, "Interstitial loaded");
                callback.onAdLoaded(new LoadedAd(adUnitId));
            }
        });
    }

    private static class LoadedAd extends InterstitialAd {
        private final String adUnitId;
        private FullScreenContentCallback fullScreenContentCallback;

        LoadedAd(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return fullScreenContentCallback;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return null;
        }

        @Override
        public OnPaidEventListener getOnPaidEventListener() {
            return null;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
            this.fullScreenContentCallback = fullScreenContentCallback;
        }

        @Override
        public void setImmersiveMode(boolean immersiveMode) {
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        }

        @Override
        public void show(Activity activity) {
            // Shows nothing and calls the dismissal callback at once, before returning; in the SDK
            // that callback fires when the user closes the ad.
            Log.i(AdView.TAG, "Interstitial shown");
            if (fullScreenContentCallback != null)
                fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
