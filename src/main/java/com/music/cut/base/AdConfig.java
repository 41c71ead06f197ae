/*
 * Holds process-wide ad settings in static fields: a channel tag, the four placement code IDs that
 * AdManager reads when it builds each ad slot, and the switches and mode that the ad base classes
 * check before asking for ads. Values live only in memory and the code IDs start empty, so they
 * must be set before the first ad request.
 */
package com.music.cut.base;

/**
 * 广告配置类
 */
public class AdConfig {

    /**
     * 渠道标识
     */
    private static String channel = "1";



    public static String appId = "YOUR_APP_ID";

    /**
     * 横幅广告代码ID
     */
    private static String bannerCodeId = "";
    /**
     * 间隙广告代码ID
     */
    private static String interstitialCodeId = "";
    /**
     * 开屏广告代码ID
     */
    private static String splashCodeId = "";
    /**
     * 全屏广告代码ID
     */
    private static String fullScreenCodeId = "";



    /**
     * AdManager's show methods go ahead only when adsEnabled is true and adsDisabled is false, but
     * the base activity and fragment check adsDisabled alone.
     */
    public static boolean adsEnabled = true;
    public static boolean adsDisabled = false;
    /**
     * Selects the flow in showAdIfNeeded and loadInterstitial; see BaseAdActivity for what each
     * value does.
     */
    public static int adMode = 0;
    public static String pagePawn;

    /**
     * 获取渠道标识
     */
    public static String getChannel() {
        return channel;
    }

    /**
     * 获取横幅广告代码ID
     */
    public static String getBannerCodeId() {
        return bannerCodeId;
    }

    /**
     * 获取间隙广告代码ID
     */
    public static String getInterstitialCodeId() {
        return interstitialCodeId;
    }

    /**
     * 获取开屏广告代码ID
     */
    public static String getSplashCodeId() {
        return splashCodeId;
    }

    /**
     * 获取全屏广告代码ID
     */
    public static String getFullScreenCodeId() {
        return fullScreenCodeId;
    }

    /**
     * 设置渠道标识
     */
    public static void setChannel(String channel) {
        AdConfig.channel = channel;
    }

    /**
     * 设置横幅广告代码ID
     */
    public static void setBannerCodeId(String codeId) {
        AdConfig.bannerCodeId = codeId;
    }

    /**
     * 设置间隙广告代码ID
     */
    public static void setInterstitialCodeId(String codeId) {
        AdConfig.interstitialCodeId = codeId;
    }

    /**
     * 设置开屏广告代码ID
     */
    public static void setSplashCodeId(String codeId) {
        AdConfig.splashCodeId = codeId;
    }

    /**
     * 设置全屏广告代码ID
     */
    public static void setFullScreenCodeId(String codeId) {
        AdConfig.fullScreenCodeId = codeId;
    }

    /**
     * 空实现，传入的值不做保存
     */
    public static void setDeviceId(String deviceId) {
    }


}
