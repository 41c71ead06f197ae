/*
 * Splash screen that decides whether ads run, then either shows a TTAdSdk splash ad or goes
 * straight to MainActivity. initViews picks one of two config requests, both to the path
 * api/queryConfigByKey. Each reply writes the static AdConfig fields and
 * BaseAdActivity.intervalMillis, and a failed request is retried with one shared counter. Both
 * request paths end in scheduleAdInit, which waits 500 ms and then calls initAdAndLoad. That
 * method starts analytics and the ad SDK and loads the splash with a 3000 ms timeout; errors,
 * timeouts, skips and the ad's end all lead to goToMain.
 */
package com.music.wortkhjy.cut.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.music.cut.base.AdConfig;
import com.music.cut.base.AdManager2;
import com.music.cut.base.BaseAdActivity;
import com.music.cut.base.ScreenUtils;
import com.music.wortkhjy.cut.R;
import com.music.wortkhjy.cut.core.BaseActivity;
import com.music.wortkhjy.cut.entity.AdConfigModel;
import com.rxjava.rxlife.h;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.reactivex.observers.DisposableObserver;

import java.util.Map;

import k.f.i.p;
import k.f.i.r;

public class LauncherActivity extends BaseActivity {
    @BindView(R.id.splash_container)
    FrameLayout mSplashContainer;
    private TTAdNative adNative;
    /**
     * Shared by both request methods and never reset. Starting at 1, the first two errors raise it
     * to 2 and then 3 and send a new request each time. The third error sees 3 > 2 and gives up
     * with scheduleAdInit, so there are at most three attempts.
     */
    private int retryCount = 1;
    /**
     * When true, loadSplashAd asks for an ad four fifths of the screen height.
     */
    private boolean useSmallAdSize = false;

    private void goToMain() {
        startActivity(new Intent(mContext, MainActivity.class));
        finish();
    }

