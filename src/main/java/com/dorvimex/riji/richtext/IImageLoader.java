/*
 * A single-method contract: the caller passes the target view and a height rule, and how and when
 * the picture arrives is left to the implementation.
 */
package com.dorvimex.riji.richtext;

import android.widget.ImageView;

/**
 * Loads a picture of the rich text into its ImageView. The app registers its Glide-based
 * implementation with {@link XRichText#setImageLoader(IImageLoader)} (MyApplication).
 * The ImageView sits in a RelativeLayout; imageHeight &gt; 0 asks for a fixed height, 0 or less
 * for a height that follows the picture.
 */
public interface IImageLoader {
    void loadImage(String imagePath, ImageView imageView, int imageHeight);
}
