package com.pv.twonkyremote;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;

/**
 * An AnimationDrawable that runs a callback once the last frame's duration has passed.
 */
public class CustomAnimationDrawable extends AnimationDrawable
{
    /** The index of the current frame before it's incremented. */
    private int iCurFrame = -1;

    /** Callback run once the last frame has been shown. */
    private Runnable iCallback = null;
    
    @Override
    public void run()
    {
        super.run();

        // Starts at -1, so the first run yields frame 0.
        iCurFrame++;

        // Matches only once per count. The callback is scheduled again only after unscheduleSelf
        // resets the counter.
        if (iCurFrame == getNumberOfFrames() - 1)
        {
            // We should be on the last frame of the animation, so schedule
            // the callback for this moment.
            if (null != iCallback)
                scheduleSelf(iCallback, SystemClock.uptimeMillis() + getDuration(iCurFrame));
        }
    }
    
    @Override
    public void unscheduleSelf(Runnable what)
    {
        // Reset our frame counter back to unknown state.
        super.unscheduleSelf(what);
        iCurFrame = -1;
    }
    
    public void setOnFinishCallback(Runnable r)
    {
        iCallback = r;
    }
    
    public Runnable getOnFinishCallback()
    {
        return iCallback;
    }
}
