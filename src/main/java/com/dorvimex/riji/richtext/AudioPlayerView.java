/*
 * Builds a horizontal strip with an icon and a label and drives one MediaPlayer for one file path.
 * startPlay and stopPlay change the shared playing flag and player, and showState redraws the icon
 * and label from that flag. When the clip ends, the completion listener calls stopPlay, so the
 * view returns to its idle look by itself. A player is created for each play and released on stop,
 * so none is held while idle.
 */
package com.dorvimex.riji.richtext;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvimex.riji.Util.MyLog;

/**
 * One audio clip (.amr) of a diary: a play icon and a line of text. startPlay plays the file with
 * MediaPlayer, stopPlay stops it; isPlaying turns false again when the clip ends.
 * Clicks are handled by whoever holds the view (RichTextView passes them on).
 */
public class AudioPlayerView extends LinearLayout {

    private static final String TAG = "AudioPlayerView";

    private String audioPath;
    private MediaPlayer mPlayer;
    /**
     * This is true only between a successful start and the next stopPlay or completion.
     */
    private boolean playing = false;

    private ImageView iconView;
    private TextView textView;

    public AudioPlayerView(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * Used directly, this constructor leaves audioPath null; the String constructor sets the path
     * after the layout is built.
     */
    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AudioPlayerView(Context context, String audioPath) {
        this(context, (AttributeSet) null);
        this.audioPath = audioPath;
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(context, 8);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(0xFFF0F0F0);
        // The strip itself takes clicks and long clicks, since the icon and label have no
        // listeners.
        setClickable(true);
        setLongClickable(true);

        iconView = new ImageView(context);
        iconView.setImageResource(android.R.drawable.ic_media_play);
        iconView.setColorFilter(Color.DKGRAY);
        addView(iconView, new LayoutParams(dp(context, 32), dp(context, 32)));

        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setTextColor(Color.DKGRAY);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = pad;
        addView(textView, lp);

        showState();
    }

    /**
     * The result is truncated: 8 dp at density 2.75 gives 22 px.
     */
    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    private void showState() {
        if (playing) {
            iconView.setImageResource(android.R.drawable.ic_media_pause);
            textView.setText("正在播放，点击停止");
        } else {
            iconView.setImageResource(android.R.drawable.ic_media_play);
            textView.setText("语音，点击播放");
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void startPlay() {
        // A running clip is stopped and released first, so one view never holds two players.
        if (playing) {
            stopPlay();
        }
        MyLog.i(TAG, "startPlay " + audioPath);
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(audioPath);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mPlayer.prepare();
            // The listener is set before start so the end of a short clip is not missed; it
            // releases the player and restores the idle look.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    MyLog.d(TAG, "播放完毕");
                    stopPlay();
                }
            });
            mPlayer.start();
            playing = true;
        } catch (Exception e) {
            MyLog.e(TAG, "startPlay failed: " + e.getMessage());
            mPlayer.release();
            mPlayer = null;
            playing = false;
        }
        showState();
    }

    public void stopPlay() {
        MyLog.i(TAG, "stopPlay " + audioPath);
        // With no player, only the flag and the look are reset, so stopPlay may be called any
        // number of times.
        if (mPlayer != null) {
            // stop is called only on a playing player; release then ends the player in any state.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        playing = false;
        showState();
    }
}
