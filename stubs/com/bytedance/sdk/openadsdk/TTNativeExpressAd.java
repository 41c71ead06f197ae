// Plain stand-in for the Pangle ad SDK, written from the app's calls; it shows placeholder ads only.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Placeholder banner ad. render() reports onRenderSuccess with a view showing "Ad banner" and a
 * small "×" button; tapping "×" shows the dislike dialog given to setDislikeDialog, if any.
 */
public class TTNativeExpressAd {
    /** Not TTAdConstant.INTERACTION_TYPE_DOWNLOAD: the placeholder never downloads anything. */
    private static final int INTERACTION_TYPE_PLACEHOLDER = 2;

    private final Context context;
    private final float width;
    private final float height;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DislikeInfo dislikeInfo;
    private ExpressAdInteractionListener listener;
    private TTDislikeDialogAbstract dislikeDialog;
    private int slideIntervalTime;

    /**
     * The dislike reasons are a fixed local list here, whereas the real SDK receives them with
     * each ad.
     */
    TTNativeExpressAd(Context context, float width, float height) {
        this.context = context;
        this.width = width;
        this.height = height;
        FilterWord reasons = new FilterWord("Not interested", Arrays.asList(
                new FilterWord("Seen too often", null),
                new FilterWord("Not relevant", null)));
        List<FilterWord> words = new ArrayList<>();
        words.add(reasons);
        words.add(new FilterWord("Low quality", null));
        words.add(new FilterWord("Misleading", null));
        dislikeInfo = new DislikeInfo(words, new PersonalizationPrompt());
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    /** Kept only; the placeholder has a single banner, so nothing slides. */
    public void setSlideIntervalTime(int intervalTime) {
        this.slideIntervalTime = intervalTime;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public DislikeInfo getDislikeInfo() {
        return dislikeInfo;
    }

    public void setDislikeDialog(TTDislikeDialogAbstract dialog) {
        this.dislikeDialog = dialog;
    }

    /**
     * Rendering here fails only for a null context, with code 1, and otherwise always succeeds at
     * the slot's size; the real SDK's rendering can fail for other reasons.
     */
    public void render() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ExpressAdInteractionListener l = listener;
                if (l == null) {
                    return;
                }
                if (context == null) {
                    l.onRenderFail(null, "no context", 1);
                    return;
                }
                l.onRenderSuccess(buildView(), width, height);
            }
        });
    }

    private View buildView() {
        final FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.LTGRAY);

        TextView label = new TextView(context);
        label.setText("Ad banner");
        label.setTextColor(Color.BLACK);
        label.setPadding(16, 16, 16, 16);
        root.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView close = new TextView(context);
        close.setText("\u00d7");
        close.setTextColor(Color.BLACK);
        close.setPadding(16, 0, 16, 0);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTDislikeDialogAbstract dialog = dislikeDialog;
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ExpressAdInteractionListener l = listener;
                        if (l != null) {
                            l.onAdClicked(v, INTERACTION_TYPE_PLACEHOLDER);
                        }
                    }
                });
            }
        });

        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean reported;

            @Override
            public void onViewAttachedToWindow(final View v) {
                if (reported) {
                    return;
                }
                reported = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ExpressAdInteractionListener l = listener;
                        if (l != null) {
                            l.onAdShow(v, INTERACTION_TYPE_PLACEHOLDER);
                        }
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return root;
    }
}
