/*
 * Plain stand-in for LitePal (served by no registry here): the app only initialises it and keeps
 * no tables, so it just holds the context.
 */
package org.litepal;

import android.content.Context;

public class LitePal {
    private static Context context;

    public static void initialize(Context appContext) {
        context = appContext;
    }
}
