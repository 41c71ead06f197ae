/*
 * Singleton around the ad SDK's loader; callers hand it the current Activity through setActivity,
 * and full-screen ads and dialogs are shown on that Activity. There are two full-screen paths.
 * loadAndShowFullScreen uses the full-screen code ID, always shows what it loads, and reports
 * through AdDialogCloseEvent. loadFullScreenAd uses the interstitial code ID and either caches the
 * ad in fullScreenAd for showFullScreenVideo or shows it at once, reporting through AdCloseEvent.
 * Results reach BaseAdActivity and BaseAdFragment only through these EventBus events, and each
 * closed cached ad is followed by a silent preload of the next.
 */
package com.music.cut.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.music.wortkhjy.cut.App;
import com.music.wortkhjy.cut.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 广告管理器
 */
public class AdManager {
    /**
     * Created lazily on the first getInstance call and then shared by every screen.
     */
    private static AdManager instance;
    /**
     * Every show path uses this Activity, and it keeps the last one set until setActivity replaces
     * it, so callers set it right before each request.
     */
    private Activity activity;

    /**
     * Built when the singleton is created; it can be null, which the gated show methods treat as
     * ads being unavailable.
     */
    private TTAdNative adNative = AdManager2.getAdManager().createAdNative(App.getContext());
    /**
     * Holds an ad preloaded with autoShow false; showFullScreenVideo consumes it and sets it back
     * to null on close.
     */
    private TTFullScreenVideoAd fullScreenAd;

    private AdManager() {
    }

    /**
     * Tells the waiting screen that the ad flow has ended, so the one named in lastActivityName
     * runs onAdFinished.
     */
    private void postAdClose() {
        EventBus.getDefault().post(new AdCloseEvent());
    }

    /**
     * Clears adPending in subscribers after loadAndShowFullScreen finishes, fails or is skipped.
     */
    private void postAdDialogClose() {
        EventBus.getDefault().post(new AdDialogCloseEvent());
    }

