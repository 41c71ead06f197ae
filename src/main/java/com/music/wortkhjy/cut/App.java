/*
 * Application subclass that keeps itself in a static field so other code can reach it through
 * getContext, installs MultiDex before anything else runs, and starts the app's libraries in
 * onCreate. It also builds storage paths: a music folder named after the app under public external
 * storage, and a cache path that prefers external cache and falls back to internal cache, with a
 * temp subfolder under it.
 */
package com.music.wortkhjy.cut;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.music.cut.base.AdConfig;
import com.music.wortkhjy.cut.util.FileUtils;
import com.music.wortkhjy.cut.util.SdkInitializer;
import com.qmuiteam.qmui.arch.g;
import com.umeng.commonsdk.UMConfigure;

import f.b.a.j;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

import org.litepal.LitePal;

public class App extends Application {

    /**
     * Null until onCreate runs, so getContext returns null before then.
     */
    private static App instance;

    public static App getContext() {
        return instance;
    }

    public void copyToClipboard(String content) {
        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText("text", content);
        myClipboard.setPrimaryClip(myClip);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can be loaded by the
        // time onCreate runs.
        MultiDex.install(this);
    }

    public String getMusicDirPath() {
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileUtils.createDir(dir));
        return dir;
    }

    public String getCachePath() {
        File file = getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so internal cache
        // is used then or when the folder is missing.
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return getCacheDir().getAbsolutePath();
        }
    }

    public String getTempPath() {
        // The temp folder is created on every call, so callers need not create it.
        String dir = getCachePath() + "/temp";
        FileUtils.createDir(dir);
        return dir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getContext is already non-null for the init calls below.
        instance = this;
        j.i(true);
        g.d(this);
        SdkInitializer.init(this);
        LitePal.initialize(this);
        // Only preInit here; the full UMConfigure.init is made from LauncherActivity.initUmeng,
        // and only when ads are enabled.
        UMConfigure.preInit(this, AdConfig.appId, getString(R.string.channel));
        RxFFmpegInvoke.getInstance().setDebug(false);
    }
}
