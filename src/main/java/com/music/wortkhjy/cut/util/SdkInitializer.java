package com.music.wortkhjy.cut.util;

import android.app.Application;

import com.music.wortkhjy.cut.R;

import java.util.concurrent.TimeUnit;

import k.f.i.p;
import okhttp3.OkHttpClient;

/**
 * Sets up the HTTP client of the config requests, pointed at the config server of the settings.
 */
public class SdkInitializer {

    public static void init(Application app) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        p.init(client, app.getString(R.string.server_url));
    }
}
