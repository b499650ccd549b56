/*
 * Paints a bitmap as a rounded rectangle through a clamped bitmap shader. The paint's SRC transfer
 * mode makes each drawn pixel replace the destination rather than blend with it. drawableToBitmap
 * goes the other way: it renders any Drawable into a fresh ARGB bitmap that can then be wrapped
 * here.
 */
package radar.accurate.weather.forecast.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap at its own size with rounded corners, replacing what lies beneath (so drawing it over its own
 * bitmap, as the transparent widgets do, keeps the bitmap's alpha).
 */
public class RoundedCornerDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, so corners are square until setCornerRadius is called.
     */
    private float cornerRadius;

    public RoundedCornerDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The shader is anchored at the canvas origin, matching the rect drawn in draw, so bitmap
        // pixels line up one-to-one.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws at 0,0 at the bitmap's own size and ignores getBounds(), so setBounds does not
        // move or scale it.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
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
        // TRANSLUCENT because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Draws the drawable into a new mutable bitmap of its intrinsic size. A drawable without one
     * (e.g. a GradientDrawable) gives a 1x1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // getIntrinsicWidth returns -1 for drawables without a size, and Math.max lifts that to 1
        // so createBitmap gets a valid size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
