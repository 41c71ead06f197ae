/*
 * Picker for media items that keeps its own list of selected MediaModels and updates it on each
 * tap through its own item-click listener. At most maxCount new picks are accepted. With maxCount
 * 1, a new tap replaces the earlier choice; otherwise a tap at the limit calls OverflowListener
 * and changes nothing. Each row shows an audio icon or a Glide-loaded thumbnail based on the flag,
 * a checkbox that reflects selection, and a duration unless the item is an image.
 */
package com.music.wortkhjy.cut.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.music.wortkhjy.cut.R;
import com.music.wortkhjy.cut.entity.MediaModel;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体选择器适配器
 */
public class MediaPickerAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder>
        implements OnItemClickListener {
    /**
     * Membership checks use contains and remove, so MediaModel.equals decides which entries match.
     */
    private final ArrayList<MediaModel> selectedItems = new ArrayList<>();
    private final int maxCount;
    private OverflowListener overflowListener;

    public MediaPickerAdapter(List<MediaModel> data, int maxCount) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);
        this.maxCount = maxCount;
    }

    public MediaPickerAdapter(List<MediaModel> data, int maxCount, ArrayList<MediaModel> selectData) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);
        this.maxCount = maxCount;
        // Preselected items are copied in as given; their count is not checked against maxCount.
        selectedItems.clear();
        selectedItems.addAll(selectData);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 qiv = helper.getView(R.id.qiv2_item);
        // Flag 1 shows a fixed audio icon; any other flag loads the item's path as an image.
        if (item.getFlag() == 1) {
            qiv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            qiv.setImageResource(R.drawable.icon_audio);
        } else { // 非音频
            qiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext()).load(item.getPath()).into(qiv);
        }

        CheckBox cb = helper.getView(R.id.cb_item);
        cb.clearFocus();
        // Set on every bind because rows are recycled, so a reused checkbox never keeps the state
        // of another item.
        cb.setChecked(selectedItems.contains(item));

        TextView tvDuration = helper.getView(R.id.tv_item);
        // Only flag 0 hides the duration; audio and all other flags show it.
        if (item.getFlag() == 0) { // 图片
            tvDuration.setVisibility(View.GONE);
        } else {
            tvDuration.setVisibility(View.VISIBLE);
            tvDuration.setText(item.getDuration());
        }
    }

    /**
     * 获取已选择的数据
     */
    public ArrayList<MediaModel> getSelectedItems() {
        // The live internal list is returned, so changes made by a caller change the adapter's
        // selection.
        return selectedItems;
    }

    public void setOverflowListener(OverflowListener listener) {
        this.overflowListener = listener;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view,
                                     int position) {
        MediaModel item = getItem(position);
        // Tapping a selected item deselects it.
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else { // 选择
            // Example: maxCount 1 and position 2 selected, then position 5 is tapped. index is 2,
            // the list is cleared and row 2 redrawn, then item 5 is added and redrawn below.
            if (maxCount == 1 && selectedItems.size() == maxCount) { // 单选直接替换
                int index = getItemPosition(selectedItems.get(0));
                selectedItems.clear();
                notifyItemChanged(index);
            } else if (selectedItems.size() == maxCount) {
                if (overflowListener != null) {
                    overflowListener.onOverflow();
                }
                return;
            }
            selectedItems.add(item);
        }
        notifyItemChanged(position);
    }

    public interface OverflowListener {
        void onOverflow();
    }
}
