/*
 * Slides up to two views horizontally at the same time and reports start and end to an IAnimTrans
 * callback. TO_LR records each view's current translationX and moves it by its own offset over a
 * 250 ms eased ValueAnimator running from 0 to 1. When the value reaches 1, onEnd packs the
 * callback, the views and the extra object into a TransmitData and posts it through the shared
 * SHandler. Delivery of that message back into onHandleMsg finally calls IAnimTrans.onEnd, so the
 * end callback arrives through the message queue after the last frame, not inside the animator
 * listener.
 */
package hf.lib.controls;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import hf.lib.handler.IHandleMsg;
import hf.lib.handler.Msg;
import hf.lib.handler.SHandler;

public class AnimTrans implements IHandleMsg
{

    /**
     * Animation length in milliseconds, passed to ValueAnimator.setDuration.
     */
    private final int DURATION = 250;

    public void TO_LR(final IAnimTrans iAnimTrans, final View v1, final int d1, final View v2, final int d2)
    {
        TO_LR(iAnimTrans, v1, d1, v2, d2, null);
    }

    public void TO_LR(final IAnimTrans iAnimTrans, final View v1, final int d1, final View v2, final int d2, final Object obj)
    {
        // With no views there is nothing to move, so onStart is skipped, but the end message is
        // still posted and onEnd still arrives.
        if (v1 == null && v2 == null)
        {
            onEnd(iAnimTrans, null, null, obj);
        }
        else
        {
            // Offsets are relative to the current position: a view already at translationX 100
            // with d1 = -300 ends at -200, not at -300.
            final float trans1 = (v1 != null ? v1.getTranslationX() : 0);
            final float trans2 = (v2 != null ? v2.getTranslationX() : 0);
            final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(DURATION).start();
            if (iAnimTrans != null)
            {
                iAnimTrans.onStart();
            }

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // The animated value is the eased fraction in 0..1; at the time midpoint the
                    // accelerate-decelerate curve gives 0.5, so d1 = -300 has moved the view by
                    // -150.
                    Float value = (Float) animation.getAnimatedValue();
                    if (v1 != null)
                    {
                        v1.setTranslationX(trans1 + (value * d1));
                    }

                    if (v2 != null)
                    {
                        v2.setTranslationX(trans2 + (value * d2));
                    }

                    // The final frame reports 1, and only then is the end notification sent.
                    if (value == 1)
                    {
                        onEnd(iAnimTrans, v1, v2, obj);
                    }
                }
            });
        }
    }

    private void onEnd(final IAnimTrans iAnimTrans, final View v1, final View v2, final Object obj)
    {
        final TransmitData tData = new TransmitData();
        tData.iAnimTrans = iAnimTrans;
        tData.v1 = v1;
        tData.v2 = v2;
        tData.obj = obj;
        SHandler handler = SHandler.getInstance();
        Msg msg = handler.obtainMessage();
        msg.what = 0;
        // The message carries what 0, a delay of 50 and this object as handler, so it comes back
        // to onHandleMsg; the what value must match the case there.
        msg.delay = 50;
        msg.iHandleMessage = this;
        msg.obj = tData;
        handler.sendMsg(msg);
    }

    @Override
    public void onHandleMsg(Msg msg)
    {
        if (msg != null)
        {
            switch (msg.what)
            {
                case 0:
                    // Only payloads built by onEnd are handled, and a null callback means nothing
                    // is reported.
                    if (msg.obj instanceof TransmitData)
                    {
                        TransmitData tData = (TransmitData) msg.obj;
                        if (tData.iAnimTrans != null)
                        {
                            tData.iAnimTrans.onEnd(tData.v1, tData.v2, tData.obj);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Bundles the callback, both views and the caller's object so they can travel together in the
     * single obj slot of Msg.
     */
    private class TransmitData
    {
        IAnimTrans iAnimTrans;
        View v1;
        View v2;
        Object obj;
    }

    public interface IAnimTrans
    {
        void onStart();

        void onEnd(View v1, View v2, Object obj);
    }
}
