/*
 * Each method finds the view inside the given parent and starts a ViewPropertyAnimator towards
 * absolute target values. Calling it again with the same target therefore leaves the view where it
 * already is.
 */
package in.ixradex.discover_branding;
// Runs the slide (translationY) and scale animations on a child view looked up by id in its parent.

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class DSAnimations {
    Context context;

    public DSAnimations(Context context) {
        this.context = context;
    }

    public void runTranslateYAnimation(ViewGroup parent, int viewId, long duration, float translationY, long startDelay, TimeInterpolator interpolator) {
        // If no descendant has viewId, findViewById returns null and the next line throws a
        // NullPointerException.
        View view = parent.findViewById(viewId);
        view.animate().translationY(translationY).setDuration(duration).setStartDelay(startDelay).setInterpolator(interpolator).start();
    }

    public void runZoomInAnimation(ViewGroup parent, int viewId, long duration, float scaleX, float scaleY, long startDelay, TimeInterpolator interpolator) {
        View view = parent.findViewById(viewId);
        view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(duration).setStartDelay(startDelay).setInterpolator(interpolator).start();
    }
}
