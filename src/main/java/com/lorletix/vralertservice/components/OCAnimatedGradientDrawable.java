/*
 * Paints a rounded rectangle filled with a repeating four-stop linear gradient that scrolls
 * horizontally across the bounds and loops every 3000 ms. The shader is rebuilt lazily in draw,
 * only after the bounds or colors have changed. While the animation runs, each draw calls
 * invalidateSelf to request the next frame. The colors come from the constructor or, during
 * inflate, from three theme attributes. start, stop and visibility changes switch the loop on and
 * off.
 */
package com.lorletix.vralertservice.components;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A linear gradient drawable. Allows you to specify several colors and have them scroll across the view. Useful for
 * indeterminate progress or loading indicators.
 */
public class OCAnimatedGradientDrawable extends Drawable implements Animatable {
    private final Paint mGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // we support 4, the 4th repeats the first color
    private int[] mColors;

    /**
     * Stop positions for the four colors. From 0.91 to the end of the tile, the last color fills
     * the space, and it equals the first color, so repeated tiles join without a seam.
     */
    private static final float[] REL_POS = {0.0f, 0.33f, 0.66f, 0.91f };

    private static final int ANIM_DURATION_IN_MILLISEC = 3000;

    private boolean mIsAnimationRunning;
    private long mStartUpTimeInMillis;

    private boolean mRectDirty = true;

    private int mCornerRadius;
    private RectF mTempDrawBounds = new RectF();
    private static final String TAG = "OCAnimatedGradientDrawable";

    /**
     * All colors are 0, which is transparent, and the radius is 0, so nothing visible is drawn.
     */
    public OCAnimatedGradientDrawable() {
        this(0, 0, 0, 0);
    }

    public OCAnimatedGradientDrawable(int color1, int color2, int color3, int cornerRadius) {
        mColors = new int[] {color1, color2, color3, color1};
        mCornerRadius = cornerRadius;
        // Construction starts the animation right away.
        start();
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        super.inflate(r, parser, attrs, theme);

        // Resolve the theme attributes to set defaults for this drawable
        int[] attributes = new int[] {
                16844202,
                16844203,
                16844204
        };
        TypedArray a = null;
        // Colors that could not be resolved stay black
        int color1 = Color.BLACK, color2 = Color.BLACK, color3 = Color.BLACK;
        
        try {
            if (theme != null) {
                a = theme.obtainStyledAttributes(attributes);
            } else {
                // Without a theme, the colors are read from the XML attributes instead.
                a = r.obtainAttributes(attrs, attributes);
            }
            
            color1 = a.getColor(0, Color.BLACK);
            color2 = a.getColor(1, Color.BLACK);
            color3 = a.getColor(2, Color.BLACK);
        } catch (Exception e) {
            Log.w(TAG, "Failed to resolve theme attributes, using fallback colors", e);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        mColors = new int[] {color1, color2, color3, color1};
        // Inflation always sets the radius to 8.
        mCornerRadius = 8;

        mRectDirty = true;
    }

    private void setupGradientIfNeeded() {
        if (!mRectDirty) {
            return;
        }

        mRectDirty = false;

        Rect rect = getBounds();

        // The gradient line runs from the top-left corner to the bottom-right corner of the
        // bounds, so the color bands lie diagonally.
        Shader gradient = new LinearGradient(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom,
                mColors,
                REL_POS,
                Shader.TileMode.REPEAT);

        mGradientPaint.setShader(gradient);
    }

    @Override
    public void draw(Canvas canvas) {
        setupGradientIfNeeded();

        Rect rect = getBounds();

        canvas.save();

        float xTranslate;

        // Scales the elapsed time within the current 3000 ms cycle to the width. For example, 1500
        // ms into a cycle on a 300 px bar gives 150 px.
        xTranslate = ((SystemClock.uptimeMillis() - mStartUpTimeInMillis)
                % ANIM_DURATION_IN_MILLISEC)
                / (float) ANIM_DURATION_IN_MILLISEC
                * rect.width();

        // The shader follows the canvas translation, so the gradient moves right by xTranslate.
        canvas.translate(xTranslate, 0);

        // Shifting the rectangle left by the same amount keeps it in its original place on screen,
        // so only the gradient appears to scroll.
        mTempDrawBounds.left = rect.left - xTranslate;
        mTempDrawBounds.top = rect.top;
        mTempDrawBounds.right = rect.right - xTranslate;
        mTempDrawBounds.bottom = rect.bottom;

        canvas.drawRoundRect(
                mTempDrawBounds,
                mCornerRadius,
                mCornerRadius,
                mGradientPaint);

        canvas.restore();

        // Each frame requests the next one for as long as the animation runs.
        if (mIsAnimationRunning) {
            invalidateSelf();
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);

        if (visible) {
            // Becoming visible restarts the cycle clock if the animation was stopped.
            start();
        } else {
            stop();
        }

        return changed;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Forces setupGradientIfNeeded to rebuild the shader for the new size on the next draw.
        mRectDirty = true;
    }

    @Override
    public void setAlpha(int alpha) {
        mGradientPaint.setAlpha(alpha);

        invalidateSelf();
    }

    @Override
    public ConstantState getConstantState() {
        return super.getConstantState();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mGradientPaint.setColorFilter(colorFilter);

        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners, and the colours or alpha, can leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // we already start the animation
        if (mIsAnimationRunning) {
            return;
        }

        mIsAnimationRunning = true;
        // Starting resets the scroll phase to zero.
        mStartUpTimeInMillis = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void stop() {
        // we already stop the animation
        if (!mIsAnimationRunning) {
            return;
        }

        mIsAnimationRunning = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mIsAnimationRunning;
    }
}
