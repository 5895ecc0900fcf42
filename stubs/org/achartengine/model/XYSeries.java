// Stand-in for AChartEngine's XYSeries (the library is not served by Maven Central here),
// written from this app's callers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<Double> xs = new ArrayList<>();
    private final List<Double> ys = new ArrayList<>();
    private double minX = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public synchronized void add(double x, double y) {
        // Points are kept in insertion order here, whereas the real XYSeries keeps them sorted by
        // x in a TreeMap-based index, so getX and getY indices can differ.
        xs.add(x);
        ys.add(y);
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public synchronized int getItemCount() {
        return xs.size();
    }

    public synchronized double getX(int index) {
        return xs.get(index);
    }

    public synchronized double getY(int index) {
        return ys.get(index);
    }

    public synchronized double getMinX() {
        return minX;
    }

    public synchronized double getMaxX() {
        return maxX;
    }

    public synchronized double getMinY() {
        return minY;
    }

    public synchronized double getMaxY() {
        return maxY;
    }
}
