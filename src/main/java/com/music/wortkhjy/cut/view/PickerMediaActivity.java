/*
 * Reads the kind, limit and pre-chosen items from the intent extras, then queries the media store
 * on a background thread. It builds the grid adapter on the UI thread with that list. On confirm,
 * the adapter's selected items are returned as the result.
 */
package com.music.wortkhjy.cut.view;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.wortkhjy.cut.R;
import com.music.wortkhjy.cut.adapter.MediaPickerAdapter;
import com.music.wortkhjy.cut.core.BaseActivity;
import com.music.wortkhjy.cut.entity.MediaModel;
import com.music.wortkhjy.cut.util.MediaUtils;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.ArrayList;

/**
 * The media picker: lists the device's audio (flag 1) or video (flag 2) from the media store,
 * newest first, and returns the chosen items on confirm.
 */
public class PickerMediaActivity extends BaseActivity {
    private MediaPickerAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_picker_media;
    }

    @Override
    protected void initViews() {
        // If the extras are absent, this falls back to audio and a single choice.
        int flag = getIntent().getIntExtra(PickerMediaContract.EXTRA_FLAG, 1);
        int max = getIntent().getIntExtra(PickerMediaContract.EXTRA_MAX, 1);
        // If the caller passed no list, this is null and goes to the adapter as it is.
        ArrayList<MediaModel> selected = getIntent().getParcelableArrayListExtra(PickerMediaContract.EXTRA_DATA);
        QMUITopBarLayout topBar = findViewById(R.id.top_bar);
        topBar.setTitle(flag == 2 ? "选择视频" : "选择音频");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        // Returns RESULT_OK with the selection under the same extra key that was used for the
        // pre-chosen items.
        topBar.addRightTextButton("确定", R.id.picker_confirm).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(
                    PickerMediaContract.EXTRA_DATA, adapter.getSelectedItems()));
            finish();
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_media);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The content query runs off the main thread, and the adapter is only created and attached
        // back on the UI thread.
        new Thread(() -> {
            ArrayList<MediaModel> list = queryMedia(flag);
            runOnUiThread(() -> {
                adapter = new MediaPickerAdapter(list, max, selected);
                // The warning tip is dismissed through the top bar, so it closes along with this
                // screen.
                adapter.setOverflowListener(() -> showWarning(topBar, "最多选择" + max + "个"));
                recyclerView.setAdapter(adapter);
            });
        }).start();
    }

    private ArrayList<MediaModel> queryMedia(int flag) {
        ArrayList<MediaModel> list = new ArrayList<>();
        // Only flag 2 lists videos. Any other value lists audio.
        Uri uri = flag == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION};
        // Try-with-resources closes the cursor, and sorting by DATE_ADDED descending puts the
        // newest media first.
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // The query may return null, in which case the list stays empty.
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 is the name, 1 is the file path,
                // and 2 is the duration in milliseconds. For example, 185000 is formatted as
                // 00:03:05.
                list.add(new MediaModel(cursor.getString(0), cursor.getString(1), flag,
                        MediaUtils.formatTime(cursor.getInt(2))));
            }
        }
        return list;
    }
}
