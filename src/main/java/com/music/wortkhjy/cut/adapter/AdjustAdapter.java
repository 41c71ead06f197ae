/*
 * Lists plain strings in item_adjust rows, giving the row at the inherited selectedPosition a
 * light grey background and every other row a transparent one.
 */
package com.music.wortkhjy.cut.adapter;

import android.graphics.Color;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.music.wortkhjy.cut.R;

import java.util.List;

public class AdjustAdapter extends SelectableAdapter<String, BaseViewHolder> {
    public AdjustAdapter(List<String> data) {
        super(R.layout.item_adjust, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        TextView tvItem = helper.getView(R.id.tv_item);
        tvItem.setText(item);

        // The position is found from the item rather than from the holder.
        int pos = getItemPosition(item);
        tvItem.setBackgroundColor(pos == selectedPosition ? Color.parseColor("#EFEFEF") : Color.TRANSPARENT);
    }
}
