package hk.alvanor.printer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's legacy graphics do not rasterise rectangles or arcs: this records the red frames
 * that a preview draws round its items, and the ovals of the circles mode's dots.
 */
@Implements(Canvas.class)
public class FrameRecordingShadowCanvas extends ShadowLegacyCanvas {
    public static final List<RectF> frames = new ArrayList<>();
    public static final List<RectF> arcs = new ArrayList<>();

    @Implementation
    @Override
    protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
        if (paint.getColor() == Color.RED && paint.getStyle() == Paint.Style.STROKE) {
            frames.add(new RectF(left, top, right, bottom));
        }
        super.drawRect(left, top, right, bottom, paint);
    }

    @Implementation
    @Override
    protected void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        arcs.add(new RectF(oval));
        super.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
    }
}
