/*
 * Feedback screen with a top bar, a text box, four selectable TextView options and a submit
 * button. The four options act as a single-choice group: tapping one gives it the an1 background
 * and white text, and resets the other three to bai1 and black text. Submitting checks only that
 * the text box is not empty; it then shows a toast, clears the text and closes the screen. The
 * class does nothing else with the text or the chosen option.
 */
package com.music.wortkhjy.cut.activity;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.music.cut.base.BaseAdActivity;
import com.music.wortkhjy.cut.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class FeedbackActivity extends BaseAdActivity {

    /**
     * These fields are filled by the FeedbackActivity_ViewBinding constructor. The view ids yi,
     * er, san and si map to t1 to t4 in that order.
     */
    @BindView(R.id.topbar)
    QMUITopBarLayout topbar;
    @BindView(R.id.etContent)
    EditText etContent;
    @BindView(R.id.yi)
    TextView t1;
    @BindView(R.id.er)
    TextView t2;
    @BindView(R.id.san)
    TextView t3;
    @BindView(R.id.si)
    TextView t4;

    /**
     * Handler for the top bar's back button; it closes the screen without any check.
     */
    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initViews() {
        topbar.setTitle("建议反馈");
        // The left button gets the id top_bar_left_image, and the lambda routes its clicks to
        // onBackClicked.
        topbar.addLeftImageButton(R.mipmap.icon_back, R.id.top_bar_left_image).setOnClickListener(view -> onBackClicked(view));
        // No option is selected in code at start, so the first look comes from the layout. Which
        // option is chosen is kept only in the views' backgrounds; no field records it.
        t1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every listener sets all four views explicitly, so each tap leaves exactly one
                // view highlighted, whatever was selected before.
                t1.setBackgroundResource(R.mipmap.an1);
                t2.setBackgroundResource(R.mipmap.bai1);
                t3.setBackgroundResource(R.mipmap.bai1);
                t4.setBackgroundResource(R.mipmap.bai1);
                t1.setTextColor(Color.parseColor("#FFFFFF"));
                t2.setTextColor(Color.parseColor("#000000"));
                t3.setTextColor(Color.parseColor("#000000"));
                t4.setTextColor(Color.parseColor("#000000"));
            }
        });
        t2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t2.setBackgroundResource(R.mipmap.an1);
                t1.setBackgroundResource(R.mipmap.bai1);
                t3.setBackgroundResource(R.mipmap.bai1);
                t4.setBackgroundResource(R.mipmap.bai1);
                t2.setTextColor(Color.parseColor("#FFFFFF"));
                t1.setTextColor(Color.parseColor("#000000"));
                t3.setTextColor(Color.parseColor("#000000"));
                t4.setTextColor(Color.parseColor("#000000"));
            }
        });
        t3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t3.setBackgroundResource(R.mipmap.an1);
                t2.setBackgroundResource(R.mipmap.bai1);
                t1.setBackgroundResource(R.mipmap.bai1);
                t4.setBackgroundResource(R.mipmap.bai1);
                t3.setTextColor(Color.parseColor("#FFFFFF"));
                t2.setTextColor(Color.parseColor("#000000"));
                t1.setTextColor(Color.parseColor("#000000"));
                t4.setTextColor(Color.parseColor("#000000"));
            }
        });
        t4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t4.setBackgroundResource(R.mipmap.an1);
                t2.setBackgroundResource(R.mipmap.bai1);
                t3.setBackgroundResource(R.mipmap.bai1);
                t1.setBackgroundResource(R.mipmap.bai1);
                t4.setTextColor(Color.parseColor("#FFFFFF"));
                t2.setTextColor(Color.parseColor("#000000"));
                t3.setTextColor(Color.parseColor("#000000"));
                t1.setTextColor(Color.parseColor("#000000"));
            }
        });
    }

    /**
     * Wired through FeedbackActivity_ViewBinding, which wraps the call in a debouncing listener.
     */
    @OnClick({R.id.btnSubmit})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                // TextUtils.isEmpty checks length only, so text made only of spaces counts as
                // filled in and passes.
                if (TextUtils.isEmpty(etContent.getText().toString())) {
                    Toast.makeText(mContext, "请输入您的反馈建议", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "提交成功", Toast.LENGTH_SHORT).show();
                    etContent.setText("");
                    finish();
                }
                break;
        }
    }
}
