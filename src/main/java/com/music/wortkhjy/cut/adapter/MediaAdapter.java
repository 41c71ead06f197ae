/*
 * Lists saved works, showing each MediaModel's name and the last-modified time of the file at its
 * path, with a divider under every row except the last.
 */
package com.music.wortkhjy.cut.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.music.wortkhjy.cut.R;
import com.music.wortkhjy.cut.entity.MediaModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 作品列表适配器
 */
public class MediaAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    /**
     * Minute precision; times are shown in the device's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);


    public MediaAdapter() {
        super(R.layout.item_work);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {

        helper.setText(R.id.tv_item1, item.getName());

        File f = new File(item.getPath());
        // File.lastModified gives 0 for a missing file, so such a row shows the epoch time.
        helper.setText(R.id.tv_item2, dateFormat.format(new Date(f.lastModified())));

        // Only the final row hides its divider, using the item's position compared with the last
        // index.
        helper.setVisible(R.id.v_item, getItemPosition(item) != (getItemCount() - 1));
    }
}
