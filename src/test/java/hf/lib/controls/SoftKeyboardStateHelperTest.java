/*
 * Drives SoftKeyboardStateHelper by faking the root view's visible frame and dispatching
 * global-layout events by hand. A shrinking frame must be reported once as the keyboard opening,
 * with its height. A restored frame must be reported as the keyboard closing.
 */
package hf.lib.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardStateHelperTest {

    /** A root view whose visible frame the test sets, as the window would on a keyboard change. */
    static class RootView extends View {
        /**
         * Bottom edge of the visible frame. 1920 is the full-height state, and lowering it stands
         * for a keyboard covering the window.
         */
        int bottom = 1920;

        RootView(Context ctx) {
            super(ctx);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            outRect.set(0, 0, 1080, bottom);
        }
    }

    @Test
    public void reportsOpenOnceAndClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RootView root = new RootView(activity);
        final List<String> events = new ArrayList<>();
        SoftKeyboardStateHelper helper = new SoftKeyboardStateHelper(root, null);
        helper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                events.add("open " + keyboardHeightInPx);
            }

            @Override
            public void onSoftKeyboardClosed() {
                events.add("closed");
            }
        });

        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // A layout with the full frame produces no event, so the helper starts out closed and
        // reports only changes.
        assertTrue(events.isEmpty());
        root.bottom = 1100;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // The repeated layout with the same frame must not repeat the open event; the final event
        // count checks this.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // 820 is 1920 minus 1100, the distance the visible bottom moved up.
        assertEquals(820, helper.getLastSoftKeyboardHeightInPx());
        root.bottom = 1920;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(2, events.size());
        assertEquals("open 820", events.get(0));
        assertEquals("closed", events.get(1));
    }
}
