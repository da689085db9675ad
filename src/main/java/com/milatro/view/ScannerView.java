/*
 * Draws a scanner overlay: a translucent mask over the whole view with a rectangular hole in the
 * middle, and four L-shaped lines marking the hole's corners. Colors, ratios, stroke width and
 * rounding come from field defaults, XML attributes or chained setters, and initPaints turns them
 * into the two Paint objects. onSizeChanged centers scanRect using the size ratios. onDraw does
 * nothing until that rectangle exists; after that it draws the mask and works out the corner line
 * lengths afresh on every draw.
 */
package com.milatro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import com.milatro.R;

/**
 * Draws a dimmed mask with a cut-out scan area and corner border lines.
 */
public class ScannerView extends View {
    @ColorInt
    public int maskColor = Color.parseColor("#60000000");

    @ColorInt
    public int borderColor = Color.parseColor("#FFFFFFFF");

    public float widthRatio = 0.8f;
    public float heightRatio = 0.3f;

    /**
     * Corner line lengths as fractions of the hole's width and height, since onDraw multiplies
     * them by widthRatio and heightRatio.
     */
    public float borderLineWidthRatio = 0.1f;
    public float borderLineHeightRatio = 0.2f;

    public int borderStrokeWidth = 5;
    public Paint maskPaint;
    public Paint borderPaint;

    /**
     * Radius in pixels for both the rounded hole and the CornerPathEffect; no XML attribute sets
     * it.
     */
    public int cornerRadius = 25;
    public boolean borderCornerRounded = false;

    /**
     * Stays null until the first onSizeChanged, and onDraw draws nothing while it is null.
     */
    public Rect scanRect;

    public ScannerView(Context context) {
        super(context);
        initPaints();
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ScannerView,
                0, 0);

        // The finally block recycles the TypedArray even if a read throws; initPaints runs
        // afterwards so the paints pick up the XML values rather than the defaults.
        try {
            maskColor = a.getColor(R.styleable.ScannerView_maskColor, maskColor);
            borderColor = a.getColor(R.styleable.ScannerView_borderColor, borderColor);
            widthRatio = a.getFloat(R.styleable.ScannerView_widthRatio, widthRatio);
            heightRatio = a.getFloat(R.styleable.ScannerView_heightRatio, heightRatio);
            borderLineWidthRatio = a.getFloat(R.styleable.ScannerView_borderLineWidthRatio, borderLineWidthRatio);
            borderLineHeightRatio = a.getFloat(R.styleable.ScannerView_borderLineHeightRatio, borderLineHeightRatio);
            // Read as a dimension converted to whole pixels; the default of 5 is already in
            // pixels.
            borderStrokeWidth = a.getDimensionPixelSize(R.styleable.ScannerView_borderStrokeWidth, borderStrokeWidth);
            borderCornerRounded = a.getBoolean(R.styleable.ScannerView_borderConnerRounded, borderCornerRounded);
        } finally {
            a.recycle();
        }

