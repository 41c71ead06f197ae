/*
 * Shows a custom dislike dialog for an ad. The constructor flattens the DislikeInfo's filter words
 * into leaf words, and an inner adapter lists them in the list view named by
 * getTTDislikeListViewIds. A tap dismisses the dialog and passes the tapped word to the
 * FilterSelectListener, so the listener must be set before the user taps.
 */
package com.music.cut.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.dislike.TTDislikeListView;
import com.music.wortkhjy.cut.R;

import java.util.ArrayList;
import java.util.List;

public class DislikeDialog extends TTDislikeDialogAbstract {
    final DislikeInfo dislikeInfo;
    /**
     * Built once in the constructor and read by FilterWordAdapter; the list's position matches the
     * list view's index.
     */
    final List<FilterWord> filterWords;
    final PersonalizationPrompt personalizationPrompt;
    private FilterSelectListener listener;

    public DislikeDialog(Context context, DislikeInfo dislikeInfos) {
        super(context);
        dislikeInfo = dislikeInfos;
        filterWords = flattenFilterWords(dislikeInfos.getFilterWords());
        personalizationPrompt = dislikeInfo.getPersonalizationPrompt();
    }

    public interface FilterSelectListener {
        void onFilterSelected(FilterWord filterWord);
    }

    public interface DislikeCallback {
    }

    /**
     * 扁平化处理FilterWord,即母词下面所有的子词平铺，无子词的也保留
     *
     * @param filterWords 包含母词及其下子词的数据
     * @return 扁平化后的数据，只含没有子词的词
     */
    private List<FilterWord> flattenFilterWords(List<FilterWord> filterWords) {
        // Recursive, so options at any depth are reached. For [A with options B and C, D], the
        // result is [B, C, D], and the parent A itself is dropped. A null list gives an empty
        // result.
        List<FilterWord> resultList = new ArrayList<>();
        if (filterWords != null) {
            for (FilterWord filterWord : filterWords) {
                if (filterWord.hasSecondOptions()) {
                    List<FilterWord> flattenResult = flattenFilterWords(filterWord.getOptions());
                    resultList.addAll(flattenResult);
                } else {
                    resultList.add(filterWord);
                }
            }
        }
        return resultList;
    }
    public void setFilterSelectListener(FilterSelectListener listener) {
        this.listener = listener;
    }
    @Override
    public int getLayoutId() {
        return R.layout.login_dialog_dislike;
    }
    public void setDislikeCallback(final DislikeCallback callback) {

    }

    @Override
    public int[] getTTDislikeListViewIds() {
        // This id must match the list view that onCreate finds in login_dialog_dislike.
        return new int[]{R.id.lv_dislike_custom};
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain lv_dislike_custom as a TTDislikeListView, or this cast or the
        // calls after it fail.
        TTDislikeListView listView = (TTDislikeListView) findViewById(R.id.lv_dislike_custom);
        listView.setAdapter(new FilterWordAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int index, long id) {

                // The dialog is closed before the listener runs, so the listener sees it already
                // dismissed.
                dismiss();
                if (listener != null){
                    // If the lookup or cast fails, the exception is swallowed and the listener
                    // gets null.
                    FilterWord filterWord = null;
                    try {
                        filterWord = (FilterWord) parent.getAdapter().getItem(index);
                    } catch (Throwable e) {
                    }
                    listener.onFilterSelected(filterWord);
                }
            }
        });
    }
    class FilterWordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filterWords == null ? 0 : filterWords.size();
        }

        @Override
        public Object getItem(int position) {
            // Position comes from the list view, so it stays within getCount.
            return filterWords == null ? null : filterWords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterWord filterWord = (FilterWord) getItem(position);
            // A new TextView is built on each call and convertView is not reused; padding is 40 px
            // on every side.
            TextView textView = new TextView(getContext());
            textView.setPadding(40, 40, 40, 40);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setText(filterWord.getName());
            return textView;
        }
    }
}
