/*
 * Fragment counterpart of BaseAdActivity, with the same EventBus lifetime and the same mode
 * switch. It shares BaseAdActivity's static lastActivityName, lastShowTime and intervalMillis, so
 * fragments and activities use one interval and one waiting slot. Ads show on the host activity
 * through requireActivity, which throws if the fragment is not attached.
 */
package com.music.cut.base;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.music.wortkhjy.cut.core.BaseFragment;

/**
 * Fragment广告基类
 */
public abstract class BaseAdFragment extends BaseFragment {
    private boolean adPending = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(AdCloseEvent event) {
        // Matches against the shared slot by this fragment's class name, so it competes with
        // activities that also wait for an ad.
        if (this.getClass().getName().equals(BaseAdActivity.lastActivityName)) {
            BaseAdActivity.lastActivityName = null;
            onAdFinished();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adDialogClose(AdDialogCloseEvent event) {
        if (adPending) {
            adPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void onAdFinished() {
    }

    /**
     * 显示广告
     */
    protected void showAdIfNeeded() {
        if (AdConfig.adsDisabled) {
            onAdFinished();
            return;
        }

        BaseAdActivity.lastActivityName = this.getClass().getName();
        switch (AdConfig.adMode) {
            case 0:
                onAdFinished();
                break;
            case 1:
                if (System.currentTimeMillis() - BaseAdActivity.lastShowTime >= BaseAdActivity.intervalMillis) {
                    AdManager instance = AdManager.getInstance();
                    instance.setActivity(requireActivity());
                    instance.showUnlockDialog();
                    // Returning here skips onAdFinished, which runs later when AdCloseEvent
                    // arrives.
                    return;
                }
                onAdFinished();
                break;
            default:
                AdManager instance = AdManager.getInstance();
                instance.setActivity(requireActivity());
                instance.showFullScreenAd();
                break;
        }
    }
}
