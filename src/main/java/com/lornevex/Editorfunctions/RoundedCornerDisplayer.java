/*
 * Returns a new ARGB_8888 bitmap of the input's size, painting only inside a rounded rectangle so
 * the corners stay transparent; the input is left unchanged.
 */
package com.lornevex.Editorfunctions;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Shows a bitmap with its corners rounded to the given radius in pixels.
 */
public class RoundedCornerDisplayer {

    private final int cornerRadius;

    public RoundedCornerDisplayer(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public Bitmap display(Bitmap bitmap) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP on both axes stops tiling, and since the rectangle starts at 0,0 with the bitmap's
        // size the shader maps the source one to one.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                cornerRadius, cornerRadius, paint);
        return rounded;
    }
}
