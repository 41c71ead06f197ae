/*
 * Plain stand-in for QMUI arch's swipe-back container (QMUI arch is served by no registry): a
 * FrameLayout whose swipe-back can be turned off.
 */
package com.qmuiteam.qmui.arch;

import android.content.Context;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    private boolean enableSwipeBack = true;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    /**
     * The flag is stored but never read: this stub has no swipe gesture, unlike QMUI's layout.
     */
    public void setEnableSwipeBack(boolean enableSwipeBack) {
        this.enableSwipeBack = enableSwipeBack;
    }
}
