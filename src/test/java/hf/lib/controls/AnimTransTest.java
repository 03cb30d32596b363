/*
 * Checks AnimTrans.TO_LR by advancing virtual time on Robolectric's paused main looper. The views
 * must reach their translations, and the listener's onEnd must fire later, on the main thread,
 * carrying the same views and payload. A second case shows that with no views onStart is skipped
 * but onEnd still fires.
 */
package hf.lib.controls;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimTransTest {
    /**
     * Each onEnd is stored as v1, v2, obj in that order, so tests can check identity by index.
     */
    private final List<Object[]> ends = new ArrayList<>();
    private int starts;
    private boolean endOnMain;

    private final AnimTrans.IAnimTrans listener = new AnimTrans.IAnimTrans() {
        @Override
        public void onStart() {
            starts++;
        }

        @Override
        public void onEnd(View v1, View v2, Object obj) {
            // Captured inside the callback to prove onEnd runs on the main looper.
            endOnMain = Looper.myLooper() == Looper.getMainLooper();
            ends.add(new Object[]{v1, v2, obj});
        }
    };

    @Test
    public void slidesBothViewsThenEndsLater() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View v1 = new View(activity);
        View v2 = new View(activity);
        v1.setTranslationX(100);
        Object obj = new Object();

        // onStart is counted at once, before any looper time passes.
        new AnimTrans().TO_LR(listener, v1, -300, v2, 50, obj);
        assertEquals(1, starts);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(260));
        // v1 started at 100 and was given -300, ending at -200. So the value is an offset added to
        // the current translation; v2 likewise goes from 0 to 50.
        assertEquals(-200f, v1.getTranslationX(), 0.001f);
        assertEquals(50f, v2.getTranslationX(), 0.001f);
        // After 260 ms the views have arrived but onEnd has not fired, so the end comes after the
        // slide finishes.
        assertTrue(ends.isEmpty());

        // Another 60 ms, 320 in all, is enough for the end callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, ends.size());
        assertSame(v1, ends.get(0)[0]);
        assertSame(v2, ends.get(0)[1]);
        assertSame(obj, ends.get(0)[2]);
        assertTrue(endOnMain);
    }

    @Test
    public void noViewOnlyEnds() {
        new AnimTrans().TO_LR(listener, null, 10, null, 10, "x");
        // With both views null nothing animates, yet onEnd still arrives within 60 ms with the
        // payload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(0, starts);
        assertEquals(1, ends.size());
        assertEquals("x", ends.get(0)[2]);
    }
}
