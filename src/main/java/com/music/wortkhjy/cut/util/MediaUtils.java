package com.music.wortkhjy.cut.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;

import com.music.wortkhjy.cut.entity.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Media helpers: time text, announcing saved files to the media scanner, and listing a folder.
 */
public class MediaUtils {

    /**
     * Milliseconds as HH:mm:ss, e.g. 3723000 gives 01:02:03.
     */
    public static String formatTime(int millis) {
        // Drops the part below a second; hours don't wrap, so 100 hours shows as 100:00:00.
        int seconds = millis / 1000;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static void scanFile(Context context, String path) {
        // Runs with no MIME type and no callback; the scan completes in the background.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Lists the files of the folder, newest first, off the main thread; the list reaches the
     * listener on the main thread.
     */
    public static void loadMediaList(Activity activity, String dir, OnLoadListener listener) {
        new Thread(() -> {
            ArrayList<MediaModel> list = new ArrayList<>();
            // Files only, not subfolders; a missing folder gives null here and an empty list.
            File[] files = new File(dir).listFiles(File::isFile);
            if (files != null) {
                Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (File file : files) {
                    // Every file gets flag 1 (audio) and an empty duration.
                    list.add(new MediaModel(file.getName(), file.getAbsolutePath(), 1, ""));
                }
            }
            activity.runOnUiThread(() -> listener.onLoaded(list));
        }).start();
    }

    public interface OnLoadListener {
        void onLoaded(ArrayList<MediaModel> list);
    }
}
