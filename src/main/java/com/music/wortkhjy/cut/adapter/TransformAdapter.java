/*
 * Lists transition types, by default those from TransformSource.getTransformTypes(). The selected
 * row gets the ic_transfor_sel background and the other rows get ic_transform_nor.
 */
package com.music.wortkhjy.cut.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.music.wortkhjy.cut.R;
import com.music.wortkhjy.cut.entity.TransformTypeModel;
import com.music.wortkhjy.cut.util.TransformSource;

import java.util.List;

/**
 * 转场类型适配
 */
public class TransformAdapter extends SelectableAdapter<TransformTypeModel, BaseViewHolder> {

    public TransformAdapter() {
        this(TransformSource.getTransformTypes());
    }

    public TransformAdapter(List<TransformTypeModel> data) {
        super(R.layout.item_transform_type, data);
        // The first transition type starts selected.
        selectedPosition = 0;
    }

    @Override
    protected void convert(BaseViewHolder helper, TransformTypeModel item) {
        TextView tvItem = helper.getView(R.id.tv_item);
        tvItem.setText(item.getType());
        // The item's position is compared with the inherited selectedPosition, so selectPosition
        // changes which background each row gets.
        tvItem.setBackgroundResource(getItemPosition(item) == selectedPosition ?
                R.mipmap.ic_transfor_sel
                : R.mipmap.ic_transform_nor);
    }
}
