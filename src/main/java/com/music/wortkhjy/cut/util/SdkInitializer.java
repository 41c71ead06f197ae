package com.music.wortkhjy.cut.util;

import android.app.Application;

import com.music.wortkhjy.cut.R;

import k.f.i.p;
import okhttp3.OkHttpClient;

/**
 * Sets up the HTTP client of the config requests, pointed at the config server of the settings.
 */
public class SdkInitializer {

    public static void init(Application app) {
        // The base URL is read from the server_url string resource at this call.
        p.init(new OkHttpClient(), app.getString(R.string.server_url));
    }
}
