/*
 * Uploads a file with an HTTP PUT to the base URL from the oss_url setting plus the file's name.
 * The blocking request runs on a new thread, and the outcome is posted to the main thread as
 * onSuccess with that URL or as onFailure.
 */
package com.music.wortkhjy.cut.oss;

import android.os.Handler;
import android.os.Looper;

import com.music.wortkhjy.cut.App;
import com.music.wortkhjy.cut.R;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file to the object store of the settings (oss_url) and gives back its URL there.
 */
public class OssUploader {
    /**
     * Created lazily on the first getInstance() call and reused after that.
     */
    private static OssUploader instance;
    /**
     * One client is shared by all uploads, so they reuse its connections.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static OssUploader getInstance() {
        if (instance == null) {
            instance = new OssUploader();
        }
        return instance;
    }

    public void upload(String path, UploadCallback callback) {
        File file = new File(path);
        // The target depends only on the file name, so two files with the same name get the same
        // URL.
        String url = App.getContext().getString(R.string.oss_url) + file.getName();
        // A new thread per upload keeps the blocking execute() off the calling thread.
        new Thread(() -> {
            Request request = new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(MediaType.get("application/octet-stream"), file))
                    .build();
            boolean uploaded;
            // Try-with-resources closes the response. Any status that is not successful counts as
            // a failure.
            try (Response response = client.newCall(request).execute()) {
                uploaded = response.isSuccessful();
            } catch (IOException e) {
                // A network or file error is reported the same way as a failed status.
                uploaded = false;
            }
            // The result is copied into an effectively final local so the posted lambda can read
            // it.
            boolean success = uploaded;
            // Posting to the main looper lets callbacks touch views directly.
            mainHandler.post(() -> {
                if (success) {
                    callback.onSuccess(url);
                } else {
                    callback.onFailure();
                }
            });
        }).start();
    }
}
