/*
 * Binding class that fills FeedbackActivity's annotated fields from the inflated view and wires
 * the submit button to onViewClick. Utils.findRequiredViewAsType fails with the quoted field name
 * when a view is missing or has the wrong type.
 */
package com.music.wortkhjy.cut.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.music.wortkhjy.cut.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class FeedbackActivity_ViewBinding implements Unbinder {
  public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
    target.etContent = Utils.findRequiredViewAsType(source, R.id.etContent, "field 'etContent'", EditText.class);
    target.topbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'topbar'", QMUITopBarLayout.class);
    target.t1 = Utils.findRequiredViewAsType(source, R.id.yi, "field 't1'", TextView.class);
    target.t2 = Utils.findRequiredViewAsType(source, R.id.er, "field 't2'", TextView.class);
    target.t3 = Utils.findRequiredViewAsType(source, R.id.san, "field 't3'", TextView.class);
    target.t4 = Utils.findRequiredViewAsType(source, R.id.si, "field 't4'", TextView.class);
    // DebouncingOnClickListener ignores a second click that arrives before the first has been
    // handled, so onViewClick runs once per burst of taps.
    Utils.findRequiredView(source, R.id.btnSubmit, "method 'onViewClick'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
  }

  /**
   * Empty, so the fields keep their views and the click listener stays attached after unbind.
   */
  @Override
  public void unbind() {
  }
}
