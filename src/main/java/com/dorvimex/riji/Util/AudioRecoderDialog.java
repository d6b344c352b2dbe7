/*
 * A PopupWindow whose only content is a text view showing the recording label.
 */
package com.dorvimex.riji.Util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The popup shown while recording; show it with showAtLocation and close it with dismiss.
 */
public class AudioRecoderDialog extends PopupWindow {

    public AudioRecoderDialog(Context context) {
        super(context);
        TextView content = new TextView(context);
        content.setText("录音中...");
        setContentView(content);
        // WRAP_CONTENT in both directions makes the popup take the size of its text.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
