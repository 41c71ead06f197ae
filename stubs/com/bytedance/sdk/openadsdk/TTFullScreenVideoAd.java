// Plain stand-in for the Pangle ad SDK, written from the app's calls; it shows placeholder ads only.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Placeholder full-screen video ad: a full-screen dialog with a text and a "Close" button. Reports
 * onAdShow when shown and onAdClose when the dialog is closed. Each ad shows once.
 */
public class TTFullScreenVideoAd {
    private static final String TAG = "TTFullScreenVideoAd";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FullScreenVideoAdInteractionListener listener;
    private boolean shown;

    TTFullScreenVideoAd() {
    }

    /**
     * Only onAdShow and onAdClose are ever called by this stub; with no video to play,
     * onVideoComplete, onSkippedVideo and onAdVideoBarClick never fire, unlike the real SDK.
     */
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog on the main thread. Without a live activity (null, finishing or destroyed)
     * nothing is shown and no callback is made.
     */
    public void showFullScreenVideoAd(final Activity activity) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(activity);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show(activity);
                }
            });
        }
    }

    private void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "no live activity; the ad is not shown");
            return;
        }
        if (shown) {
            Log.w(TAG, "this ad was already shown");
            return;
        }
        shown = true;

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        TextView text = new TextView(activity);
        text.setText("Video ad");
        text.setTextColor(Color.WHITE);
        text.setTextSize(28);
        root.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FullScreenVideoAdInteractionListener l = listener;
                        if (l != null) {
                            l.onAdClose();
                        }
                    }
                });
            }
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                FullScreenVideoAdInteractionListener l = listener;
                if (l != null) {
                    l.onAdShow();
                }
            }
        });
    }
}
