/*
 * Two helpers a screen applies to its views: one sizes a spacer to the system status bar's height,
 * the other dims a view while it is pressed. Each changes only the view passed in.
 */
package speedtest.core.net.tools;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    /**
     * Sizes the screen's top spacer to the status bar, so the content below it starts under the bar.
     */
    public static void adaptScreen(Activity activity, View spacer) {
        // Looks up the framework dimension by name; 0 means there is none, and the spacer
        // collapses to 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        spacer.setLayoutParams(params);
    }

    /**
     * Dims the view while it is touched. The touch is not consumed, so the click still fires.
     */
    public static void addClickEffect(View view) {
        // Replaces any touch listener the view already had.
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.5f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A move that slides off the view leaves the alpha at 0.5 until the up or cancel
                // arrives.
                v.setAlpha(1f);
            }
            return false;
        });
    }
}
