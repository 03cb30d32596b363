/*
 * Detects the soft keyboard opening and closing by watching the root view's visible window frame
 * on every global layout. The first non-zero bottom edge seen is kept as a baseline. Any later
 * frame whose bottom sits above it counts as open, and a return to the baseline counts as closed.
 * Only changes of state reach the listeners, and opening passes the height difference.
 */
package hf.lib.controls;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {
    View view;
    boolean isOpened;
    int lastSoftKeyboardHeightInPx,rectBottom;
    List<SoftKeyboardStateListener> listeners;
    public SoftKeyboardStateHelper(View activityRootView,SoftKeyboardStateListener listener) {
        this(activityRootView,false,listener);
    }

    public SoftKeyboardStateHelper(View activityRootView, boolean isSoftKeyboardOpened,SoftKeyboardStateListener listener) {
        this.view = activityRootView;
        this.isOpened = isSoftKeyboardOpened;
        this.listeners = new LinkedList<>();
        addSoftKeyboardStateListener(listener);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        view.getWindowVisibleDisplayFrame(r);
        // The baseline is latched once, so if the first layout happens with the keyboard already
        // up, that smaller bottom becomes the baseline and later opens are measured from it.
        if (rectBottom==0 && r.bottom>0){
            rectBottom=r.bottom;
        }
        // Example: a baseline of 1920 and a frame bottom of 1100 give 820 px, which is reported as
        // the keyboard height.
        int heightDiff = rectBottom - (r.bottom);

        // The isOpened flag keeps repeated layouts in the same state silent;
        // setIsSoftKeyboardOpened can override it, and the next change is then judged against the
        // caller's value.
        if (!isOpened && heightDiff > 0){
            isOpened=true;
            notifyOnSoftKeyboardOpened(heightDiff);
        }else if (isOpened && heightDiff <= 0){
            isOpened=false;
            notifyOnSoftKeyboardClosed();
        }
    }

    public void setIsSoftKeyboardOpened(boolean isSoftKeyboardOpened) {
        isOpened = isSoftKeyboardOpened;
    }

    public boolean isSoftKeyboardOpened() {
        return isOpened;
    }

    public int getLastSoftKeyboardHeightInPx() {
        return lastSoftKeyboardHeightInPx;
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener){
        listeners.remove(listener);
    }

    private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
        lastSoftKeyboardHeightInPx=keyboardHeightInPx;
        // Listeners are iterated over a copy, so one can add or remove listeners inside its
        // callback; null entries, including a null passed to the constructor, are skipped.
        for (SoftKeyboardStateListener listener : new LinkedList<>(listeners)) {
            if (listener != null) {
                listener.onSoftKeyboardOpened(keyboardHeightInPx);
            }
        }
    }

    private void notifyOnSoftKeyboardClosed() {
        for (SoftKeyboardStateListener listener : new LinkedList<>(listeners)) {
            if (listener != null) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }
}
