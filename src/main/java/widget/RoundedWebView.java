package widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.webkit.WebView;

import display.DisplayUtils;

/**
 * A WebView that clips its drawing to rounded corners while cornerClipEnabled. The radii start
 * with the two top corners rounded; a corner set to 0 stays square.
 */
public class RoundedWebView extends WebView {
    private static final float RADIUS_DP = 12f;
    /** x and y radius of each corner: top left, top right, bottom right, bottom left. */
    public float[] cornerRadii = new float[8];
    public boolean cornerClipEnabled;
    private final Path clip = new Path();

    public RoundedWebView(Context context) {
        super(context);
        float radius = DisplayUtils.dpToPx(context, RADIUS_DP);
        for (int i = 0; i < 4; i++) {
            cornerRadii[i] = radius;
        }
    }

    /**
     * Sizes the rounded corners for the activity's display.
     */
    public void setRoundCorner(Activity activity) {
        float radius = DisplayUtils.dpToPx(activity, RADIUS_DP);
        for (int i = 0; i < 8; i++) {
            if (cornerRadii[i] != 0f) {
                cornerRadii[i] = radius;
            }
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!cornerClipEnabled) {
            super.draw(canvas);
            return;
        }
        clip.reset();
        clip.addRoundRect(new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight()),
                cornerRadii, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
