/*
 * Holds the config reply exactly as read: a code, the ints closeAd and vacation, and obj as a map
 * from strings to strings. The class has only getters.
 */
package com.music.wortkhjy.cut.entity;

import java.util.Map;

/**
 * The answer of the config server's api/queryConfigByKey.
 */
public class AdConfigModel {
    private int code;
    private int closeAd;
    private int vacation;
    private Map<String, String> obj;

    public int getCode() {
        return code;
    }

    public int getCloseAd() {
        return closeAd;
    }

    public int getVacation() {
        return vacation;
    }

    public Map<String, String> getObj() {
        return obj;
    }
}
