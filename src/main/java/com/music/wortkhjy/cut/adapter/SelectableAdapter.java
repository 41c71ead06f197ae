/*
 * Adds single-row selection to BaseQuickAdapter. Subclasses read the protected selectedPosition in
 * convert to style the chosen row, and selectPosition moves the selection and redraws both the old
 * row and the new one.
 */
package com.music.wortkhjy.cut.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 可选择的适配器
 */
public abstract class SelectableAdapter<T, VH extends BaseViewHolder>
        extends BaseQuickAdapter<T, VH> {
    /**
     * Starts at 0 as an int field, so the first row counts as selected unless a subclass sets
     * something else.
     */
    protected int selectedPosition;

    public SelectableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public T getSelectedItem() {
        // An out-of-range position, including a negative one, gives null instead of throwing.
        if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
            return getItem(selectedPosition);
        }
        return null;
    }

    /**
     * 选择项
     */
    public boolean selectPosition(int position) {
        // Rejects the current position and anything past the last row; a negative position is not
        // rejected. Example: with 5 items and row 1 selected, selectPosition(3) redraws rows 1 and
        // 3 and returns true.
        if (selectedPosition == position) {
            return false;
        } else if (position > getItemCount() - 1) {
            return false;
        } else {
            int oldPos = this.selectedPosition;
            this.selectedPosition = position;
            notifyItemChanged(oldPos);
            notifyItemChanged(this.selectedPosition);
            return true;
        }
    }


}
