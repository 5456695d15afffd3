/*
 * Checks that FilterImageView sets a color filter on its drawable while pressed and clears it on
 * cancel. touch sends single MotionEvents through dispatchTouchEvent at coordinates in the view's
 * own space.
 */
package uk.co.syravex.uitoolkit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterImageViewTest {

    /**
     * The event is obtained with zero down and event times and no meta state; the view's return
     * value is passed back.
     */
    private static boolean touch(FilterImageView view, int action, float x, float y) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A view made in code, away from its parent's origin, filters while pressed inside and clears on cancel. */
    @Test
    public void pressInsideKeepsTheFilterAndCancelClearsIt() {
        FilterImageView view = new FilterImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable(0xff336699));
        // The view spans 100 to 150 on both axes of its parent. The touches at 10 and 20 are
        // therefore inside its 50-by-50 bounds only in the view's own coordinates.
        view.layout(100, 100, 150, 150);

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 20, 20);
        assertNotNull(view.getDrawable().getColorFilter());

        touch(view, MotionEvent.ACTION_CANCEL, 20, 20);
        assertNull(view.getDrawable().getColorFilter());
    }
}
