package com.dorvimex.riji.Util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The popup shown while recording: a microphone, the sound level and the elapsed time.
 * Its views are built in code; show it with showAtLocation and close it with dismiss.
 */
public class AudioRecoderDialog extends PopupWindow {

    private ProgressBar levelBar;
    private TextView timeText;

    public AudioRecoderDialog(Context context) {
        super(context);

        int pad = dp(context, 16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(0xCC000000);

        ImageView micView = new ImageView(context);
        micView.setImageResource(android.R.drawable.ic_btn_speak_now);
        content.addView(micView, new LinearLayout.LayoutParams(dp(context, 64), dp(context, 64)));

        levelBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        levelBar.setMax(100);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(context, 120),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.topMargin = dp(context, 8);
        content.addView(levelBar, barLp);

        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(14);
        timeText.setText("00:00");
        LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLp.topMargin = dp(context, 8);
        content.addView(timeText, timeLp);

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(false);
        setTouchable(false);
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * @param level sound level, 0-100 (dB as reported by AudioRecoderUtils)
     */
    public void setLevel(int level) {
        levelBar.setProgress(Math.max(0, Math.min(100, level)));
    }

    /**
     * @param time elapsed time in ms
     */
    public void setTime(long time) {
        long seconds = time / 1000;
        timeText.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
    }
}
