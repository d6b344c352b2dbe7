/*
 * Custom dislike dialog for the ad SDK's TTDislikeDialogAbstract. The constructor keeps the
 * FilterWord list, and onCreate turns their names into a plain ListView. A tap closes the dialog
 * and hands the picked FilterWord to the listener set with setOnDislikeItemClick. The listener can
 * be set at any time before a tap; without one a tap only closes the dialog.
 */
package com.dorvimex.riji.Util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.dislike.TTDislikeDialogAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的广告“不喜欢”对话框：列出广告的不喜欢原因，点击一项后回调 OnDislikeItemClick 并关闭。
 */
public class DislikeDialog extends TTDislikeDialogAbstract {
    private static final String TAG = "DislikeDialog";

    private final List<FilterWord> mList;
    private OnDislikeItemClick mOnDislikeItemClick;

    public DislikeDialog(Context context, List<FilterWord> list) {
        super(context);
        mList = list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("不感兴趣的原因");
        // Names are copied in list order, so a row's position indexes mList directly in the click
        // handler.
        List<String> names = new ArrayList<>();
        for (FilterWord word : mList) {
            names.add(word.getName());
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the callback runs, so it is already closed
                // whatever the listener does, even if it shows another dialog.
                dismiss();
                FilterWord word = mList.get(position);
                MyLog.i(TAG, "onItemClick " + word.getName());
                if (mOnDislikeItemClick != null) {
                    mOnDislikeItemClick.onItemClick(word);
                }
            }
        });
        setContentView(listView);
    }

    public void setOnDislikeItemClick(OnDislikeItemClick onDislikeItemClick) {
        mOnDislikeItemClick = onDislikeItemClick;
    }

    public interface OnDislikeItemClick {
        void onItemClick(FilterWord filterWord);
    }
}
