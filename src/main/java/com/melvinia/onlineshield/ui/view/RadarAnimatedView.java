/*
 * Draws an animated shield screen on a SurfaceView: a phone button, a dome whose opacity follows
 * the state, a red strip along the bottom edge, labelled falling points and ripple rings. An
 * animation loop thread built in init owns the falling-point and ripple lists and the shield
 * button, and onDraw reads those lists while holding their locks. setState rebuilds the
 * size-dependent bitmaps and restarts the loop. While the state is connecting, it also runs a
 * once-a-second dome flicker on a Timer. Gradient bitmaps come from background tasks, and drawing
 * skips them until they arrive.
 */
package com.melvinia.onlineshield.ui.view;

import static android.graphics.Bitmap.Config.ARGB_8888;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.Vector;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for the Graphics of the dome.
 */
public class RadarAnimatedView extends SurfaceView {

    /**
     * Only one listener is kept, and a later call replaces it. onTouchEvent calls it after a press
     * shorter than the tap timeout.
     */
    private View.OnClickListener onClickListener;

    public static final float DOME_CENTER_HEIGHT_OFFSET = 0.8F;
    /**
     * Values for mState. onDraw picks the dome alpha and the warning icon from them, and only
     * STATE_ON restarts the loop's animation with a true flag.
     */
    public static final int STATE_OFF = 1;
    public static final int STATE_ON = 2;
    public static final int STATE_CONNECTING = 3;
    private int mState;

    /**
     * Titles given to addPoint before the loop runs. They are replayed into the loop on the first
     * surfaceCreated.
     */
    private ArrayList<String> hostsToAdd;

    public void addOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    private Drawable mRedGradientDrawable;

    private CreateGradientTask mRedGradientTask;

    /**
     * The quarter (0 to 3) of the width used by the previous getNewPoint call, so the next point
     * lands in a different quarter.
     */
    private int lastOne;

    /**
     * Only stores the state. Unlike setState, it rebuilds no bitmaps, restarts no animation and
     * leaves the flicker alone.
     */
    public void setInitialState(int state) {
        mState = state;
    }

