// Stand-in for AChartEngine's GraphicalView (the library is not served by Maven Central here),
// written from this app's callers.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomListener;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final List<ZoomListener> zoomListeners = new ArrayList<>();
    private final List<PanListener> panListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean touched;
    private float touchX;
    private float touchY;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    /**
     * Both flags are ignored and the stored listeners are never called, unlike AChartEngine, which
     * zooms from buttons or pinch and notifies them.
     */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        zoomListeners.add(listener);
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /**
     * Only the touch point is recorded, unlike the library, which pans and zooms on touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touched = true;
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    /** Visible range {minX, maxX, minY, maxY}: the renderer's where set, else the data's. */
    private double[] range() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            minX = Math.min(minX, s.getMinX());
            maxX = Math.max(maxX, s.getMaxX());
            minY = Math.min(minY, s.getMinY());
            maxY = Math.max(maxY, s.getMaxY());
        }
        double[] r = {renderer.getXAxisMin(), renderer.getXAxisMax(),
                renderer.getYAxisMin(), renderer.getYAxisMax()};
        if (r[0] == Double.MAX_VALUE) r[0] = minX;
        if (r[1] == -Double.MAX_VALUE) r[1] = maxX;
        if (r[2] == Double.MAX_VALUE) r[2] = minY;
        if (r[3] == -Double.MAX_VALUE) r[3] = maxY;
        return r;
    }

    private float sx(double[] r, double x) {
        double span = r[1] - r[0];
        return (float) (span > 0 ? (x - r[0]) / span * getWidth() : getWidth() / 2.0);
    }

    private float sy(double[] r, double y) {
        double span = r[3] - r[2];
        return (float) (span > 0 ? getHeight() - (y - r[2]) / span * getHeight() : getHeight() / 2.0);
    }

    /**
     * Only series lines are drawn, with no axes, labels, grid or legend, unlike AChartEngine.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        double[] r = range();
        paint.setStyle(Paint.Style.STROKE);
        int n = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int i = 0; i < n; i++) {
            XYSeries s = dataset.getSeriesAt(i);
            XYSeriesRenderer sr = renderer.getSeriesRendererAt(i);
            paint.setColor(sr.getColor());
            paint.setStrokeWidth(sr.getLineWidth());
            for (int p = 1; p < s.getItemCount(); p++) {
                canvas.drawLine(sx(r, s.getX(p - 1)), sy(r, s.getY(p - 1)),
                        sx(r, s.getX(p)), sy(r, s.getY(p)), paint);
            }
        }
    }

    /** The point nearest the last touch, or null when there is no touch or no point. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        // Returns the nearest point at any distance, unlike the library, which returns a point
        // only within its selectable buffer.
        if (!touched) return null;
        double[] r = range();
        SeriesSelection best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            for (int p = 0; p < s.getItemCount(); p++) {
                double dx = sx(r, s.getX(p)) - touchX, dy = sy(r, s.getY(p)) - touchY;
                double d = dx * dx + dy * dy;
                if (d < bestDist) {
                    bestDist = d;
                    best = new SeriesSelection(i, p, s.getX(p), s.getY(p));
                }
            }
        }
        return best;
    }
}