    /**
     * Besides creating the instance, this retries loader creation on every call while adNative is
     * still null, so a later call can recover from an earlier failed creation.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        if (instance.adNative == null) {
            instance.adNative = AdManager2.getAdManager().createAdNative(App.getContext());
        }
        return instance;
    }

    /**
     * If no ad is cached, this loads one with autoShow true so it shows as soon as it arrives.
     * Otherwise it attaches a close listener and shows the cached ad on the current activity.
     */
    private void showFullScreenVideo() {
        if (fullScreenAd == null) {
            loadFullScreenAd(true);
        } else {
            fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d("广告TAG", "Callback --> FullVideoAd show");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d("广告TAG", "Callback --> FullVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d("广告TAG", "Callback --> FullVideoAd close");
                    // The consumed ad is dropped, the waiting screen is released, and a
                    // replacement is preloaded without showing it, so the next call can show it at
                    // once.
                    fullScreenAd = null;
                    postAdClose();
                    loadFullScreenAd(false);
                }

                @Override
                public void onVideoComplete() {
                    Log.d("广告TAG", "Callback --> FullVideoAd complete");
                }

                @Override
                public void onSkippedVideo() {
                    Log.d("广告TAG", "Callback --> FullVideoAd skipped");
                }
            });
            fullScreenAd.showFullScreenVideoAd(activity);
        }
    }

    /**
     * 加载并显示全屏广告
     */
    public void loadAndShowFullScreen() {
        // When ads are unavailable, the dialog-close event is posted at once so adPending does not
        // stay set.
        if (adNative == null || !AdConfig.adsEnabled || AdConfig.adsDisabled) {
            postAdDialogClose();
            return;
        }

        String codeId = AdConfig.getFullScreenCodeId();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setExpressViewAcceptedSize(500, 500)
                .setSupportDeepLink(true)
                .setOrientation(1)
                .build();


        // Each call loads a fresh ad and shows it on arrival; nothing is cached in fullScreenAd.
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i("广告TAG", "插屏广告，"+code+" : "+message);
                // A load failure ends the request in the same way as a close, by posting the
                // dialog-close event.
                postAdDialogClose();
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                        postAdDialogClose();
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
                ad.showFullScreenVideoAd(activity);

            }
        });
    }

    /**
     * 加载全屏广告
     */
    public void loadFullScreenAd(boolean autoShow) {
        // This path uses the interstitial code ID, unlike loadAndShowFullScreen, which uses the
        // full-screen one.
        String codeId = AdConfig.getInterstitialCodeId();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .build();

        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i("广告TAG", "全屏视频广告，"+code+" : "+message);
                // Only an auto-show request has a screen waiting on it, so only that case posts
                // AdCloseEvent on failure. A failed silent preload leaves fullScreenAd null, and
                // the next showFullScreenVideo loads again.
                if (autoShow) {
                    postAdClose();
                }
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // A preload only stores the ad; auto-show attaches the listener and shows it right
                // away.
                if (!autoShow) {
                    fullScreenAd = ad;
                } else {
                    ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                        @Override
                        public void onAdShow() {
                            Log.d("广告TAG", "Callback --> FullVideoAd show");
                        }

                        @Override
                        public void onAdVideoBarClick() {
                            Log.d("广告TAG", "Callback --> FullVideoAd bar click");
                        }

                        @Override
                        public void onAdClose() {
                            Log.d("广告TAG", "Callback --> FullVideoAd close");
                            postAdClose();
                            // A replacement is preloaded so that a later showFullScreenVideo finds
                            // a cached ad.
                            loadFullScreenAd(false);
                        }

                        @Override
                        public void onVideoComplete() {
                            Log.d("广告TAG", "Callback --> FullVideoAd complete");
                        }

                        @Override
                        public void onSkippedVideo() {
                            Log.d("广告TAG", "Callback --> FullVideoAd skipped");
                        }
                    });
                    ad.showFullScreenVideoAd(activity);
                }
            }
        });
    }

    /**
     * Returns this so callers can chain the show call right after it.
     */
    public AdManager setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * 显示横幅广告
     */
    public void showBannerAd(ViewGroup container) {
        // Banners have no waiting screen, so when ads are off this returns without posting any
        // event.
        if (!AdConfig.adsEnabled || AdConfig.adsDisabled) {
            return;
        }

        String codeId = AdConfig.getBannerCodeId();
        // Asks for up to 3 express ads at 600x90, but only the first one is rendered.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(3)
                .setExpressViewAcceptedSize(600, 90)
                .build();

        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("广告TAG", "showBannerBottom code==" + code + ", message = " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.get(0) == null) {
                    return;
                }
                TTNativeExpressAd ad = ads.get(0);
                // Sets the ad's slide interval to 3000 ms.
                ad.setSlideIntervalTime(3000);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(android.view.View view, String msg, int code) {
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // Existing views are removed first, so repeated calls with the same
                        // container leave a single banner.
                        if (container != null) {
                            container.removeAllViews();
                            container.addView(view);
                        }
                    }
                });

                DislikeInfo dislikeInfo = ad.getDislikeInfo();
                // A custom dislike dialog is attached only when the ad supplies filter words;
                // picking one empties the container, which hides the banner.
                if (dislikeInfo != null && dislikeInfo.getFilterWords() != null && !dislikeInfo.getFilterWords().isEmpty()) {
                    DislikeDialog dialog = new DislikeDialog(activity, dislikeInfo);
                    dialog.setFilterSelectListener(new DislikeDialog.FilterSelectListener() {
                        @Override
                        public void onFilterSelected(FilterWord filterWord) {
                            container.removeAllViews();
                        }
                    });
                    dialog.setDislikeCallback(new DislikeDialog.DislikeCallback() {
                    });
                    ad.setDislikeDialog(dialog);
                }

                // Rendering leads to onRenderSuccess, which is the only place the ad view is added
                // to the container.
                ad.render();
            }
        });
    }

    /**
     * 显示全屏广告
     */
    public void showFullScreenAd() {
        // Posting AdCloseEvent when ads are off lets the waiting screen run onAdFinished as if an
        // ad had closed.
        if (adNative == null || !AdConfig.adsEnabled || AdConfig.adsDisabled) {
            postAdClose();
            return;
        }
        showFullScreenVideo();
    }

    /**
     * 显示解锁对话框
     */
    public void showUnlockDialog() {
        // When ads are unavailable, the waiting screen is released at once instead of showing the
        // dialog.
        if (adNative == null || !AdConfig.adsEnabled || AdConfig.adsDisabled) {
            postAdClose();
            return;
        }

        // The dialog cannot be cancelled by tapping outside it, so the user must pick a button.
        // Cancel only dismisses it and posts no event, so onAdFinished does not run for that
        // request.
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("观看广告可以解锁所有功能哦！")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("观看广告", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The show time is stamped when the user taps, so the mode-1 interval in
                        // showAdIfNeeded counts from this tap.
                        BaseAdActivity.lastShowTime = System.currentTimeMillis();
                        showFullScreenVideo();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }
}
