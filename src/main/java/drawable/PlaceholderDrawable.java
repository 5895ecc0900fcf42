/*
 * An empty drawable: draw, setAlpha and setColorFilter do nothing, and getOpacity reports
 * TRANSLUCENT, so nothing behind it is treated as hidden.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import drawablesupport.SupportDrawable;

public class PlaceholderDrawable extends Drawable implements SupportDrawable {

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
