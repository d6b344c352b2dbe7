/*
 * A process-wide holder for one IImageLoader: the loader is set once, and every loadImage call is
 * forwarded to it.
 */
package com.dorvimex.riji.richtext;

import android.widget.ImageView;

/**
 * Holds the image loader the rich-text views use.
 */
public class XRichText {

    /**
     * volatile makes double-checked locking hold: another thread sees either null or a fully built
     * instance.
     */
    private static volatile XRichText instance;

    private IImageLoader imageLoader;

    public static XRichText getInstance() {
        if (instance == null) {
            synchronized (XRichText.class) {
                if (instance == null) {
                    instance = new XRichText();
                }
            }
        }
        return instance;
    }

    public void setImageLoader(IImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void loadImage(String imagePath, ImageView imageView, int imageHeight) {
        // With no loader set, the call does nothing and the ImageView is left as it is.
        if (imageLoader != null) {
            imageLoader.loadImage(imagePath, imageView, imageHeight);
        }
    }
}
