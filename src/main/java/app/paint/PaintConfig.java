/*
 * Holds mutable brush settings and turns them into an android.graphics.Paint. Setters return this
 * so calls can be chained, and buildPaint reads every field at call time, so changes made after a
 * build only affect later builds. Pen type and alpha are coupled: choosing the highlighter turns
 * on a fixed override alpha and widens thin strokes, and any other pen turns the override off.
 */
package app.paint;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.Log;

import drawing.BrushType;
import drawing.DrawMode;

public final class PaintConfig {
    public DrawMode drawMode;
    public BrushType penType;

    public int opacity;
    public int color;
    public int strokeWidth;
    public int overrideAlpha;
    public int alpha;
    public boolean alphaOverride;
    public boolean antiAlias;
    public boolean dither;

    public Paint.Style style;
    public Paint.Cap cap;
    public Typeface typeface;
    public float textSize;


    /**
     * Builds a new Paint on each call. Eraser mode also writes PEN back into this config, so the
     * change persists after the build. GLOW, NEON, DOTTED and DASHED return early with their own
     * effect, and every other case falls through to the reset at the end.
     */
    public final Paint buildPaint() {
        Paint paint = new Paint();

        if (this.drawMode == DrawMode.ERASER) {
            if (this.penType != BrushType.PEN) {
                Log.i(this.tag, "For use eraser drawing mode is necessary to use pen tool");
                this.penType = BrushType.PEN;
            }

            // CLEAR wipes whatever the stroke covers, so no color is set on this branch.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        } else {
            paint.setXfermode(null);
            paint.setColor(this.color);
        }

        paint.setStyle(this.style);
        paint.setDither(this.dither);
        paint.setStrokeWidth(this.strokeWidth);
        // While alphaOverride is set the highlighter's override alpha beats alpha; GLOW and NEON
        // below replace either value anyway.
        paint.setAlpha(this.alphaOverride ? this.overrideAlpha : this.alpha);
        paint.setAntiAlias(this.antiAlias);
        paint.setStrokeCap(this.cap);
        paint.setTypeface(this.typeface);
        paint.setTextSize(this.textSize);

        // The null check keeps the switch from throwing on a missing pen type.
        if (this.penType != null) {
            switch (this.penType) {
                case GLOW:
                    // Blur radius equals the stroke width, e.g. 12 at the default, and alpha is
                    // fixed at 180 whatever alphaOverride says.
                    paint.setMaskFilter(new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL));
                    paint.setAlpha(180);
                    return paint;
                case NEON:
                    // Half-width blur at full opacity, e.g. radius 6 for width 12.
                    paint.setMaskFilter(new BlurMaskFilter(this.strokeWidth / 2f, BlurMaskFilter.Blur.NORMAL));
                    paint.setAlpha(0xFF);
                    return paint;
                case DOTTED:
                    // One pixel on, then a gap of 1.5 widths, e.g. 1 on and 18 off for width 12.
                    paint.setPathEffect(new DashPathEffect(new float[]{1f, this.strokeWidth * 1.5f}, 0));
                    return paint;
                    case DASHED:
                        // Dashes three widths long with gaps of 1.5 widths, e.g. 36 on and 18 off
                        // at width 12.
                        paint.setPathEffect(new DashPathEffect(new float[]{this.strokeWidth * 3f, this.strokeWidth * 1.5f}, 0));
                        return paint;
            }
        }

        // Reached for PEN, HIGHLIGHTER, a null type or any type not matched above; these get no
        // path effect or blur.
        paint.setPathEffect(null);
        paint.setMaskFilter(null);

        return paint;
    }

//    Getters
    public final int getOpacity() {
        return this.opacity;
    }

    public final int getAlpha() {
        return this.alpha;
    }

    public final int getColor() {
        return this.color;
    }

    public final int getStrokeWidth() {
        return this.strokeWidth;
    }

    public final DrawMode getDrawMode() {
        return drawMode;
    }

    public final BrushType getPenType() {
        return penType;
    }

    /**
     * Log tag used when eraser mode forces the pen type.
     */
    public final String tag = "PaintManager";
    public final PaintConfig setOpacity(int opacity) {
        this.opacity = opacity;
        return this;
    }

    public final PaintConfig setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public final PaintConfig setColor(int color) {
        this.color = color;
        return this;
    }

    public final PaintConfig setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }


    public final PaintConfig setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
        return this;
    }

    public final PaintConfig setPenType(BrushType type) {
        this.penType = type;
        // HIGHLIGHTER enables override alpha 128 and may widen the stroke; any other type drops
        // the override, so buildPaint goes back to alpha.
        if (this.penType == BrushType.HIGHLIGHTER) {
            setOverrideAlpha(128);
            return this;
        }
        disableAlphaOverride();
        return this;
    }




    public final PaintConfig setStyle(Paint.Style style) {
        // A null argument falls back to STROKE, so this setter never leaves style null.
        this.style = (style != null) ? style : Paint.Style.STROKE;
        return this;
    }


    public final PaintConfig disableAlphaOverride() {
        this.alphaOverride = false;
        return this;
    }

    public final PaintConfig setOverrideAlpha(int overrideAlpha) {
        this.alphaOverride = true;
        this.overrideAlpha = overrideAlpha;
        // Strokes narrower than 20 are raised to 25, e.g. 12 becomes 25 while 20 stays 20;
        // disabling the override later does not restore the old width.
        if (this.strokeWidth < 20) {
            this.strokeWidth = 25;
        }
        return this;
    }

    /**
     * Defaults are opaque black, a 12px antialiased round-capped stroke, 48px text, DRAW mode and
     * PEN; overrideAlpha is preset to 128 but stays off until enabled.
     */
    public PaintConfig() {
        this.color = Color.BLACK;
        this.strokeWidth = 12;
        this.alpha = 255;
        this.antiAlias = true;
        this.style = Paint.Style.STROKE;
        this.cap = Paint.Cap.ROUND;
        this.textSize = 48.f;
        this.drawMode = DrawMode.DRAW;
        this.penType = BrushType.PEN;
        this.overrideAlpha = 128;
    }
}
