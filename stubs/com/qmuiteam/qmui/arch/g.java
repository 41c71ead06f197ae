/*
 * Plain stand-in for QMUI arch's swipe-back activity manager (served by no registry; the app calls
 * it by this short name): d(app) is its set-up, which keeps the application.
 */
package com.qmuiteam.qmui.arch;

import android.app.Application;

public class g {
    private static Application application;

    public static void d(Application app) {
        application = app;
    }
}
