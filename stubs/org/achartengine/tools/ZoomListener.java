// Stand-in for AChartEngine's ZoomListener (the library is not served by Maven Central here),
// written from this app's callers.
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
