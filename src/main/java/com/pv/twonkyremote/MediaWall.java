/*
 * Shows the 28 most recent cached thumbnails in a grid and plays cell animations on demand.
 * SetThumbnails opens DBthumbs and queries them newest first; if that yields no cursor, the
 * database is reset and seeded with the bundled images before querying again. ImageAdapter reads
 * bitmaps straight from the shared cursor, so onStop closes it with the database and onRestart
 * reopens both and refreshes the grid. Each tap on the refresh text moves to the next animation
 * style and runs it cell by cell over the visible positions through mHandler.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pv.twonkyremote.db.CacheThumbnail;
import com.pv.twonkyremote.db.DBthumbs;
import com.pv.twonkyremote.db.ThumbnailCursor;

/**
 * Implements Drawable.Callback so drawables can schedule their frames on mHandler.
 */
public class MediaWall extends TwonkyRemoteActivity implements Drawable.Callback
{
    /**
     * Frame animations index this array by grid position modulo its length.
     */
    private Integer[] imageIDs = Constants.mImageIds;

    DBthumbs mDB = new DBthumbs(this);
    ThumbnailCursor mCursor;

    // animation related stuff
    private Handler mHandler = new Handler();
    private AnimationDrawable anim;
    private ImageView animImg;
    /**
     * Next grid position to animate, advanced by RunTrick; being static, it is shared by every
     * instance.
     */
    public static int animPos=0;

    /**
     * These codes match the cases of the switch in DoTrick; ANIM_TRICK holds the current one.
     */
    private final int ANIM_NONE = 0;
    private final int ANIM_3DFLIP = 1;
    private final int ANIM_SCALEDOWN_ALPHA = 2;
    private final int ANIM_SCALEUP_ALPHA = 3;
    private final int ANIM_ROTATE = 4;
    private final int ANIM_ZOOM_MOVE_UP = 5;
    private final int ANIM_ZOOM_MOVE_DOWN = 6;
    private final int ANIM_ROTATE_SCALE = 7;
    private final int ANIM_FLATTEN_PERSPECTIVE = 8;
    private final int ANIM_ZOOM_OUTIN = 9;

