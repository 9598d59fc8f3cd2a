/*
 * A view for drawing with a finger. ACTION_DOWN starts a path, moves extend it, and ACTION_UP
 * commits the stroke onto an off-screen bitmap and clears the path. onDraw paints the committed
 * bitmap first, then the live stroke over it. Colour and erase mode apply to the stroke in
 * progress and all later strokes.
 */
package com.jalmevia.missouri.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalmevia.missouri.utils.SFUtils;

/**
 * Finger drawing in the current colour; each finished stroke is kept on a bitmap of the view's size.
 */
public class SFDrawingView extends View {

    /**
     * Given in dp and converted to pixels once, in the constructor.
     */
    private static final float BRUSH_DIAMETER = 8f;

    private final Path drawPath = new Path();
    private final Paint drawPaint = new Paint();
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;

    public SFDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawPaint.setColor(Color.WHITE);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(SFUtils.getDensityPixels(BRUSH_DIAMETER, context));
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change replaces the bitmap with a blank one, so strokes drawn before a resize
        // are lost.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(canvasBitmap, 0, 0, null);
        // Drawn last, so the stroke in progress shows over the committed ones.
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP
                // events that follow.
                drawPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                drawPath.lineTo(x, y);
                // The stroke is committed with the paint's current colour and mode. The reset then
                // stops onDraw from drawing it a second time.
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                break;
            default:
                // Other actions, such as a cancel, change nothing and trigger no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public void setColor(int color) {
        drawPaint.setColor(color);
    }

    /** Erasing clears what was drawn where the finger goes. */
    public void setErase(boolean isErase) {
        // With CLEAR, a committed stroke makes the bitmap's pixels under it transparent; null
        // returns to normal painting.
        drawPaint.setXfermode(isErase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    /** What was drawn, at the view's size, transparent elsewhere. */
    public Bitmap getCanvasBitmap() {
        // Returns the view's own bitmap, so later strokes change what the caller holds. It is null
        // until the first size change.
        return canvasBitmap;
    }
}
