/*
 * Draws a piece of text wrapped to the width of the drawable's bounds and centred vertically
 * within them. The setters change the shared TextPaint, the text or the alignment, then call
 * invalidateSelf so the host redraws. draw lays the text out afresh on every call, so changes need
 * no other step.
 */
package com.dorvimex.riji.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A Drawable that draws its text inside its bounds: centred vertically, aligned horizontally by
 * setTextAlign. setTextSize takes sp.
 */
public class TextDrawable extends Drawable {

    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

    public TextDrawable(Context context) {
        this.context = context;
        // context is stored and the density set before setTextSize runs, because setTextSize reads
        // the display metrics through context; the starting size is 14 sp.
        paint.density = context.getResources().getDisplayMetrics().density;
        setTextSize(14);
    }

    public void setText(CharSequence text) {
        // Null becomes "", so draw's length test never sees null.
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public void setTextSize(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A zero width or empty text draws nothing, since the layout needs a positive width.
        if (bounds.width() <= 0 || text.length() == 0) {
            return;
        }
        StaticLayout layout = new StaticLayout(text, paint, bounds.width(), alignment, 1.0f, 0.0f, false);
        canvas.save();
        // The offset is half the spare height: bounds 100 px high with a 40 px layout start the
        // text 30 px down. A taller layout gets a negative offset and spills out equally above and
        // below. save/restore undoes the translate for the caller.
        canvas.translate(bounds.left, bounds.top + (bounds.height() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the glyphs are painted; the rest of the bounds stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
