package com.pv.twonkyremote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Horizontal slider built from a nine-patch background and channel plus a thumb bitmap. It reports
 * its position to weakly held listeners as a percent of the background width.
 */
public class SliderView extends View {
	private final String TAG = "SliderView";

	private final int ORIENTATION_BOTH = 0;
	private final int ORIENTATION_HORIZONTAL = 1;
	private final int ORIENTATION_VERTICAL = 2;
	/**
	 * Fixed at horizontal. mPosX and the percent are only computed for horizontal.
	 */
	private int mOrientation = ORIENTATION_HORIZONTAL;

    Context mContext;

    // This is the background for the slider
    private NinePatchDrawable mBack;
    // This is the channel for the slider
    private NinePatchDrawable mChannel;
    
    private BitmapDrawable mThumb;
    private BitmapDrawable mThumbFocus;
    // Determines whether we're drawing the thumb or thumbfocus -- for touch-down state
    private BitmapDrawable mThumbDraw;
        
    private float mPosX=0;	// set this to the 'left' of your thumb upon start
    private float mPosY=0;
    private float mLastTouchX=0;
    private float mLastTouchY=0;
    private float mPercent=0;
    
    // Whether the user is allowed to scroll this view
    private boolean mUserCanScroll = true;
    // User state
    private boolean mUserIsScrolling = false; 

    // Ideally we get this data from the drawables...
    private int szThumbWidth;
    private int szThumbHeight;
    private int szBackWidth;
    /**
     * Set only by SetDisplayData. Until then it is 0.
     */
    private int szBackHeight;
    