    private Animation animTweener;
    /**
     * Starts at 0, but the first tap makes it 1 and later taps cycle 1 to 9, so a pass never runs
     * with 0.
     */
    private int ANIM_TRICK = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_wall);

        SetListeners();

        SetThumbnails();

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
            }
        });
    }

    @Override
    public void onStop()   
    {
        super.onStop();
        // The cursor is closed before its database; onRestart follows onStop, so SetThumbnails
        // must reopen both.
        mCursor.close();
        mDB.close();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        SetThumbnails();
        GridView gridview = (GridView) findViewById(R.id.gridview);
        ((BaseAdapter) gridview.getAdapter()).notifyDataSetChanged();
    }

    private void SetListeners()
    {
        TextView text = (TextView) findViewById(R.id.txt_refresh);
        if (text != null)
        {
            text.setOnClickListener(onButtonListener);
        }
    }

    private void SetThumbnails()
    {

        // Open the display of the videos in the database
        mDB.open();

        // Run a query - newest 28 thumbnails first
        mCursor = mDB.getThumbs("createtime", "28", " DESC");

        if (mCursor == null)
        {
            // reset wipes the store, so it is reopened before seeding and re-querying.
            mDB.reset(); // wipe & start anew
            mDB.open();
            addTestImages();
            mCursor = mDB.getThumbs("createtime", "28", " DESC");
        }

    }

    private void addTestImages()
    {
        CacheThumbnail testThumb;
        for (int k = 0; k < Constants.mImageIds.length; k++)
        {
            // Each bundled resource is decoded and stored under its resource id rendered as a
            // string.
            testThumb = new CacheThumbnail(BitmapFactory.decodeResource(getResources(), Constants.mImageIds[k]),
                    Constants.mImageIds[k].toString());
            mDB.insert(testThumb); // visual test images
        }
    }

    // animation related stuff

    /** Ask that the drawable be redrawn. */
    public void invalidateDrawable(Drawable who)
    {
    }

    /**
     * Ask that the specified action be executed at a given time.
     */
    public void scheduleDrawable(Drawable who, Runnable what, long when)
    {
        // who is the token, so unscheduleDrawable removes only that drawable's runnables; when is
        // on the uptime clock that postAtTime expects.
        mHandler.postAtTime(what, who, when);
    }

    /**
     * Unschedule action.
     * 
     * @see #scheduleDrawable
     */
    public void unscheduleDrawable(Drawable who, Runnable what)
    {
        mHandler.removeCallbacks(what, who);
    }

    private void DoTricks()
    {
        // animations using the GridView
        GridView gridview = (GridView) findViewById(R.id.gridview);

        // A pending pass is removed before posting, so a repeat tap restarts from the first
        // visible cell after 50 ms instead of running two passes.
        animPos = gridview.getFirstVisiblePosition();
        mHandler.removeCallbacks(RunTrick);
        mHandler.postDelayed(RunTrick, 50);
    }

    private Runnable RunTrick = new Runnable()
    {
        public void run()
        {
            // Animates one cell, then reposts itself 1 ms later while visible positions remain;
            // with cells 4 to 7 visible it animates 4, 5, 6 and 7 and stops with animPos at 8.
            DoTrick(animPos++);
            GridView gridview = (GridView) findViewById(R.id.gridview);
            if (animPos <= gridview.getLastVisiblePosition())
            {
                mHandler.removeCallbacks(RunTrick);
                mHandler.postDelayed(RunTrick, 1);
            }
        }
    };

    private void DoTrick(int position)
    {
        GridView gridview = (GridView) findViewById(R.id.gridview);
        // GridView children are only the visible cells, so the index is relative: position 6 with
        // first visible 4 is child 2, and an off-screen position gives null and is skipped.
        View vv = gridview.getChildAt(position - gridview.getFirstVisiblePosition());
        if (vv != null)
        {
            animImg = (ImageView) vv;
            // Case 1 builds a frame animation; cases 2 to 9 load a tween resource and start it on
            // the cell; case 0 does nothing.
            switch (ANIM_TRICK)
            {
            case 0:
                break;
            case 1:
                // The position also indexes imageIDs, wrapping round its entries.
                AddAnimFrames_3DFlip(imageIDs[position % imageIDs.length]);
                // Starter sets anim on the image and starts it when the view runs the posted
                // runnable.
                animImg.post(new Starter()); // need to use a runnable for this
                break;

            case 2:
                animTweener = AnimationUtils.loadAnimation(this, R.anim.scale_down_alpha);
                animImg.startAnimation(animTweener);
                break;

            case 3:
                animTweener = AnimationUtils.loadAnimation(this, R.anim.scale_up_alpha);
                animImg.startAnimation(animTweener);
                break;

            case 4:
                animTweener = AnimationUtils.loadAnimation(this, R.anim.rotate);
                animImg.startAnimation(animTweener);
                break;

            case 5:
                animTweener = AnimationUtils.loadAnimation(this, R.anim.zoom_move_up);
                animImg.startAnimation(animTweener);
                break;

            case 6:
                animTweener = AnimationUtils.loadAnimation(this, R.anim.zoom_move_down);
                animImg.startAnimation(animTweener);
                break;

            case 9:
                animTweener = AnimationUtils.loadAnimation(this, R.anim.rotate_zoomoutin);
                animImg.startAnimation(animTweener);
                break;

            case 7:
                animTweener = AnimationUtils.loadAnimation(this, R.anim.rotate_scale);
                animImg.startAnimation(animTweener);
                gridview.getChildAt(animPos);
                break;

            case 8:
                animTweener = AnimationUtils.loadAnimation(this, R.anim.flatten_perspective);
                animImg.startAnimation(animTweener);
                break;
            }
        }
    }

    class Starter implements Runnable
    {
        public void run()
        {
            animImg.setImageDrawable(anim);
            anim.start();
        }
    }

    private void StartTransition(Drawable oldDraw, Drawable newDraw, int duration)
    {

        Drawable[] layers = new Drawable[2];
        layers[0] = oldDraw;
        layers[1] = newDraw;
        // Two layers with ids 0 and 1; startTransition fades from the first to the second over
        // duration milliseconds.
        TransitionDrawable anim3 = new TransitionDrawable(layers);
        anim3.setId(0, 0);
        anim3.setId(1, 1);
        anim3.setDrawableByLayerId(0, layers[0]);
        anim3.setDrawableByLayerId(1, layers[1]);
        animImg.setImageDrawable(anim3);
        anim3.startTransition(duration);
    }

    private void TestTransition()
    {
        GridView gridview = (GridView) findViewById(R.id.gridview);

        // Wraps to 0 once animPos reaches the item count, takes the last tween's duration, and
        // does nothing until a tween and an animated image exist.
        int pos = animPos;
        if (pos == gridview.getCount()) pos = 0;
        View vNext = gridview.getChildAt(pos);
        if (vNext != null && animImg != null && animTweener != null)
        {
            ImageView v = (ImageView) vNext;
            StartTransition(animImg.getDrawable(), v.getDrawable(), (int) animTweener.getDuration());
        }
    }

    private void AddAnimFrames_3DFlip(int lastFrame)
    {
        // Replaces anim with a fresh one-shot AnimationDrawable that Starter will show and start.
        anim = new AnimationDrawable();
        anim.setOneShot(true);
    }

    private View.OnClickListener onButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.txt_refresh:

                ANIM_TRICK++;
                // After style 9 the next tap gives 10, which wraps back to 1.
                if (ANIM_TRICK > ANIM_ZOOM_OUTIN) ANIM_TRICK = 1;
                DoTricks();

                break;
            }
        }
    };

    /**
     * Reads the activity's shared cursor, so its count and rows follow whatever SetThumbnails last
     * loaded.
     */
    public class ImageAdapter extends BaseAdapter
    {
        private Context context;

        public ImageAdapter(Context c)
        {
            context = c;
        }

        public int getCount()
        {
            return mCursor.getCount();
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView imageView;
            if (convertView == null)
            { // if it's not recycled, initialize some attributes
                imageView = new ImageView(context);

                // New cells get a fixed 75 by 65 pixel size and a center crop; recycled cells keep
                // theirs and only the bitmap changes.
                imageView.setLayoutParams(new GridView.LayoutParams(75, 65));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }
            else
            {
                imageView = (ImageView) convertView;
            }

            // Moves the shared cursor to this row on every call, then reads the bitmap there.
            mCursor.moveToPosition(position);
            imageView.setImageBitmap(mCursor.getBitmap());

            return imageView;
        }
    }

}
