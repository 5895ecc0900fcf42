// Stand-in for AChartEngine's ZoomEvent (the library is not served by Maven Central here),
// written from this app's callers.
package org.achartengine.tools;

public class ZoomEvent {
    private final boolean zoomIn;

    public ZoomEvent(boolean zoomIn) {
        this.zoomIn = zoomIn;
    }

    public boolean isZoomIn() {
        return zoomIn;
    }
}
