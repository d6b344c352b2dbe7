/*
 * A Glide target that shows the bitmap and then sets the ImageView's height so the bitmap keeps
 * its aspect ratio at the view's current width.
 */
package com.dorvimex.riji.comm;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Glide 的图片目标：按图片的宽高比设置 ImageView 的高度(宽度取 ImageView 的宽度)，再显示图片。
 */
public class TransformationScale extends ImageViewTarget<Bitmap> {

    public TransformationScale(ImageView target) {
        super(target);
    }

    @Override
    protected void setResource(Bitmap resource) {
        if (resource == null) {
            return;
        }
        view.setImageBitmap(resource);

        // 获取原图的宽高
        int width = resource.getWidth();
        int height = resource.getHeight();

        // 获取imageView的宽，按原图宽高比算出高
        int imageViewWidth = view.getWidth();
        // The multiplication is done in long so height × width cannot overflow an int. An 800×600
        // bitmap in a 1080 px wide view gives 600 × 1080 / 800 = 810.
        int imageViewHeight = (int) ((long) height * imageViewWidth / width);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = imageViewHeight;
        view.setLayoutParams(params);
    }
}