    private void requestAdConfig() {
        r getRequest = p.n("api/queryConfigByKey");
        // Keyed by the channel, which requestAppConfig may have set from the server's appName
        // value.
        getRequest.q("key", AdConfig.getChannel());
        getRequest.b(AdConfigModel.class)
                .as(h.c(this))
                .a(new DisposableObserver<AdConfigModel>() {
                    @Override
                    public void onNext(AdConfigModel model) {
                        // A non-200 code skips every key below; only closeAd == 1 then decides
                        // adsDisabled.
                        if (model.getCode() == 200) {
                            Map<String, String> obj = model.getObj();
                            if (obj != null) {
                                String status = obj.get("status");
                                // Status "0" together with the channel-named key equal to "1.1"
                                // (case ignored) turns ads off outright.
                                if ("0".equals(status) && "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel))))
                                    AdConfig.adsDisabled = true;
                                else {
                                    String channel = getString(R.string.channel);
                                    // The ternary binds after the ||. If closeAd is -1, or the
                                    // app's channel is neither of the two named ones, the result
                                    // is whether the channel-named key equals "1.1". Only for
                                    // those two channels with closeAd other than -1 does closeAd
                                    // == 1 decide, so closeAd 0 there gives false.
                                    AdConfig.adsDisabled = model.getCloseAd() == -1 || !("huawei".equals(channel) || "vivo".equals(channel)) ?
                                            "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel))) : model.getCloseAd() == 1;
                                }
                                // Later steps override earlier ones, and meizu wins last. For
                                // example, vacation 2 with status "0" and meizu "1" ends as 1.
                                AdConfig.adMode = model.getVacation();
                                if ("0".equals(status))
                                    AdConfig.adMode = 0;
                                String meizu = obj.get("meizu");
                                if ("1".equals(meizu))
                                    AdConfig.adMode = 1;
                                else if ("2".equals(meizu))
                                    AdConfig.adMode = 2;
                                String sBaidu = obj.get("baidu");
                                if (!TextUtils.isEmpty(sBaidu)) {
                                    try {
                                        // The value is in minutes: "5" becomes 300000 ms. The int
                                        // product overflows for values above 35791.
                                        BaseAdActivity.intervalMillis = Integer.parseInt(sBaidu) * 60 * 1000;
                                    } catch (NumberFormatException e) {
                                        // A non-numeric value leaves the previous interval in
                                        // place.
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                AdConfig.adsDisabled = model.getCloseAd() == 1;
                            }
                        } else {
                            AdConfig.adsDisabled = model.getCloseAd() == 1;
                        }
                        // Runs after every reply, whatever it held, so the launch always moves on.
                        scheduleAdInit();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (retryCount > 2) {
                            scheduleAdInit();
                        } else {
                            retryCount++;
                            requestAdConfig();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void initUmeng() {
        UMConfigure.init(this, AdConfig.appId, getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    private void initAdAndLoad() {
        if (!AdConfig.adsDisabled) {
            // Analytics are fully started only on this branch, so with ads off Umeng stays at
            // preInit.
            initUmeng();
            Log.i("广告TAG", "开始初始化");
            // If the SDK is already up, for example on a later launch in the same process, the
            // splash loads at once.
            if (TTAdSdk.isInitSuccess()) {
                Log.i("广告TAG", "初始化成功1");
                loadSplashAd();
            } else {
                AdManager2.init(new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {
                        Log.i("广告TAG", "初始化成功");
                        loadSplashAd();
                    }

                    @Override
                    public void fail(int code, String msg) {
                        Log.i("广告TAG", "初始化失败");
                        // Static, so ads stay off for the rest of the process after a failed init.
                        AdConfig.adsDisabled = true;
                        goToMain();
                    }
                });
            }
        } else {
            goToMain();
        }
    }

    private void loadSplashAd() {
        // Width is given in dp for the express view and in pixels for the image; the height is
        // converted from pixels to dp.
        float expressViewWidth = ScreenUtils.getScreenWidthDp(this);
        int imgWidth = ScreenUtils.getScreenWidth(this);
        int imgHeight = ScreenUtils.getScreenHeight(this);
        float expressViewHeight = ScreenUtils.px2dp(this, imgHeight);
        if (useSmallAdSize) {
            // For example, a 2000 px screen height becomes 1600 px, with the dp value scaled the
            // same way.
            expressViewHeight = expressViewHeight * 4.0f / 5.0f;
            imgHeight = (int) (imgHeight * 4 / 5.0f);
        }

        adNative = AdManager2.getAdManager().createAdNative(this);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getSplashCodeId())
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setImageAcceptedSize(imgWidth, imgHeight)
                .build();

        // The last argument, 3000, is the load timeout in milliseconds; after it, onTimeout sends
        // the user on.
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("广告TAG", String.valueOf(message));
                goToMain();
            }

            @Override
            public void onTimeout() {
                goToMain();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d("广告TAG", "开屏广告请求成功");

                // A null ad returns without calling goToMain, so the launcher stays on screen.
                if (ad == null) {
                    return;
                }
                View view = ad.getSplashView();
                // The isFinishing check keeps a late ad from being attached to a screen that is
                // already closing.
                if (view != null && mSplashContainer != null && !isFinishing()) {
                    mSplashContainer.removeAllViews();
                    mSplashContainer.addView(view);
                    mSplashContainer.setVisibility(View.VISIBLE);
                    // If ads were turned off meanwhile, the ad stays visible but neither the
                    // container nor the ad view takes taps.
                    if (AdConfig.adsDisabled) {
                        mSplashContainer.setClickable(false);
                        mSplashContainer.setEnabled(false);

                        view.setClickable(false);
                        view.setEnabled(false);
                    }
                } else {
                    goToMain();
                }

                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d("广告TAG", "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d("广告TAG", "onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("广告TAG", "onAdSkip");
                        goToMain();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("广告TAG", "onAdTimeOver");
                        goToMain();
                    }
                });
                // Download tracking is attached only to download-type ads; downloadActive is only
                // ever set here.
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean downloadActive = false;

                        @Override
                        public void onIdle() {
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!downloadActive) {
                                downloadActive = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                        }
                    });
                }
            }
        }, 3000);
    }

