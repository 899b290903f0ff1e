/*
 * An ad listener with empty callbacks except onAdClosed, which prints a line. The preferences
 * screen subclasses it and overrides onAdLoaded and onAdFailedToLoad.
 */
package com.gardabex.autowallpaper;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class ToastAdListener extends AdListener {
    /**
     * Set once by the constructor from the caller's context.
     */
    private Context mContext;

    public ToastAdListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
        
        System.out.println("ads colsed from toastAdListener");
    }

    @Override
    public void onAdLeftApplication() {
    }

}
