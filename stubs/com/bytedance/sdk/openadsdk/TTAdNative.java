// Plain stand-in for the Pangle ad SDK, written from the app's calls; it shows placeholder ads only.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    /** Error code reported when the slot has no code id, i.e. there is no ad to give. */
    private static final int ERROR_NO_AD = 20001;
    private static final String ERROR_NO_AD_MESSAGE = "no ad: empty code id";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    private static boolean hasNoAd(AdSlot adSlot) {
        return adSlot == null || TextUtils.isEmpty(adSlot.getCodeId());
    }

    /** The placeholder loads at once, so the timeout is never reached and onTimeout is never called. */
    public void loadSplashAd(final AdSlot adSlot, final SplashAdListener listener, int timeout) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasNoAd(adSlot)) {
                    listener.onError(ERROR_NO_AD, ERROR_NO_AD_MESSAGE);
                } else {
                    listener.onSplashAdLoad(new TTSplashAd(context));
                }
            }
        });
    }

    /**
     * Reports onFullScreenVideoAdLoad and onFullScreenVideoCached back to back on the next
     * main-thread turn, with no network request and no error besides an empty slot, unlike the
     * real SDK, which fetches the ad and reports cached once the video is downloaded.
     */
    public void loadFullScreenVideoAd(final AdSlot adSlot, final FullScreenVideoAdListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasNoAd(adSlot)) {
                    listener.onError(ERROR_NO_AD, ERROR_NO_AD_MESSAGE);
                } else {
                    listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
                    listener.onFullScreenVideoCached();
                }
            }
        });
    }

    /** Always gives one banner, whatever the slot's ad count. */
    public void loadBannerExpressAd(final AdSlot adSlot, final NativeExpressAdListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasNoAd(adSlot)) {
                    listener.onError(ERROR_NO_AD, ERROR_NO_AD_MESSAGE);
                } else {
                    List<TTNativeExpressAd> ads = new ArrayList<>();
                    ads.add(new TTNativeExpressAd(context, adSlot.expressViewWidth(), adSlot.expressViewHeight()));
                    listener.onNativeExpressAdLoad(ads);
                }
            }
        });
    }
}
