/*
 * Starts the TTAdSdk once per process with a config built from AdConfig and a personalized-ads
 * switch kept in the "ADNotice" SharedPreferences. init must run before getAdManager, which throws
 * until the static isInit flag is set. setPersonalAdsOpen stores the switch and sends the running
 * SDK the same JSON data that buildConfig uses, so both go through personalAdsData.
 */
package com.music.cut.base;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.music.wortkhjy.cut.App;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager2 {
    /**
     * Set as soon as TTAdSdk.init returns, whatever the callback later reports, so it records that
     * init was requested.
     */
    private static boolean isInit = false;

    private static void initSdk(TTAdSdk.InitCallback callback) {
        // Later calls do nothing, and their callbacks are never passed on.
        if (!isInit) {
            TTAdSdk.init(App.getContext(), buildConfig(), callback);
            isInit = true;
        }
    }

    private static TTAdConfig buildConfig() {
        TTAdConfig.Builder ttAdConfigBuilder;
        // Mode 0 adds directDownloadNetworkType() with no network types; every other mode leaves
        // it out, and the rest of the setup is the same.
        if (AdConfig.adMode == 0) {
            ttAdConfigBuilder = new TTAdConfig.Builder().appId(AdConfig.getChannel()).directDownloadNetworkType()
                    .data(personalAdsData(isPersonalAdsOpen())).useTextureView(true)
                    .allowShowNotify(true)      //下载时通知栏显示
                    .debug(false);
        } else {
            ttAdConfigBuilder = new TTAdConfig.Builder().appId(AdConfig.getChannel())
                    .data(personalAdsData(isPersonalAdsOpen())).useTextureView(true)
                    .debug(false)
                    .allowShowNotify(true);      //下载时通知栏显示
        }
        return ttAdConfigBuilder.supportMultiProcess(false).build();
    }

    public static TTAdManager getAdManager() {
        if (!isInit) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    /**
     * For open=true this returns [{"name":"personal_ads_type","value":"1"}]; if building the JSON
     * fails it returns an empty string.
     */
    private static String personalAdsData(boolean open) {
        try {
            JSONArray array = new JSONArray();
            JSONObject personalAdsType = new JSONObject();
            personalAdsType.put("name", "personal_ads_type");
            personalAdsType.put("value", open ? "1" : "0");
            array.put(personalAdsType);
            return array.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isPersonalAdsOpen() {
        // Defaults to true when the user has never changed the switch.
        return App.getContext().getSharedPreferences("ADNotice", Context.MODE_PRIVATE).getBoolean("isOpen", true);
    }

    public static void init(TTAdSdk.InitCallback callback) {
        initSdk(callback);
    }

    public static void setPersonalAdsOpen(boolean open) {
        App.getContext().getSharedPreferences("ADNotice", Context.MODE_PRIVATE).edit().putBoolean("isOpen", open).apply();
        // Sent whether or not the SDK was initialized here; the new config carries only the data
        // field.
        TTAdSdk.updateAdConfig(new TTAdConfig.Builder().data(personalAdsData(open)).build());
    }
}
