/*
 * Builds a read-only view of diary content from pieces the caller adds one by one to a vertical
 * LinearLayout inside this ScrollView. Each add method creates its view, wires clicks to listener
 * fields that are read only when the event happens, and inserts the view at the given index.
 * getLastIndex gives the index that appends. Pictures go to the XRichText singleton for loading,
 * while each audio view handles its own playback. clearAllLayout empties the column so content can
 * be rebuilt.
 */
package com.dorvimex.riji.richtext;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows a diary's content read-only: a scrolling column of text blocks, pictures (loaded through
 * the loader registered with {@link XRichText}) and audio players ({@link AudioPlayerView}),
 * added by the caller in content order.
 * Clicks and long clicks on a picture or an audio player go to the listeners set here, with the
 * view and the path it was added with.
 */
public class RichTextView extends ScrollView {

    /**
     * This is in dp and is converted with dip2px for the column's padding on all four sides.
     */
    private static final int EDIT_PADDING = 10;

    /**
     * This is the ScrollView's only child; all content views go into it, never into the
     * ScrollView, which accepts only one child.
     */
    private LinearLayout allLayout;

    // 0: the loader sizes the picture by its own aspect ratio
    private int rtImageHeight = 0;

    /**
     * The listeners may be null or set after views are added, because the click handlers read them
     * at click time.
     */
    private OnRtImageClickListener onRtImageClickListener;
    private OnRtImageLongClickListener onRtImageLongClickListener;
    private OnRtAudioClickListener onRtAudioClickListener;
    private onRtAudioLongClickListener onRtAudioLongClickListener;

    public interface OnRtImageClickListener {
        void onRtImageClick(View imageView, String imagePath);
    }

    public interface OnRtImageLongClickListener {
        void onRtImageLongClick(View view, String imagePath);
    }

    public interface OnRtAudioClickListener {
        void onRtAudioClick(View audioPlayer, String audioPath);
    }

    public interface onRtAudioLongClickListener {
        void onRtAudioLongClick(View audioPlayer, String audioPath);
    }

    public RichTextView(Context context) {
        this(context, null);
    }

    public RichTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        allLayout = new LinearLayout(context);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = dip2px(context, EDIT_PADDING);
        allLayout.setPadding(padding, padding, padding, padding);
        // The column matches the width and wraps its height, so it grows with its content and the
        // ScrollView scrolls it.
        addView(allLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The result is truncated: 10 dp at density 2.75 gives 27 px.
     */
    private static int dip2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public void setOnRtImageClickListener(OnRtImageClickListener onRtImageClickListener) {
        this.onRtImageClickListener = onRtImageClickListener;
    }

    public void setOnRtImageLongClickListener(OnRtImageLongClickListener onRtImageLongClickListener) {
        this.onRtImageLongClickListener = onRtImageLongClickListener;
    }

    public void setOnRtAudioClickListener(OnRtAudioClickListener onRtAudioClickListener) {
        this.onRtAudioClickListener = onRtAudioClickListener;
    }

    public void setOnRtAudioLongClickListener(onRtAudioLongClickListener onRtAudioLongClickListener) {
        this.onRtAudioLongClickListener = onRtAudioLongClickListener;
    }

    /**
     * Removes all content views.
     */
    public void clearAllLayout() {
        // Only the content views go; the listener fields are kept for the next content.
        allLayout.removeAllViews();
    }

    /**
     * Number of content views, i.e. the index that appends.
     */
    public int getLastIndex() {
        // Any index from 0 to this count inserts there, and -1 also appends, as ViewGroup.addView
        // handles it.
        return allLayout.getChildCount();
    }

    /**
     * Adds a block of plain text (line breaks as "\n").
     */
    public void addTextViewAtIndex(int index, CharSequence text) {
        TextView textView = new TextView(getContext());
        // The text style is fixed here: 16 sp, dark grey, with 4 dp of extra line spacing and 4 dp
        // of vertical padding.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setLineSpacing(dip2px(getContext(), 4), 1.0f);
        int padding = dip2px(getContext(), 4);
        textView.setPadding(0, padding, 0, padding);
        textView.setText(text);
        allLayout.addView(textView, index, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a picture, full width, loaded through the registered image loader.
     */
    public void addImageViewAtIndex(int index, final String imagePath) {
        // The ImageView is wrapped in a RelativeLayout because IImageLoader tells implementations
        // to expect that parent.
        RelativeLayout imageLayout = new RelativeLayout(getContext());
        final ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // adjustViewBounds with a wrapped height lets the view's height follow the picture's ratio
        // at full width.
        imageView.setAdjustViewBounds(true);
        imageLayout.addView(imageView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Clicks report the inner ImageView, not the wrapper, together with the path it was added
        // with.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRtImageClickListener != null) {
                    onRtImageClickListener.onRtImageClick(imageView, imagePath);
                }
            }
        });
        imageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onRtImageLongClickListener != null) {
                    onRtImageLongClickListener.onRtImageLongClick(imageView, imagePath);
                }
                // Long clicks are consumed even with no listener set, so a long press never also
                // fires the click.
                return true;
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dip2px(getContext(), 4);
        lp.bottomMargin = dip2px(getContext(), 4);
        allLayout.addView(imageLayout, index, lp);

        // Loading starts after the view is in the column. rtImageHeight is never changed in this
        // class, so loaders always get 0 and size by the picture. If no loader is registered, the
        // view stays empty.
        XRichText.getInstance().loadImage(imagePath, imageView, rtImageHeight);
    }

    /**
     * Adds an audio player for the file.
     */
    public void addAudioViewAtIndex(int index, final String audioPath) {
        // The player gets the path itself, so a listener can start it from the view it is passed.
        final AudioPlayerView audioPlayerView = new AudioPlayerView(getContext(), audioPath);

        // The view's own click only reports the event; whether anything plays is up to the
        // listener, for example by calling startPlay on the view.
        audioPlayerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRtAudioClickListener != null) {
                    onRtAudioClickListener.onRtAudioClick(audioPlayerView, audioPath);
                }
            }
        });
        audioPlayerView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onRtAudioLongClickListener != null) {
                    onRtAudioLongClickListener.onRtAudioLongClick(audioPlayerView, audioPath);
                }
                // As with pictures, the long click is consumed so that no plain click follows it.
                return true;
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dip2px(getContext(), 4);
        lp.bottomMargin = dip2px(getContext(), 4);
        allLayout.addView(audioPlayerView, index, lp);
    }
}
