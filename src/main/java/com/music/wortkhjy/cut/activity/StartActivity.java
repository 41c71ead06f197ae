/*
 * Entry screen that goes through PrivacyDialog.showPrivacy. If that returns false,
 * LauncherActivity opens at once. If it returns true, the listener decides: the positive button
 * opens LauncherActivity, and the negative one only closes this screen. Both paths finish this
 * screen, so back never returns to it.
 */
package com.music.wortkhjy.cut.activity;

import com.music.wortkhjy.cut.R;
import com.music.wortkhjy.cut.core.BaseActivity;
import com.music.wortkhjy.cut.view.PrivacyDialog;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;

public final class StartActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void initViews() {
        if (!PrivacyDialog.showPrivacy(this, new PrivacyDialog.OnClickBottomListener() {
            @Override
            public void onNegativeClick() {
                StartActivity.this.finish();
            }

            @Override
            public void onPositiveClick() {
                AnkoInternals.internalStartActivity(StartActivity.this, LauncherActivity.class, new Pair[0]);
                StartActivity.this.finish();
            }
        })) {
            AnkoInternals.internalStartActivity(this, LauncherActivity.class, new Pair[0]);
            finish();
        }
    }
}
