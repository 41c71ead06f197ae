/*
 * Base for screens that show ads. It subscribes to EventBus for its whole lifetime and sends ad
 * requests through AdManager according to AdConfig.adMode. showAdIfNeeded writes the caller's
 * class name into the shared static lastActivityName, and when AdCloseEvent arrives, only the
 * screen with a matching name runs onAdFinished. Subclasses override onAdFinished to carry on
 * after the ad, and the banner helpers run the interstitial path first.
 */
package com.music.cut.base;

import android.os.Bundle;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.music.wortkhjy.cut.core.BaseActivity;

/**
 * Activity广告基类
 */
public abstract class BaseAdActivity extends BaseActivity {
    /**
     * Set while a loadAndShowFullScreen request is in flight, and cleared when AdDialogCloseEvent
     * arrives.
     */
    protected boolean adPending = false;
    /**
     * Class name of the screen waiting for AdCloseEvent. BaseAdFragment shares it, so the latest
     * caller overwrites any earlier one.
     */
    public static String lastActivityName;
    public static boolean splashEnabled = true;
    /**
     * Minimum gap for mode 1, in ms: 120000 is two minutes between unlock dialogs.
     */
    public static long intervalMillis = 120000L;
    /**
     * Epoch ms of the last tap on the watch button. Starting at 0 makes the first check pass,
     * because now minus 0 is far above 120000.
     */
    public static long lastShowTime = 0L;

    /**
     * 广告关闭事件通知回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(AdCloseEvent event) {
        // Every registered screen receives the event. Matching the class name picks the screen
        // that asked, and clearing the name stops a repeated event from finishing it twice.
        if (this.getClass().getName().equals(lastActivityName)) {
            lastActivityName = null;
            onAdFinished();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adDialogClose(AdDialogCloseEvent event) {
        if (adPending) {
            adPending = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy keeps the subscription while the
        // screen is in the background too.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 广告完成后执行
     */
    protected void onAdFinished() {
    }

    /**
     * 加载间隙广告
     */
    protected void loadInterstitial() {
        if (AdConfig.adsDisabled) return;

        // Modes 0 and 1 skip this step; any other mode marks the request pending and loads and
        // shows a full-screen ad right away.
        switch (AdConfig.adMode) {
            case 0:
            case 1:
                break;
            default:
                adPending = true;
                AdManager instance = AdManager.getInstance();
                instance.setActivity(this);
                instance.loadAndShowFullScreen();
                break;
        }
    }

    /**
     * 加载双横幅广告
     */
    protected void showBannerAds(ViewGroup container1, ViewGroup container2) {
        // The interstitial request goes first, and then each container gets its own banner
        // request.
        loadInterstitial();
        loadBannerAd(container1);
        loadBannerAd(container2);
    }

    /**
     * 加载横幅广告
     */
    private void loadBannerAd(ViewGroup container) {
        if (AdConfig.adsDisabled) return;

        AdManager instance = AdManager.getInstance();
        instance.setActivity(this);
        instance.showBannerAd(container);
    }

    /**
     * 显示单个横幅广告
     */
    protected void showBannerAd(ViewGroup container) {
        loadInterstitial();
        loadBannerAd(container);
    }

    /**
     * 显示间隙广告
     */
    protected void showAdIfNeeded() {
        if (AdConfig.adsDisabled) {
            onAdFinished();
            return;
        }

        // The name is recorded before the switch so that a close event posted immediately, as when
        // AdManager finds ads off, still finds this screen.
        lastActivityName = getClass().getName();
        switch (AdConfig.adMode) {
            case 0:
                onAdFinished();
                break;
            case 1: // 间隔
                // Example with lastShowTime 0 and intervalMillis 120000: the first call shows the
                // dialog. If the user taps watch and the next call comes 60000 ms later, 60000 is
                // below 120000, so it finishes at once.
                if (System.currentTimeMillis() - lastShowTime >= intervalMillis) {
                    AdManager instance = AdManager.getInstance();
                    instance.setActivity(this);
                    instance.showUnlockDialog();
                } else {
                    onAdFinished();
                }
                break;
            default:
                AdManager instance = AdManager.getInstance();
                instance.setActivity(this);
                instance.showFullScreenAd();
                break;
        }
    }
}
