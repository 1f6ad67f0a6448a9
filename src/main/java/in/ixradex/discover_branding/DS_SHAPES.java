/*
 * Cuts a bitmap into a rounded rectangle or a circle on a new transparent ARGB_8888 bitmap of the
 * same size, optionally stroking a border. The source is painted through a clamped BitmapShader,
 * so each shape shows the source pixels lying under it at the same position. getRectangularBitmap
 * and getCircleBitmap read settings stored in the instance by the setters or the six-argument
 * constructor, while rectangularBitmap and circleBitmap take them as arguments. get keeps one
 * shared instance, made with the first context passed in.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class DS_SHAPES {
    static DS_SHAPES ds_shapes;
    Bitmap mBitmap;
    boolean border;
    int borderColor;
    /**
     * In the rectangle methods, borderSize is both the inset of the shape from every edge and the
     * border stroke width; bitmapCorners is the corner radius.
     */
    float borderSize, bitmapCorners;
    Context mContext;

    public DS_SHAPES(Context c) {
        mContext = c;
    }

    public static synchronized DS_SHAPES get(Context context) {
        if (ds_shapes == null) {
            ds_shapes = new DS_SHAPES(context);
        }
        return ds_shapes;
    }

    public DS_SHAPES(Context context, Bitmap mBitmap, boolean border, int borderColor, float borderSize, float bitmapCorners) {
        this.mContext = context;
        this.mBitmap = mBitmap;
        this.border = border;
        this.borderColor = borderColor;
        this.borderSize = borderSize;
        this.bitmapCorners = bitmapCorners;
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public boolean isBorder() {
        return border;
    }

    public void setBorder(boolean border) {
        this.border = border;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(float borderSize) {
        this.borderSize = borderSize;
    }

    public float getBitmapCorners() {
        return bitmapCorners;
    }

    public void setBitmapCorners(float bitmapCorners) {
        this.bitmapCorners = bitmapCorners;
    }

    public Bitmap getRectangularBitmap() {
        Bitmap original = mBitmap;
        int Bwidth = mBitmap.getWidth();
        int Bheight = mBitmap.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap rBitmap = Bitmap.createBitmap(Bwidth, Bheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rBitmap);
        float rect = borderSize;
        // For a 200 by 100 bitmap with borderSize 10, the shape spans 10,10 to 190,90; the stroke,
        // centred on that edge, covers 5 px on each side, leaving an outer 5 px band transparent.
        RectF rectF = new RectF(rect, rect, Bwidth - rect, Bheight - rect);
        canvas.drawRoundRect(rectF, bitmapCorners, bitmapCorners, paint);
        if (border) {
            Paint p = new Paint();
            p.setColor(borderColor);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(borderSize);
            // Adds a translucent black shadow of radius 50, shifted 20 px down, under the border
            // stroke.
            p.setShadowLayer(50, 0, 20, Color.argb(155, 0, 0, 0));
            canvas.drawRoundRect(rectF, bitmapCorners, bitmapCorners, p);
        }

        return rBitmap;
    }

    public Bitmap getCircleBitmap() {
        Bitmap sourceBitmap = mBitmap;
        int Bwidth = mBitmap.getWidth();
        int Bheight = mBitmap.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Bitmap rBitmap = Bitmap.createBitmap(Bwidth, Bheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rBitmap);
        float diameter = Bwidth;
        // Centre and radius come from the width alone, using integer halves: a bitmap 200 px wide
        // gives centre 100,100 and radius 100 - 1 = 99, trimming 0.5% of the width.
        canvas.drawCircle(Bwidth / 2, Bwidth / 2, Bwidth / 2 - (diameter * .5f) / 100, paint);
        if (border) {
            Paint p = new Paint();
            p.setColor(borderColor);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(borderSize);
            // The border ring sits inside the filled edge: for width 200 and borderSize 10, its
            // radius is 100 - 0.4 - 5 = 94.6, so the stroke covers 94.6 - 5 = 89.6 to 94.6 + 5 =
            // 99.6.
            canvas.drawCircle(Bwidth / 2, Bwidth / 2, Bwidth / 2 - (diameter * .2f) / 100 - (borderSize / 2), p);
        }
        return rBitmap;
    }

    /**
     * Draws the same shape as getRectangularBitmap from arguments instead of fields, with circular
     * as the corner radius and no shadow; border is unboxed, so it must not be null.
     */
    public Bitmap rectangularBitmap(Bitmap original, Boolean border, int borderColor, float borderSize, float circular) {
        int Bwidth = original.getWidth();
        int Bheight = original.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap rBitmap = Bitmap.createBitmap(Bwidth, Bheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rBitmap);
        RectF rectF = new RectF(borderSize, borderSize, Bwidth - borderSize, Bheight - borderSize);
        canvas.drawRoundRect(rectF, circular, circular, paint);
        if (border == true) {
            Paint p = new Paint();
            p.setColor(borderColor);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(borderSize);

            canvas.drawRoundRect(rectF, circular, circular, p);
        }

        return rBitmap;
    }

    /**
     * Draws a circle whose diameter is set by the shorter side, anchored in the top-left square;
     * border is unboxed, so it must not be null.
     */
    public Bitmap circleBitmap(Bitmap sourceBitmap, Boolean border, int borderColor, float borderSize) {
        int Bwidth = sourceBitmap.getWidth();
        int Bheight = sourceBitmap.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Bitmap rBitmap = Bitmap.createBitmap(Bwidth, Bheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rBitmap);
        float diameter = Bwidth;
        // For 300 by 200, the height branch gives centre 100,100 and radius 100 - 1.5 = 98.5,
        // because the 0.5% trim still uses the width.
        if (Bwidth > Bheight)
            canvas.drawCircle(Bheight / 2, Bheight / 2, Bheight / 2 - (diameter * .5f) / 100, paint);
        else canvas.drawCircle(Bwidth / 2, Bwidth / 2, Bwidth / 2 - (diameter * .5f) / 100, paint);
        if (border) {
            Paint p = new Paint();
            p.setColor(borderColor);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(borderSize);
            // The ring picks the shorter side the same way; when the sides are equal, both
            // branches give the same circle.
            if (Bwidth < Bheight)
                canvas.drawCircle(Bwidth / 2, Bwidth / 2, Bwidth / 2 - (diameter * .2f) / 100 - (borderSize / 2), p);
            else
                canvas.drawCircle(Bheight / 2, Bheight / 2, Bheight / 2 - (diameter * .2f) / 100 - (borderSize / 2), p);
        }
        return rBitmap;
    }

}
