/*
 * Sets the settings page's top bar to a literal title and wires the rows: two document rows open
 * one screen with a different number, feedback opens its own screen, and a switch mirrors the
 * personalised-ads setting.
 */
package com.music.wortkhjy.cut.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import com.music.cut.base.AdManager2
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.activity.FeedbackActivity
import com.music.wortkhjy.cut.activity.PrivacyActivity
import com.music.wortkhjy.cut.core.BaseFragment
import com.qmuiteam.qmui.widget.QMUITopBarLayout

/**
 * Settings: the privacy policy, the user agreement, feedback and the personalised-ads switch.
 */
class SettingFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_setting

    override fun initTopBar() {
        // The title is a literal string rather than a string resource, unlike the home page.
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("设置")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same screen serves both documents. The privacy policy row passes 0, and the user
        // agreement row passes 1 below.
        view.findViewById<View>(R.id.ll_privacy_policy).setOnClickListener { PrivacyActivity.start(context, 0) }
        view.findViewById<View>(R.id.ll_user_agreement).setOnClickListener { PrivacyActivity.start(context, 1) }
        view.findViewById<View>(R.id.ll_feedback).setOnClickListener { startActivity(Intent(context, FeedbackActivity::class.java)) }
        view.findViewById<CompoundButton>(R.id.switch_personal_ads).apply {
            // The stored state is applied before the listener is attached, so setting the initial
            // value does not write back to AdManager2.
            isChecked = AdManager2.isPersonalAdsOpen()
            // Each toggle saves the new state immediately.
            setOnCheckedChangeListener { _, isChecked -> AdManager2.setPersonalAdsOpen(isChecked) }
        }
    }
}