    public SliderView(Context context) {
        this(context, null);
    }


    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        statusListeners	= new LinkedList<WeakReference<SliderViewListener>>();
    }

    /**
     * thumb must not be null, because its intrinsic size sets the thumb dimensions. This also
     * resets the drawn thumb to the unfocused one.
     */
    public void SetDrawables(NinePatchDrawable background, BitmapDrawable thumb, BitmapDrawable thumbfocus, NinePatchDrawable channel) {
    	mBack = background;	
    	mThumb = thumb;
    	mChannel = channel;
    	mThumbFocus = thumbfocus;
    	
    	mThumbDraw = mThumb;
    	
        szThumbWidth = thumb.getIntrinsicWidth();
        szThumbHeight = thumb.getIntrinsicHeight();
    }
    
    public void SetCanScroll(boolean scrollable) {
    	mUserCanScroll = scrollable;
    }
    
    public boolean GetCanScroll() {
    	return mUserCanScroll;
    }

    public float GetPercent() {
    	return mPercent;
    }
    
    /**
     * Ignored while the user is dragging, so outside updates do not fight the finger. Example:
     * szBackWidth 200 and percent 25 give mPosX 50.
     */
    public void SetPercent(float percent) {
    	if (false == mUserIsScrolling) {
    		mPercent = percent;
    		if (mOrientation == ORIENTATION_HORIZONTAL) {
    			mPosX = szBackWidth * (percent/100);
    		}
            invalidate();
    	}
    }
    
    /**
     * Inverse of SetPercent: mPosX 50 over width 200 gives 25. With szBackWidth 0 this is float
     * division, so it yields NaN or infinity rather than throwing.
     */
    private float calcPercent() {
    	float percent = 0;
    	if (mOrientation == ORIENTATION_HORIZONTAL) {
    		percent = 100f * mPosX/szBackWidth;
    	}
    	mPercent = percent;
    	return mPercent;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // this is the x offset at which the thumb is drawn
        float centerPos = 0;

        // Save and restore keep the translations below from leaking to later drawing.
        canvas.save();

        // The background is shifted right by one and a half thumb widths, for example 30 for a 20
        // px thumb. This sits inside the three thumb widths of padding added in SetDisplayData.
        int offset = szThumbWidth/2+szThumbWidth;
        canvas.translate(offset, 0);
        mBack.draw(canvas);
        
        // Draw the channel first
        Rect r = mChannel.getBounds();
        // The channel is at least half a thumb wide. Once mPosX reaches one thumb width it ends at
        // mPosX minus half a thumb. Example: thumb 20 and mPosX 100 put the channel end at 90 and
        // the thumb at 80.
        r.right=szThumbWidth/2;
        
        if (mPosX >= szThumbWidth) {
        	r.right = (int) (mPosX - szThumbWidth/2);
        	centerPos = mPosX-szThumbWidth;
        }
        mChannel.setBounds(r);
        mChannel.draw(canvas);

        canvas.translate(centerPos, mPosY);        
        mThumbDraw.draw(canvas);
        canvas.restore();
    }


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When scrolling is disabled, touches are still consumed so they do not reach views
		// underneath.
		if (mUserCanScroll == false) return true;
		
		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			final float x = ev.getX();
			final float y = ev.getY();
			// The starting x is clamped to the range 0 to szBackWidth.
			if (mOrientation == ORIENTATION_BOTH || mOrientation == ORIENTATION_HORIZONTAL) {
				// Remember where the motion event started
				if (x < 0) mLastTouchX = 0.0f;
				else
				if (x > szBackWidth) mLastTouchX = szBackWidth;
				else mLastTouchX = x;
			}
			if (mOrientation == ORIENTATION_BOTH || mOrientation == ORIENTATION_VERTICAL) {
				mLastTouchY = y;
			}
			
			// The focus thumb is shown from touch down until release.
			mThumbDraw = mThumbFocus;
			break;
		case MotionEvent.ACTION_MOVE:
			// Set on move, not on down, so a tap without movement never blocks SetPercent.
			mUserIsScrolling = true;
			final float x1 = ev.getX();
			final float y1 = ev.getY();
			// Calculate the distance moved
			if (mOrientation == ORIENTATION_BOTH || mOrientation == ORIENTATION_HORIZONTAL) {
				// The drag is relative: the thumb moves by the finger's delta instead of jumping
				// to the finger.
				float dx = x1 - mLastTouchX;
				// Move the object
				mPosX += dx;
				// Remember this touch position for the next move event
				mLastTouchX = x1;
			}
			if (mOrientation == ORIENTATION_BOTH || mOrientation == ORIENTATION_VERTICAL) {
				float dy = y1 - mLastTouchY;
				mPosY += dy;
				mLastTouchY = y1;
			}
			
			// mPosX is clamped to the range 0 to szBackWidth, and the last touch is reset to the
			// clamped edge.
			if (mPosX < 0.0f) {
				mPosX = 0.0f;
				mLastTouchX = mPosX;
			}
			else
			if (mPosX > szBackWidth) {
				mPosX = szBackWidth;
				mLastTouchX = mPosX;
			}
			// Invalidate to request a redraw
			invalidate();
			// OnScroll fires on every move; OnChange fires once on release, even for a tap without
			// movement.
			sendEvent(eventType.eventOnScroll,calcPercent());
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mUserIsScrolling = false;
			mThumbDraw = mThumb;
			invalidate();
			sendEvent(eventType.eventOnScrollChange,calcPercent());
			break;
		}
		// Returning true keeps the move and up events coming to this view.
		return true;
	}

	//
	// This is a little kludgy...
	//
	public static class SliderDisplayData {
		/**
		 * Holds only resource ids and geometry; SetDisplayData turns them into drawables and a
		 * layout size.
		 */
		public SliderDisplayData(int relativeLayoutID,
								int thumb,
								int thumbFocus,
								Graphic.PVSize thumbSize,
								Graphic.PVRect thumbBounds,
								int backgroundID,
								Graphic.PVSize backgroundSize,
								Graphic.PVRect backgroundBounds,
								int channelID,
								Graphic.PVSize channelSize,
								Graphic.PVRect channelBounds)
		{
			this.relativeLayoutID = relativeLayoutID;
			thumbID = thumb;
			thumbFocusID = thumbFocus;
			
			this.thumbSize = thumbSize;
			this.thumbBounds = thumbBounds;
			
			this.backgroundID = backgroundID;
			this.backgroundSize = backgroundSize;
			this.backgroundBounds = backgroundBounds;
			this.channelID = channelID;
			this.channelSize = channelSize;
			this.channelBounds = channelBounds;
		}
		int relativeLayoutID;
		
		int thumbID;
		int thumbFocusID;
		Graphic.PVSize thumbSize;
		Graphic.PVRect thumbBounds;
		
		int backgroundID;
		Graphic.PVSize backgroundSize;
		Graphic.PVRect backgroundBounds;
		
		int channelID;
		Graphic.PVSize channelSize;
		Graphic.PVRect channelBounds;
	};
	
	//
	// Slider configuration
	//
	public boolean SetDisplayData(SliderDisplayData d) {
		// Setup the thumb drawables	
		Bitmap  resizedBitmap=BitmapFactory.decodeResource(getResources(),d.thumbID);
		BitmapDrawable thumb = new BitmapDrawable(resizedBitmap);	
    	// The normal and focus thumbs share the same bounds.
    	thumb.setBounds(d.thumbBounds.left, d.thumbBounds.top, d.thumbBounds.left + d.thumbBounds.width, d.thumbBounds.top + d.thumbBounds.height);
    	
		resizedBitmap=BitmapFactory.decodeResource(getResources(),d.thumbFocusID);
		BitmapDrawable thumbfocus = new BitmapDrawable(resizedBitmap);	
    	thumbfocus.setBounds(d.thumbBounds.left, d.thumbBounds.top, d.thumbBounds.left + d.thumbBounds.width, d.thumbBounds.top + d.thumbBounds.height);

		// Setup the background drawables.  We cast to NPD since we're taking
		// advantage of this drawable's scaling abilities
    	NinePatchDrawable background = (NinePatchDrawable) getResources().getDrawable(d.backgroundID);
    	background.setBounds(d.backgroundBounds.left, d.backgroundBounds.top, d.backgroundBounds.left + d.backgroundBounds.width, d.backgroundBounds.top + d.backgroundBounds.height);
    	
    	// The travel range is the background width; 0 to 100 percent maps onto the range 0 to this
    	// width.
    	this.szBackWidth = d.backgroundBounds.width;
    	this.szBackHeight = d.backgroundBounds.height;
    	
    	// Setup the channel drawable.  We cast to NPD since we're taking
		// advantage of this drawable's scaling abilities
    	NinePatchDrawable channel = (NinePatchDrawable) getResources().getDrawable(d.channelID);
    	channel.setBounds(d.channelBounds.left, d.channelBounds.top, d.channelBounds.left + d.channelBounds.width, d.channelBounds.top + d.channelBounds.height);
    	
    	this.SetDrawables(background, thumb, thumbfocus, channel);
	
    	// Set the padding for thumb on either side
    	int width = d.backgroundBounds.width;
    	// Layout width is the background plus three thumb widths, for example 200 + 3 × 20 = 260.
    	// Height is the thumb height.
    	width += d.thumbSize.width*3;
    	
    	// mContext must be an Activity. If the layout id is not found, the view is not added, but
    	// true is still returned.
    	RelativeLayout relLayout = (RelativeLayout)((Activity) mContext).findViewById(d.relativeLayoutID);
		if (relLayout != null) {
    		relLayout.addView(this, width, d.thumbSize.height);
		}
    	return true;
	}
	

    /**
     * The list of listeners for SliderView, all of which will be notified of slider events
     * Use of WeakReference here is to hold on to listeners, in case the listener survives the
     * destruction of the Activity it was associated with
     */
    protected LinkedList<WeakReference<SliderViewListener>> statusListeners;
    
    /**
     * There is no duplicate check here, so registering the same listener twice gives it two
     * callbacks per event.
     */
    public boolean registerListener(SliderViewListener listener) {
		synchronized(statusListeners) {/* LOCKED */
    		statusListeners.add(new WeakReference<SliderViewListener>(listener));
       	}
		return true;
	}
	
    public boolean unregisterListener(SliderViewListener listener) {
		synchronized(statusListeners) {/* LOCKED */
	    	Iterator<WeakReference<SliderViewListener>> iter = statusListeners.iterator();
	
	    	while (iter.hasNext()) {
	    		WeakReference<SliderViewListener> weakref = iter.next();
	    		// Besides the given listener, this also drops entries whose listener has been
	    		// collected.
	    		if (listener == weakref.get() || weakref.get() == null) {
	    			iter.remove();
	    		}
	    	}
		}
		return true;
    }

    private enum eventType {
    	eventOnScroll,
    	eventOnScrollChange
    }
    
    
    /**
     * Called from onTouchEvent. Listeners run in registration order while the list lock is held.
     */
    public void sendEvent(eventType type,float percent) {
    	synchronized (statusListeners) {	    	
        	// Iterate through the listeners...
        	Iterator<WeakReference<SliderViewListener>> iter = statusListeners.iterator();
        	
        	while (iter.hasNext()) {
            	SliderViewListener listener = iter.next().get();
            	
            	// If this listener is still around, 
            	if (listener != null) {
            		if (type == eventType.eventOnScroll) {
            			listener.OnScroll(percent);
            		} else
            		if (type == eventType.eventOnScrollChange) {
            			listener.OnChange(percent);
            		}
            	} else {
            		// This listener's gone, remove our reference to it
            		iter.remove();
            	}
        	}
        }
    }
}
