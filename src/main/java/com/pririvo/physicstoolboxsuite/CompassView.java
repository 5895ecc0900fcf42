package com.pririvo.physicstoolboxsuite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial with tick marks, a needle and an N marker, turned by the azimuth in degrees. A level dot,
 * drawn unrotated, sits off the centre by roll (x) and pitch (y); 90 degrees of tilt, the most it
 * shows, puts it at 80% of the radius.
 */
public class CompassView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float azimuth;
    private float pitch;
    private float roll;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3f);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void updateOrientation(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.9f;

        canvas.save();
        canvas.rotate(azimuth, cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        // Twelve ticks, longer at the four cardinal points; twelve turns of 30 come back round.
        for (int deg = 0; deg < 360; deg += 30) {
            canvas.drawLine(cx, cy - r, cx, cy - r * (deg % 90 == 0 ? 0.8f : 0.9f), paint);
            canvas.rotate(30f, cx, cy);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawLine(cx, cy, cx, cy - r * 0.6f, paint);
        paint.setTextSize(r * 0.15f);
        canvas.drawText("N", cx, cy - r * 0.65f, paint);
        canvas.restore();

        paint.setColor(Color.BLUE);
        float perDegree = r * 0.8f / 90f;
        canvas.drawCircle(cx + clamp(roll) * perDegree, cy + clamp(pitch) * perDegree, r * 0.06f, paint);
    }

    private static float clamp(float degrees) {
        return Math.max(-90f, Math.min(90f, degrees));
    }

}
