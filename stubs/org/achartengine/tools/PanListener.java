// Stand-in for AChartEngine's PanListener (the library is not served by Maven Central here),
// written from this app's callers.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
