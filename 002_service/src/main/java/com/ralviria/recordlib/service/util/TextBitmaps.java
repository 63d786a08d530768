/*
 * Static helpers that measure text with a Paint and render it into a new ARGB bitmap. An image can
 * be placed to the left of the text, with both centered vertically.
 */
package com.ralviria.recordlib.service.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TextBitmaps {

    public static float measureTextWidth(Paint p, String text) {
        return p.measureText(text);
    }

    public static float getTextHeight(Paint p) {
        Paint.FontMetrics fmi = p.getFontMetrics();
        // ascent is negative, so this gives the full glyph height from top to bottom.
        return fmi.descent - fmi.ascent;
    }

    public static float getTextBaseline(Paint p) {
        Paint.FontMetrics fmi = p.getFontMetrics();
        // Distance from the bitmap's top edge to the baseline when the text starts at y = 0.
        return (fmi.leading - fmi.ascent);
    }

    /**
     * Uses a bold default typeface with anti-aliasing. backBitmap may be null, in which case only
     * the text is drawn.
     */
    public static Bitmap createTextBitmap(String text, int color, float textSize, Bitmap backBitmap) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setFilterBitmap (true);

        float w = measureTextWidth(paint, text);
        float h = getTextHeight(paint);

        // Rounds up partial pixels: a width of 12.3 gives 13, while exactly 12.0 stays 12.
        int bitmapWidth = w % 1 == 0 ? (int) w : (int) w + 1;
        int bitmapHeight = h % 1 == 0 ? (int) h : (int) h + 1;

        if  (backBitmap != null) {
            bitmapWidth += backBitmap.getWidth();
            // The image widens the bitmap, and the taller of the image and the text sets the
            // height.
            bitmapHeight = backBitmap.getHeight() > bitmapHeight ? backBitmap.getHeight() : bitmapHeight;
        }

        // Empty text without an image still gets one blank column: a bitmap cannot be 0 wide.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(bitmapWidth, 1), bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if  (backBitmap != null) {
            // With an image 40 high and text 20 high, the bitmap is 40 high: the image is drawn at
            // y = 0, and the text baseline sits at 10 plus the baseline offset, just right of the
            // image.
            canvas.drawBitmap(backBitmap,
                    0, ((bitmapHeight - backBitmap.getHeight()) / 2), paint);
            canvas.drawText(text,
                    backBitmap.getWidth(), (bitmapHeight - h) / 2 + getTextBaseline(paint), paint);
        } else {
            canvas.drawText(text,
                    0, (bitmapHeight - h) / 2 + getTextBaseline(paint), paint);
        }

        canvas.save();
        return bitmap;
    }

    public static Bitmap createTextBitmap(String text, int color, float textSize) {
        return createTextBitmap(text, color, textSize, null);
    }
}