    /**
     * Asks for the full app config, keyed by the package name. The reply's keys are named unlike
     * the AdConfig fields they fill, so match them by the setter calls below.
     */
    private void requestAppConfig() {
        r getRequest = p.n("api/queryConfigByKey");
        getRequest.q("key", "com.music.wortkhjy.cut");
        getRequest.b(AdConfigModel.class)
                .as(h.c(this))
                .a(new DisposableObserver<AdConfigModel>() {
                    @Override
                    public void onNext(AdConfigModel model) {
                        if (model.getCode() == 200) {
                            Map<String, String> obj = model.getObj();
                            if (obj != null) {
                                // The channel set here becomes the key that requestAdConfig sends
                                // on its requests.
                                AdConfig.setChannel(obj.get("appName"));
                                AdConfig.setSplashCodeId(obj.get("huawei"));
                                AdConfig.setFullScreenCodeId(obj.get("vivo"));
                                AdConfig.setInterstitialCodeId(obj.get("xiaomi"));
                                AdConfig.setBannerCodeId(obj.get("oppo"));
                                AdConfig.setDeviceId(obj.get("three"));
                                String channel = getString(R.string.channel);
                                // Same rule as in requestAdConfig: closeAd decides only for the
                                // two named channels when it is not -1; otherwise the
                                // channel-named key equal to "1.1" decides.
                                AdConfig.adsDisabled = model.getCloseAd() == -1 || !("huawei".equals(channel) || "vivo".equals(channel)) ?
                                        "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel))) : model.getCloseAd() == 1;
                                AdConfig.adMode = model.getVacation();
                                String status = obj.get("status");
                                if ("0".equals(status))
                                    AdConfig.adMode = 0;
                                String meizu = obj.get("meizu");
                                if ("1".equals(meizu))
                                    AdConfig.adMode = 1;
                                else if ("2".equals(meizu))
                                    AdConfig.adMode = 2;
                                String sBaidu = obj.get("baidu");
                                if (!TextUtils.isEmpty(sBaidu)) {
                                    try {
                                        BaseAdActivity.intervalMillis = Integer.parseInt(sBaidu) * 60 * 1000;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                AdConfig.adsDisabled = model.getCloseAd() == 1;
                            }
                        } else {
                            AdConfig.adsDisabled = model.getCloseAd() == 1;
                        }
                        // Moves on after every reply, whatever its code or content.
                        scheduleAdInit();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (retryCount > 2) {
                            scheduleAdInit();
                        } else {
                            retryCount++;
                            requestAppConfig();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void scheduleAdInit() {
        // Without a splash code id there is nothing to load, so ads are turned off and
        // initAdAndLoad goes straight to goToMain.
        if (TextUtils.isEmpty(AdConfig.getSplashCodeId())) {
            AdConfig.adsDisabled = true;
        }
        // Half-second delay before starting ads or moving to the main screen, unless the user left.
        new Handler().postDelayed(() -> {
            if (!isFinishing()) initAdAndLoad();
        }, 500);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initViews() {
        // Launched again while the task already exists: just close
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            // Resets BaseAdActivity's static timing before any request is made.
            BaseAdActivity.lastShowTime = 0;
            BaseAdActivity.splashEnabled = true;
            // A channel of "1" or a missing splash id calls for the full app config, which fills
            // the ad ids. Otherwise only the ad switches are refreshed.
            if ("1".equals(AdConfig.getChannel()) || TextUtils.isEmpty(AdConfig.getSplashCodeId())) {
                requestAppConfig();
            } else {
                requestAdConfig();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so these calls come before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();
        // Removes the closing animation on every finish, including the one in goToMain.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Removes the splash ad view from the container before the activity is destroyed.
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        super.onDestroy();
    }
}
