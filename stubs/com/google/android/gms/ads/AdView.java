/*
 * Stand-in for the ad service's banner view: a View that shows no ad, with only the members the
 * app calls. It logs what it is asked to do.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * The request is ignored, whereas the library's loadAd fetches an ad with it and shows it.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "no ad loaded for " + adUnitId + " (" + adSize + ")");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }
}
