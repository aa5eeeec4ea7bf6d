package io.talbevo.sdk.face.tech5.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The face screen's overlay: the preview dimmed outside an oval where the face goes, the oval's
 * outline coloured by the state, and the hold progress drawn as an arc along it.
 */
public class FaceOvalOverlayView extends View {

    public enum OverlayState { IDLE, PROCESSING, FAILURE }

    private OverlayState state = OverlayState.IDLE;
    private float progress = 0f;
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path cutOut = new Path();

    public FaceOvalOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dim.setColor(0x99000000);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(8f);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(16f);
        arc.setColor(Color.GREEN);
    }

    public OverlayState getState() {
        return state;
    }

    public void setState(OverlayState state) {
        this.state = state;
        if (state != OverlayState.PROCESSING) progress = 0f;
    }

    /** The hold progress, 0 to 1. */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        oval.set(w * 0.15f, h * 0.2f, w * 0.85f, h * 0.7f);
        cutOut.reset();
        cutOut.setFillType(Path.FillType.EVEN_ODD);
        cutOut.addRect(0, 0, w, h, Path.Direction.CW);
        cutOut.addOval(oval, Path.Direction.CW);
        canvas.drawPath(cutOut, dim);
        outline.setColor(state == OverlayState.FAILURE ? Color.RED : state == OverlayState.PROCESSING ? Color.YELLOW : Color.WHITE);
        canvas.drawOval(oval, outline);
        if (state == OverlayState.PROCESSING && progress > 0f) canvas.drawArc(oval, -90f, 360f * progress, false, arc);
    }
}
