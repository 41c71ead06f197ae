package com.music.wortkhjy.cut.core;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import butterknife.ButterKnife;

/**
 * Base of every screen: sets the layout of getLayoutId(), binds the ButterKnife views, then calls
 * initViews(); shows the loading dialog and the short tips that close themselves.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * How long a tip stays on screen, in milliseconds.
     */
    private static final long TIP_DURATION = 1500L;

    protected Context mContext;
    private QMUITipDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, not the application context.
        mContext = this;
        setContentView(getLayoutId());
        // Binding needs the layout set first, and initViews runs after it so the bound views
        // exist.
        ButterKnife.bind(this);
        initViews();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void showLoading(String message) {
        // Closes any loading dialog already up, so only one is tracked and none is left without a
        // way to dismiss it.
        hideLoading();
        loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(message)
                .create(false);
        loadingDialog.show();
    }

    protected void hideLoading() {
        // Does nothing when no loading dialog is showing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * For a file the player cannot open: there is nothing to work on, so the screen closes with the
     * error.
     */
    protected void closeOnBadMedia() {
        Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show();
        // The toast stays up after the screen has closed.
        finish();
    }

    protected void showErrorTip(View view, String message) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_FAIL, message);
    }

    protected void showWarning(View view, String message) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_INFO, message);
    }

    protected void showSuccess(View view, String message) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_SUCCESS, message);
    }

    /**
     * The tip is closed by the given view after TIP_DURATION, so it goes with the screen.
     */
    private void showTip(View view, int iconType, String message) {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(iconType)
                .setTipWord(message)
                .create();
        tipDialog.show();
        // Each tip closes itself; no handle to it is kept.
        view.postDelayed(tipDialog::dismiss, TIP_DURATION);
    }
}