        initPaints();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
    }

    public ScannerView setMaskColor(@ColorInt int maskColor) {
        this.maskPaint.setColor(maskColor);
        invalidate();
        requestLayout();
        return this;
    }

    public ScannerView setBorderColor(@ColorInt int borderColor) {
        this.borderPaint.setColor(borderColor);
        invalidate();
        requestLayout();
        return this;
    }

    public ScannerView setBorderStrokeWidth(int borderStrokeWidth) {
        this.borderStrokeWidth = borderStrokeWidth;
        this.borderPaint.setStrokeWidth(borderStrokeWidth);
        invalidate();
        requestLayout();
        return this;
    }

    /**
     * Once the view has a size, scanRect is recomputed at once, so the cut-out and the corner lines
     * both use the new ratios on the next draw.
     */
    public ScannerView setBorderSize(float widthRatio, float heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        if (scanRect != null) onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
        requestLayout();
        return this;
    }

    /**
     * Toggles the rounding of both the hole and the border lines.
     */
    public ScannerView setBorderCornerRounded(boolean borderCornerRounded) {
        this.borderCornerRounded = borderCornerRounded;
        this.borderPaint.setPathEffect(borderCornerRounded ? new CornerPathEffect(cornerRadius) : null);
        invalidate();
        requestLayout();
        return this;
    }

    public ScannerView setBorderLineSize(float borderLineWidthRatio, float borderLineHeightRatio) {
        // scanRect does not need recomputing here, because onDraw derives the line lengths from
        // these ratios on every draw.
        this.borderLineWidthRatio = borderLineWidthRatio;
        this.borderLineHeightRatio = borderLineHeightRatio;
        invalidate();
        requestLayout();
        return this;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (scanRect == null) return;

        RectF drawRect = new RectF(scanRect.left, scanRect.top, scanRect.right, scanRect.bottom);

        Path hole = new Path();

        // The hole's radius is 0 when rounding is off, which gives sharp corners; INVERSE_WINDING
        // then makes the fill cover everything outside the rectangle.
        hole.addRoundRect(drawRect, borderCornerRounded ? cornerRadius : 0, borderCornerRounded ? cornerRadius : 0, Path.Direction.CW);
        hole.setFillType(Path.FillType.INVERSE_WINDING);

        // Draw the mask around the scan area
        canvas.drawPath(hole, maskPaint);

        // Draw border
        int lineWidth = (int) (canvas.getWidth() * borderLineWidthRatio * widthRatio);
        // Lengths come from the canvas size. On a 1000x2000 canvas with the default ratios,
        // lineWidth is 1000*0.1*0.8 = 80 and lineHeight is 2000*0.2*0.3 = 120, that is 10% of an
        // 800-wide hole and 20% of a 600-high hole.
        int lineHeight = (int) (canvas.getHeight() * borderLineHeightRatio * heightRatio);

        Path borderPath = new Path();
        // Each corner is one open subpath running from a point on the vertical edge to the corner
        // and then along the horizontal edge, so the round stroke join shapes the bend.
        borderPath.moveTo(scanRect.left, scanRect.top + lineHeight);
        borderPath.lineTo(scanRect.left, scanRect.top);
        borderPath.lineTo(scanRect.left + lineWidth, scanRect.top);

        borderPath.moveTo(scanRect.right, scanRect.top + lineHeight);
        borderPath.lineTo(scanRect.right, scanRect.top);
        borderPath.lineTo(scanRect.right - lineWidth, scanRect.top);

        borderPath.moveTo(scanRect.right, scanRect.bottom - lineHeight);
        borderPath.lineTo(scanRect.right, scanRect.bottom);
        borderPath.lineTo(scanRect.right - lineWidth, scanRect.bottom);

        borderPath.moveTo(scanRect.left, scanRect.bottom - lineHeight);
        borderPath.lineTo(scanRect.left, scanRect.bottom);
        borderPath.lineTo(scanRect.left + lineWidth, scanRect.bottom);

        canvas.drawPath(borderPath, borderPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The passed sizes are ignored and getWidth/getHeight are read instead, which lets
        // setBorderSize call this with the current size.
        Point viewSize = new Point(getWidth(), getHeight());

        int scanWidth = (int) (getWidth() * widthRatio);
        int scanHeight = (int) (getHeight() * heightRatio);

        // Centers the hole. On a 1000x2000 view with the default ratios the hole is 800x600 and
        // scanRect is (100, 700, 900, 1300); an odd leftover is rounded down by the integer
        // division.
        int leftOffset = (viewSize.x - scanWidth) / 2;
        int lineOffsetTop = (viewSize.y - scanHeight) / 2;

        scanRect = new Rect(leftOffset, lineOffsetTop, leftOffset
                + scanWidth, lineOffsetTop + scanHeight);
    }

    public final void initPaints() {
        maskPaint = new Paint();
        maskPaint.setColor(maskColor);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderStrokeWidth);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        // The path effect uses cornerRadius as it is now; a later change to that field reaches the
        // border lines only after setBorderCornerRounded is called again.
        if (borderCornerRounded) {
            borderPaint.setPathEffect(new CornerPathEffect(cornerRadius)); //this make the rect corners rounded
        }
        borderPaint.setAntiAlias(true);
    }

}
