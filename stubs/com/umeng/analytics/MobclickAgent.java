/*
 * Plain stand-in for Umeng's analytics agent (an analytics service, served by no registry): it
 * accepts the app's calls and collects nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
