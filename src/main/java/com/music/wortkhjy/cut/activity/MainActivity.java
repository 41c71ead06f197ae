/*
 * Main screen with three bottom tabs over a pager of home, work and settings fragments, plus the
 * ad setup. initViews builds the tabs before wiring the pager; setupWithViewPager gets false so
 * the tab content is not taken from adapter titles. Ads start last, once the banner containers are
 * in the inflated layout.
 */
package com.music.wortkhjy.cut.activity;

import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.music.wortkhjy.cut.R;
import com.music.wortkhjy.cut.adapter.MainPagerAdapter;
import com.music.cut.base.AdConfig;
import com.music.cut.base.AdManager;
import com.music.cut.base.AdManager2;
import com.music.cut.base.BaseAdActivity;
import com.music.wortkhjy.cut.core.BaseFragment;
import com.music.wortkhjy.cut.fragment.HomeFragment;
import com.music.wortkhjy.cut.fragment.SettingFragment;
import com.music.wortkhjy.cut.fragment.WorkFragment;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.qmuiteam.qmui.widget.tab.QMUITab;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;

public final class MainActivity extends BaseAdActivity {
    /**
     * The same builder is reused for all three tabs and only the icons change, so the text size
     * and colours set in initTabs apply to every tab.
     */
    private final QMUITab buildTab(QMUITabBuilder builder, int normalIcon, int selectedIcon) {
        builder.setNormalDrawable(ContextCompat.getDrawable(this, normalIcon));
        builder.setSelectedDrawable(ContextCompat.getDrawable(this, selectedIcon));
        QMUITab tab = builder.build(this);
        return tab;
    }

    private final void initPager() {
        ArrayList<BaseFragment> arrayList = new ArrayList<>();
        arrayList.add(new HomeFragment());
        arrayList.add(new WorkFragment());
        arrayList.add(new SettingFragment());
        QMUIViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), arrayList));
        // A limit equal to the fragment count, 3, keeps every page alive while the user switches
        // tabs.
        pager.setOffscreenPageLimit(arrayList.size());
        ((QMUITabSegment) findViewById(R.id.tabSegment)).setupWithViewPager(pager, false);
    }

    private final void initTabs() {
        ((QMUIViewPager) findViewById(R.id.pager)).setSwipeable(false);
        QMUITabBuilder builder = ((QMUITabSegment) findViewById(R.id.tabSegment)).tabBuilder();
        builder.setSelectedIconScale(1.0f);
        // Normal and selected text are both 10 dp, so the label size does not change on selection.
        builder.setTextSize(QMUIDisplayHelper.dp2px(this, 10), QMUIDisplayHelper.dp2px(this, 10));
        builder.setColor(Color.parseColor("#808080"), Color.parseColor("#FB4A69"));
        builder.setDynamicChangeIconColor(false);
        builder.skinChangeWithTintColor(false);
        ((QMUITabSegment) findViewById(R.id.tabSegment)).addTab(buildTab(builder, R.mipmap.tab1_nor, R.mipmap.tab1_sel));
        ((QMUITabSegment) findViewById(R.id.tabSegment)).addTab(buildTab(builder, R.mipmap.tab2_nor, R.mipmap.tab2_sel));
        ((QMUITabSegment) findViewById(R.id.tabSegment)).addTab(buildTab(builder, R.mipmap.tab3_nor, R.mipmap.tab3_sel));
        ((QMUITabSegment) findViewById(R.id.tabSegment)).notifyDataChanged();
    }


    // 初始化广告
    private void initAds() {
        // With ads on, this asks for permissions and preloads a full-screen ad without showing it,
        // so a later showFullScreenVideo can show it at once. It then loads banners into two
        // containers; showBannerAds also runs loadInterstitial, which shows a full-screen ad right
        // away when adMode is neither 0 nor 1.
        if (AdConfig.adsDisabled) return;
        AdManager2.getAdManager().requestPermissionIfNecessary(this);
        AdManager instance = AdManager.getInstance();
        instance.setActivity(this);
        // 加载全屏广告
        instance.loadFullScreenAd(false);
        // 加载横幅广告
        showBannerAds(findViewById(R.id.adContainer),
                findViewById(R.id.bannerView2));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        // Applies a fade animation for the transition into this screen.
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        initTabs();
        initPager();
        initAds();
    }
}
