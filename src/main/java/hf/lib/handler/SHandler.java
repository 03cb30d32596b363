/*
 * Lazily created singleton that posts each Msg to a Handler bound to the main looper, so the
 * message's callback runs there after msg.delay milliseconds. obtainMessage allocates a new Msg
 * each time, with no pooling.
 */
package hf.lib.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers Msg objects to their IHandleMsg on the main thread.
 */
public class SHandler {
    private static SHandler mThis;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized SHandler getInstance() {
        if (mThis == null) {
            mThis = new SHandler();
        }
        return mThis;
    }

    public Msg obtainMessage() {
        return new Msg();
    }

    public void sendMsg(final Msg msg) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                msg.iHandleMessage.onHandleMsg(msg);
            }
        }, msg.delay);
    }
}
