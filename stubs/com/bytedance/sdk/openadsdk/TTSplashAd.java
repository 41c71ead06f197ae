// Plain stand-in for the Pangle ad SDK, written from the app's calls; it shows placeholder ads only.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Placeholder splash ad. Once its view is attached to a window and a listener is set, it reports
 * onAdShow and, 3 seconds later, onAdTimeOver. Tapping "Skip" first reports onAdSkip instead.
 * Only one of the two is ever reported. Detaching the view stops the countdown.
 */
public class TTSplashAd {
    private static final long SHOW_MILLIS = 3000;
    /** Not TTAdConstant.INTERACTION_TYPE_DOWNLOAD: the placeholder never downloads anything. */
    private static final int INTERACTION_TYPE_PLACEHOLDER = 2;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout splashView;
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;
    private boolean counting;
    private boolean finished;

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            counting = false;
            if (finished) {
                return;
            }
            finished = true;
            AdInteractionListener l = listener;
            if (l != null) {
                l.onAdTimeOver();
            }
        }
    };

    TTSplashAd(Context context) {
        this.context = context;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    public View getSplashView() {
        if (splashView == null && context != null) {
            splashView = buildView();
        }
        return splashView;
    }

    private FrameLayout buildView() {
        final FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.DKGRAY);

        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        root.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button skip = new Button(context);
        skip.setText("Skip");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        root.addView(skip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // A tap here only reports onAdClicked; unlike the real SDK, nothing opens a landing page
        // or starts a download.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AdInteractionListener l = listener;
                if (l != null && !finished) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onAdClicked(v, getInteractionType());
                        }
                    });
                }
            }
        });

        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                startCountdownIfReady();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(timeOver);
                counting = false;
            }
        });
        return root;
    }

    private void skip() {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacks(timeOver);
        counting = false;
        final AdInteractionListener l = listener;
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onAdSkip();
                }
            });
        }
    }

    private void startCountdownIfReady() {
        if (finished || counting || listener == null || splashView == null || !splashView.isAttachedToWindow()) {
            return;
        }
        counting = true;
        final View view = splashView;
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdInteractionListener l = listener;
                if (l != null && !finished) {
                    l.onAdShow(view, getInteractionType());
                }
            }
        });
        handler.postDelayed(timeOver, SHOW_MILLIS);
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
        startCountdownIfReady();
    }

    /**
     * Always the same value in this stub; the real SDK returns the loaded ad's own type, such as
     * TTAdConstant.INTERACTION_TYPE_DOWNLOAD for download ads.
     */
    public int getInteractionType() {
        return INTERACTION_TYPE_PLACEHOLDER;
    }

    /** Kept but never called: the placeholder is not a download ad. */
    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }
}