    /**
     * Stops the loop, rebuilds the bitmaps and button rect for the current size, then restarts the
     * loop with a flag that is true only for STATE_ON.
     */
    public void setState(final int state) {
        mState = state;

        animationLoopThread.stopAnimation();

        setupGraphicsResources(state);
        animationLoopThread.startAnimation(state == STATE_ON);
        
        if(state == STATE_CONNECTING) {
            // A flicker already running is replaced, not doubled.
            if(mDomeFlickerTask != null) {
                mDomeFlickerTask.cancel();
            }
            // Each tick posts to the UI thread, where ObjectAnimator must run, an animation that
            // takes the dome paint's alpha from 100 to 0 and back to 100 in 100 ms through
            // Paint.setAlpha.
            mDomeFlickerTask = new TimerTask() {
                
                @Override
                public void run() {
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            ObjectAnimator oa = ObjectAnimator.ofInt(mDomeDrawingPaint,"Alpha",100,0,100);
                            oa.setDuration(100);                                
                            oa.start();
                        }
                    });
                }
            };
            
            // The first flicker runs at once, then one runs every 1000 ms.
            mFlickerTimer.scheduleAtFixedRate(mDomeFlickerTask, 0, 1000);
        } else {
            // purge drops the cancelled task from the timer queue. Alpha is reset to 255 because
            // the animator may have stopped at any value.
            if(mDomeFlickerTask != null) {
                mDomeFlickerTask.cancel();
                mDomeFlickerTask = null;
                mFlickerTimer.purge();
                mDomeDrawingPaint.setAlpha(255);
            }
        }
    }

    /**
     * setupGraphicsResources rebuilds these for the current size. While the view has no size, they
     * are 1×1 placeholders.
     */
    private Bitmap mDomeBitmap, mWarningBitmap, mStarHeadBitmap, mPhoneBitmap;

    private Drawable mStarTailDrawable;

    /**
     * Alpha of the red strip. redGradientBlink animates it through setRedGradientAlpha, the setter
     * ObjectAnimator finds for the property name "RedGradientAlpha".
     */
    private int mRedGradientAlpha;

    /**
     * Builds one gradient bitmap off the UI thread, chosen by type. onPostExecute runs on the UI
     * thread and stores a non-null result in mRedGradientBmp or mGradientBmp, which onDraw and
     * drawSkewedCircle read.
     */
    class CreateGradientTask extends AsyncTask<Void, Void, Bitmap> {

        private int type;

        public CreateGradientTask(int type) {
            this.type = type;
        }

        /**
         * Six stops with null positions are spread evenly at 0, 0.2, 0.4, 0.6, 0.8 and 1. The
         * 100×100 bitmap therefore holds two white rings, 20 px and 40 px from the centre (radius
         * 50), fading to transparent between them.
         */
        private Bitmap makeGradientBitmap() {
            Bitmap gradMap = null;
            int side = 100;

            if (side != 0) {
                int mid = side / 2;

                gradMap = Bitmap.createBitmap(side, side, ARGB_8888);
                RadialGradient gradient = new RadialGradient(mid, mid, mid, new int[] {
                        Color.argb(0, 255, 255, 255), Color.argb(0, 255, 255, 255), Color.WHITE,
                        Color.argb(0, 255, 255, 255), Color.WHITE, Color.argb(0, 255, 255, 255) },
                        null, TileMode.CLAMP);

                Canvas c = new Canvas(gradMap);
                // This task's own paint: the UI thread sets shaders on mGradientPaint meanwhile.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(gradient);
                // The radius (100) exceeds the bitmap, so the whole square is filled. Beyond
                // radius 50, CLAMP repeats the transparent last stop.
                c.drawCircle(mid, mid, side, paint);

            }

            return gradMap;
        }
        
        /**
         * Returns null until the view is measured. The strip is full width and 4% of the height,
         * opaque red at its bottom and transparent at its top. For a 1080×2000 view it is 1080×80.
         */
        private Bitmap makeRedGradient() {
            Bitmap gradMap = null;

            /* draw only if width has been calculated */
            if (getHeight() != 0 && getWidth() != 0) {

                gradMap = Bitmap.createBitmap(getWidth(), (int) (getHeight() * 0.04f), ARGB_8888);

                LinearGradient gradient = new LinearGradient(0, gradMap.getHeight(), 0, 0, new int[] {
                         Color.argb(255, 255, 0, 0),  Color.argb(0, 255, 0, 0) }, null,
                        TileMode.CLAMP);
                Canvas c = new Canvas(gradMap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(gradient);
                c.drawRect(0, 0, gradMap.getWidth(),gradMap.getHeight(), paint);
            }

            return gradMap;
        }

        @Override
        protected Bitmap doInBackground(Void... types) {

            // Any other type yields null, which onPostExecute ignores.
            return type == RED_BOTTOM_GRADIENT ? makeRedGradient() : type == WHITE_CIRCLE_GRADIENT ? makeGradientBitmap() : null;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            // A null result leaves the field null. onDraw and drawSkewedCircle start their task at
            // most once, so it is onResume that retries.
            if (bmp != null) {
                if (type == RED_BOTTOM_GRADIENT) {
                    mRedGradientBmp = bmp;
                }

                if (type == WHITE_CIRCLE_GRADIENT) {
                    mGradientBmp = bmp;
                }
            }
        }
    }

    private final String RED_GRADIENT = "gradient.red";
    private final String BLUE_GRADIENT = "gradient.blue";

    /**
     * Static, so every instance shares it. It is created on the first getCacheInstance call.
     */
    private static LruCache<String, Bitmap> mCache;
    private TimerTask mDomeFlickerTask;
    /**
     * Created at the end of init and cancelled in onDetachedFromWindow.
     */
    private Timer mFlickerTimer;

    /**
     * Runs from each constructor, when width and height are normally still zero. domePosition
     * starts at 0, any state other than STATE_ON becomes STATE_OFF, and the size-dependent bitmaps
     * come out as 1×1 placeholders until setupGraphicsResources runs at a real size.
     */
    public void init() {

      domePosition = getHeight();

        if (mState != STATE_ON) {
            mState = STATE_OFF;
        }

        // SurfaceView is set not to draw by default, so without this call onDraw would not run.
        setWillNotDraw(false);

        if (hostsToAdd == null) {
            hostsToAdd = new ArrayList<String>();
        }

        // The loop must exist before setupGraphicsResources, which hands it the button rect.
        initiateAnimationLoop();

        setLayerType(LAYER_TYPE_HARDWARE, null);
        createPaints();

        setupGraphicsResources(mState);

        // 3 dp in pixels, for example 6 px at density 2.
        DEVICE_POINT_RADIUS = 3.0f * getResources().getDisplayMetrics().density;

        // At construction the red task finds no size and returns null. The white ring has a fixed
        // size and is built.
        new CreateGradientTask(RED_BOTTOM_GRADIENT).execute();
        new CreateGradientTask(WHITE_CIRCLE_GRADIENT).execute();
        
        mFlickerTimer = new Timer();
    }
    
    /**
     * The cache limit is one eighth of the app's memory class in bytes, matching sizeOf, which
     * counts bytes. A 128 MB memory class gives 16 MiB (16,777,216).
     */
    public LruCache<String, Bitmap> getCacheInstance() {
        if (mCache == null) {
            final int maxMemory = ((ActivityManager) getContext().getSystemService(
                    Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;

            final int cacheSize = maxMemory / 8;

            mCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }

        return mCache;
    }

    /**
     * Sizes come from the current view size: the dome at full width, the phone at one fifth of the
     * height, the warning at half the phone's width. For a 1080×1920 view the phone is 384 px high
     * and its top sits at 960 + 274 = 1234.
     */
    public void setupGraphicsResources(int state) {
        
        mDomeBitmap = getDomeBitmap(this.getWidth());
        mPhoneBitmap = getPhoneBitmap(this.getHeight()/5);

        int left = (this.getWidth() / 2) - (mPhoneBitmap.getWidth()/2);
        int top = (this.getHeight() / 2) + (this.getHeight() / 7);

        mPhoneRect= new Rect(left, top, left + mPhoneBitmap.getWidth(), top+mPhoneBitmap.getHeight());
        // onDraw draws the phone into the shield button's draw rect, while onTouchEvent hit-tests
        // against mPhoneRect.
        animationLoopThread.setButtonDrawingRect(mPhoneRect);
        
        // onDraw centres the warning on the phone.
        mWarningBitmap = getWarningBitmap(mPhoneBitmap.getWidth()/2);

        initFallingPointResources();
    }

    /**
     * The star head is a white-to-transparent radial dot one thirtieth of the view width, for
     * example 36 px at width 1080.
     */
    private void initFallingPointResources() {
        
        mStarTailDrawable = getResources().getDrawable(R.drawable.star_tail);

        if (getWidth() > 0) {
            int side = getWidth() / 30;

            Bitmap gradMap = Bitmap.createBitmap(side, side, ARGB_8888);

            RadialGradient gradient = new RadialGradient(side / 2, side / 2, side / 2, new int[] {
                    Color.WHITE, Color.argb(0, 255, 255, 255) }, new float[] { 0, 1 },
                    TileMode.CLAMP);
            
            Canvas c = new Canvas(gradMap);

            mGradientPaint.setShader(gradient);
            c.drawRect(0, 0, side, side, mGradientPaint);

            mStarHeadBitmap = gradMap;
        } else {
            // A 1×1 bitmap, so drawFallingPoint can read its size before the view is measured.
            mStarHeadBitmap = Bitmap.createBitmap(1, 1, ARGB_8888);
        }
    }

    /**
     * Always returns true. A title is queued only while the loop isn't running. The queue is
     * drained into the loop only on the first surfaceCreated and is not cleared there.
     */
    public boolean addPoint(String title) {
        if (animationLoopThread.isRunning()) {

            animationLoopThread.addPoint(title, mState == STATE_ON);

        } else {
            hostsToAdd.add(title);
        }
        return true;
    }

    /**
     * Only pauses the loop. onResume undoes it.
     */
    public void onPause() {
        animationLoopThread.pause();
    }

    /** A view taken off the screen is not shown again: its timer and loop threads end. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mFlickerTimer.cancel();
        // The stop flag is set first. interrupt then ends any sleep or wait the thread is in, so
        // it can see the flag.
        animationLoopThread.setRunning(false);
        animationLoopThread.interrupt();
    }

    /**
     * Besides unpausing the loop, this restarts a gradient task for each bitmap still missing,
     * such as a red strip that came back null because the view had no size.
     */
    public void onResume() {
        if (animationLoopThread != null) {
            animationLoopThread.unpause();
        }

        if (mGradientBmp == null) {
            new CreateGradientTask(WHITE_CIRCLE_GRADIENT).execute();
        }

        if (mRedGradientBmp == null) {
            new CreateGradientTask(RED_BOTTOM_GRADIENT).execute();
        }

    }

    /**
     * Full-size bitmap behind mCanvas. It is replaced on each size change, after the old one is
     * recycled.
     */
    private Bitmap mBitmap;
    /**
     * Set on the first surfaceCreated. Later surfaces unpause the loop instead, since a Thread can
     * be started only once.
     */
    private boolean isAnimationLoopRunning = false;

    private Canvas mCanvas;
    private Paint mColorPaint;
    private Paint mDomeDrawingPaint;

    private Paint mBmpDrawingPaint;

    private Paint mTransparentPaint;

    /**
     * Set in init and passed to drawFallingPoint.
     */
    private float DEVICE_POINT_RADIUS;

    private Paint mGradientPaint;
    private Bitmap mGradientBmp;
    private Bitmap mRedGradientBmp;


    private SurfaceHolder holder;

    private AnimationLoop animationLoopThread;

    /**
     * Y of the dome's top edge, set through setDomePosition. In STATE_OFF it also sets the dome's
     * alpha.
     */
    private float domePosition;

    private float bottom;

    /**
     * ACTION_DOWN inside mPhoneRect presses the button and returns true. Outside, it returns
     * false, so the rest of that gesture is not delivered. UP and CANCEL release the button and
     * call the listener when the press-to-release time is under the tap timeout. With a 100 ms
     * timeout, an 80 ms tap clicks and a 300 ms hold does not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean ret = super.onTouchEvent(event);
        
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if(mPhoneRect.contains((int)event.getX(), (int)event.getY())) {
                animationLoopThread.mShieldButton.press();
                ret = true;
            } else {
                ret = false;
            }    
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            animationLoopThread.mShieldButton.release();
            long delay = event.getEventTime() - event.getDownTime();
            
            if(delay < ViewConfiguration.getTapTimeout() && onClickListener != null) {
                onClickListener.onClick(this);
                ret = true;
            }
            break;
        }
        
        return ret;
    }

    private Rect mPhoneRect;

    public RadarAnimatedView(Context context) {
        super(context);
        init();
    }

    public RadarAnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public RadarAnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * drawSkewedCircle, drawFallingPoint and the red-strip step in onDraw save and restore any
     * alpha they change on these paints.
     */
    private void createPaints() {
        
        mGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(Color.WHITE);

        mBmpDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDomeDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorPaint.setAlpha(10);
        // 12 dp in pixels, for the labels of the falling points.
        mColorPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
        mColorPaint.setColor(Color.RED);
    }

    /**
     * surfaceCreated sets the loop running. The first time, it starts the thread and replays
     * hostsToAdd with the current ON flag. Later times, it only unpauses the loop.
     */
    private void initiateAnimationLoop() {
        holder = getHolder();

        animationLoopThread = new AnimationLoop(holder, this);

        holder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                
                animationLoopThread.setRunning(true);

                if (!isAnimationLoopRunning) {
                    animationLoopThread.start();

                    isAnimationLoopRunning = true;

                    for (String host : hostsToAdd) {
                        animationLoopThread.addPoint(host, mState == STATE_ON);
                    }

                } else {
                    animationLoopThread.unpause();
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });
    }
    
    /**
     * Adds only when the key is absent, so an existing entry is kept.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemoryCache(key) == null) {
            getCacheInstance().put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        return getCacheInstance().get(key);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mBitmap != null) {
            mBitmap.recycle();
        }

        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        mCanvas = new Canvas(mBitmap);

        if(mState == STATE_ON) {
            
        }

    }

    /**
     * The width is split into four quarters. index moves 1 to 3 quarters on from lastOne, mod 4,
     * so it never repeats the previous quarter. For example, lastOne 2 and nextInt 1 give
     * (2+1+1)%4 = 0, and at width 1080 startX then falls in [0, 270).
     */
    public FallingPoint getNewPoint(String text) {

        Random r = new Random();

        int width = getWidth() / 4;

        // Always 0, so points start at the top edge.
        int yOrigin = (int) (this.getHeight() * 0.0f);

        int index = (lastOne + r.nextInt(3) + 1) % 4;
        lastOne = index;
        int startX = width * index + (int) ((Math.random() * getWidth() / 4.0));

        // Target centre: the horizontal middle, at half the height plus 0.9 of the dome height
        // (0.1 + 0.8).
        Point sphereCenter = new Point(getWidth() / 2, (int) (this.getHeight() / 2
                + mDomeBitmap.getHeight() * 0.1f + mDomeBitmap.getHeight() * 0.8f));

        // The radius is three quarters of the dome width. The last argument is true for quarters 1
        // and 3.
        return new FallingPoint(startX, yOrigin, sphereCenter, mDomeBitmap.getWidth() * 0.75f,
                text, index %2 ==1);
    }

    /**
     * Dome alpha is 255 when on. When off, it is (height − domePosition) × 100 / (height / 2), for
     * example 50 for height 2000 and domePosition 1500, and 0 when domePosition equals the height.
     * When connecting, it is the paint's current alpha, which the flicker drives.
     */
    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        float height = getHeight();

        float alpha;

        final int oldAlpha = mDomeDrawingPaint.getAlpha();

        if (mState == STATE_ON) {
            alpha = 255;
        } else if (mState == STATE_OFF) {
            alpha = (height - domePosition) * 100 / (height / 2);
        } else {
            alpha = oldAlpha;
        }

        canvas.drawBitmap(
                mPhoneBitmap,
                new Rect(0, 0, mPhoneBitmap.getWidth(), mPhoneBitmap.getHeight()),
                animationLoopThread.mShieldButton.getDrawRect(), mBmpDrawingPaint);
        
        if (mState != STATE_ON) {
            // Centred on the phone, whose centre y is its top (half height plus one seventh of the
            // height) plus half the phone's height.
            canvas.drawBitmap(mWarningBitmap, (this.getWidth()/2) - (mWarningBitmap.getWidth()/2),
                    (this.getHeight() / 2) + (this.getHeight() / 7) + (mPhoneBitmap.getHeight()/2) - (mWarningBitmap.getHeight()/2), mBmpDrawingPaint);
        }

        // Set only for this draw and restored after it, so the value the flicker animator drives
        // is not lost.
        mDomeDrawingPaint.setAlpha((int) alpha);
        canvas.drawBitmap(mDomeBitmap, 0, domePosition, mDomeDrawingPaint);

        mDomeDrawingPaint.setAlpha(oldAlpha);

        /* draw the red gradient */
        if (mRedGradientBmp != null) {
            final int oldBmpAlpha = mBmpDrawingPaint.getAlpha();
            mBmpDrawingPaint.setAlpha(mRedGradientAlpha);
            // At 96% of the height, the strip, 4% high, ends at the bottom edge.
            canvas.drawBitmap(mRedGradientBmp, 0, (int) (getHeight() * 0.96f), mBmpDrawingPaint);
            mBmpDrawingPaint.setAlpha(oldBmpAlpha);
        } else {
            // Started at most once from here. onResume retries while the bitmap is still missing.
            if (mRedGradientTask == null) {
                mRedGradientTask = new CreateGradientTask(RED_BOTTOM_GRADIENT);
                mRedGradientTask.execute();
            }
        }

        mColorPaint.setARGB(255, 255, 100, 100);

        drawPoints(canvas);
        drawRippleEffects(canvas);

        mColorPaint.setARGB(150, 255, 100, 100);
    }

    private void drawRippleEffects(Canvas canvas) {
        int x = this.getWidth() / 2;

        // The list's lock is held while iterating. Each ring is skewed around a centre below the
        // screen, at 1.3× the height.
        synchronized (animationLoopThread.mRippleEffects) {
            for (RippleEffect re : animationLoopThread.mRippleEffects) {
                drawSkewedCircle(canvas, new Point(x, (int) (getHeight() * 1.3f)), new Point(
                        re.getX(), re.getY()), re.getScale(), re.getAlpha());
            }
        }
    }

    /**
     * Named for ObjectAnimator's "RedGradientAlpha" property.
     */
    public void setRedGradientAlpha(int alpha) {
        mRedGradientAlpha = alpha;
    }

    /**
     * Can be called off the UI thread. It posts to the UI thread an animation of the red strip's
     * alpha from 0 to 255 and back to 0 over one second.
     */
    public void redGradientBlink() {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ObjectAnimator oa = ObjectAnimator.ofInt(RadarAnimatedView.this, "RedGradientAlpha",
                        0, 255, 0);
                oa.setDuration(1000);
                oa.start();
            }
        });
    }

    /**
     * Scales the dome resource to the given width, keeping its aspect ratio. An 800×400 source at
     * width 1080 becomes 1080×540. The source is recycled unless createScaledBitmap returned it
     * unchanged.
     */
    private Bitmap getDomeBitmap(int desiredWidth) {

        Bitmap bitmap;

        if (desiredWidth > 0) {
            Bitmap dome = BitmapFactory.decodeResource(getResources(), R.drawable.dome);

            int h = dome.getHeight();
            int w = dome.getWidth();

            bitmap = Bitmap.createScaledBitmap(dome, desiredWidth, desiredWidth * h / w, true);

            if (dome != bitmap) {
                dome.recycle();
                dome = null;
            }
        } else {
            bitmap = Bitmap.createBitmap(1, 1, ARGB_8888);
        }

        return bitmap;
    }

    /**
     * Height is given and width follows the aspect ratio. A 200×400 source at height 384 becomes
     * 192×384.
     */
    private Bitmap getPhoneBitmap(int desiredHeight) {

        Bitmap bitmap;

        if (desiredHeight > 0) {
            Bitmap phone = BitmapFactory.decodeResource(getResources(), R.drawable.phone);

            int h = phone.getHeight();
            int w = phone.getWidth();

            bitmap = Bitmap.createScaledBitmap(phone, desiredHeight * w / h, desiredHeight, true);

            if (phone != bitmap) {
                phone.recycle();
                phone = null;
            }
        } else {
            bitmap = Bitmap.createBitmap(1, 1, ARGB_8888);
        }

        return bitmap;
    }

    /**
     * Same rule as getDomeBitmap, scaled by width.
     */
    private Bitmap getWarningBitmap(int desiredWidth) {

        Bitmap bitmap;

        if (desiredWidth > 0) {
            Bitmap warning = BitmapFactory.decodeResource(getResources(), R.drawable.warning);

            int h = warning.getHeight();
            int w = warning.getWidth();

            bitmap = Bitmap.createScaledBitmap(warning, desiredWidth, desiredWidth * h / w, true);

            if (warning != bitmap) {
                warning.recycle();
                warning = null;
            }
        } else {
            bitmap = Bitmap.createBitmap(1, 1, ARGB_8888);
        }

        return bitmap;
    }

    /**
     * Draw a circle skewed linearly towards downwards and rotated based on a Vector between
     * circleMid and pointOfImpact
     * 
     * @param screen
     *            Canvas to be drawn on
     * @param circleMid
     *            Center of the Circle
     * @param impactPoint
     *            Point of Impact
     * @param scale
     *            Scale of the effect
     * @param alpha
     *            Transparency of the effect, 0 to 255
     */
    private void drawSkewedCircle(Canvas screen, Point circleMid, Point impactPoint, float scale,
            int alpha) {
        
        // Transform order: squash the width to 0.6, rotate by 90 plus the angle between straight
        // up and the impact direction, mirror for impacts left of centre, then scale by the
        // ripple's scale.
        Matrix m = new Matrix();
        m.postScale(0.6f, 1.0f);

        // create a vector from circle mid pointing straight up
        Vector top = new Vector(circleMid, new Point(circleMid.x, circleMid.y - 100));

        Vector point = new Vector(circleMid, impactPoint);// vector to point

        top.normalize();
        point.normalize();

        float angle = Vector.angle(top, point);

        /*
         * Note: skewing is approximated by drawing a rotated circle
         */

        m.postRotate(90 + angle);

        int oldAlpha = mBmpDrawingPaint.getAlpha();

        mBmpDrawingPaint.setAlpha(alpha);

        if (mGradientBmp != null) {

            if (impactPoint.x < screen.getWidth() / 2) {
                m.postScale(-1, 1);
                m.postTranslate(mGradientBmp.getWidth(), 0);
            }

            m.postScale(scale, scale);

            // A new transformed bitmap is made for every ripple on every frame and drawn centred
            // on the impact point.
            Bitmap resizedBmp = Bitmap.createBitmap(mGradientBmp, 0, 0, mGradientBmp.getWidth(),
                    mGradientBmp.getHeight(), m, true);
            screen.drawBitmap(resizedBmp, impactPoint.x - (resizedBmp.getWidth() / 2), impactPoint.y
                    - (resizedBmp.getHeight() / 2), mBmpDrawingPaint);
        } else {
            // Started at most once from here. onResume retries while mGradientBmp is null.
            if (mGradientTask == null) {
                mGradientTask = new CreateGradientTask(WHITE_CIRCLE_GRADIENT);
                mGradientTask.execute();
            }
        }

        mBmpDrawingPaint.setAlpha(oldAlpha);
    }

    private CreateGradientTask mGradientTask;

    /**
     * Type codes for CreateGradientTask.
     */
    public static final Integer RED_BOTTOM_GRADIENT = 0;
    public static final Integer WHITE_CIRCLE_GRADIENT = 1;

    private void drawPoints(Canvas canvas) {

        synchronized (animationLoopThread.mFallingPoints) {
            // The copy is taken under the list's lock, and drawing iterates the copy.
            Object[] points = animationLoopThread.mFallingPoints.toArray();

            for (Object point : points) {
                drawFallingPoint(canvas, (FallingPoint) point, DEVICE_POINT_RADIUS);
            }
        }
    }

    /**
     * The head is the star bitmap, centred on the point's position at the point's alpha. The tail
     * is the star_tail drawable ending at the point, one sixth of the view height tall and a third
     * of the head's width wide, for example 320×12 px in a 1080×1920 view. The label's baseline is
     * at y, 10 px left of x (text width included) or 10 px right of it.
     */
    private void drawFallingPoint(Canvas canvas, FallingPoint p, float radius) {
        if (p == null) {
            return;
        }

        int x = p.getPos().x;
        int y = p.getPos().y;

        int yTop = (y - mStarHeadBitmap.getHeight() / 2);
        int bmpAlpha = mBmpDrawingPaint.getAlpha();
        mBmpDrawingPaint.setAlpha(p.getAlpha());
        canvas.drawBitmap(mStarHeadBitmap, x - (mStarHeadBitmap.getWidth() / 2), yTop,
                mBmpDrawingPaint);
        mBmpDrawingPaint.setAlpha(bmpAlpha);

        int h = getHeight() / 6;
        int w = mStarHeadBitmap.getWidth() / 3;

        mStarTailDrawable.setAlpha(p.getAlpha());

        mStarTailDrawable.setBounds(x - (w / 2), y - (h), x + (w / 2), y);
        mStarTailDrawable.draw(canvas);

        int width = (int) mColorPaint.measureText(p.getText());
        int color = mColorPaint.getColor();
        int alpha = mColorPaint.getAlpha();

        // Label colour and alpha are set per point and restored afterwards.
        mColorPaint.setColor(getResources().getColor(R.color.white));
        mColorPaint.setAlpha(p.getAlpha());

        canvas.drawText(p.getText(), p.isLeft() ? x - width - 10 : x + 10, y, mColorPaint);

        mColorPaint.setColor(color);
        mColorPaint.setAlpha(alpha);
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    /**
     * Looks up the platform dimension by name and returns 0 if it is absent.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getState() {
        return mState;
    }

    public void setDomePosition(float computedHeight) {
        this.domePosition = computedHeight;
    }

    public void setConnectionMobile(boolean isMobile) {
        animationLoopThread.setConnectionMobile(isMobile);
    }

    /**
     * Returns the rect that each setupGraphicsResources call rebuilds.
     */
    public Rect getButtonDrawingRect() {
        return mPhoneRect;
    }

}
