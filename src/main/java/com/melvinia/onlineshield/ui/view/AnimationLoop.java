package com.melvinia.onlineshield.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import com.melvinia.onlineshield.ui.ShieldButton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Background thread that advances the radar animation in ticks of about 16 ms. Every 6500 ms it
 * spawns a falling point, updates points, ripples and the shield button, and asks the view to
 * redraw.
 */
public class AnimationLoop extends Thread {
	

	private final String TAG = "ANIMATION_LOOP";
	private final long FPS = 60;
	private final SurfaceHolder holder; 
	private RadarAnimatedView view;
	
	private volatile boolean running = false; 
	private volatile boolean runAnimation; 
	
	private static final long SPAWN_INTERVAL = 6500;
	
	// Rendering helper objects
	private Paint paint;
	List<FallingPoint> mFallingPoints;
	private final Queue<String> mPointPool;
	List<RippleEffect> mRippleEffects;
	ShieldButton mShieldButton;
	
	private float fps = 0;
	private boolean isConnectionMobile = false;
	
	private boolean mPaused;
	private Object mPauseLock;
	

	public AnimationLoop(SurfaceHolder _holder, final RadarAnimatedView view) {
		this.holder = _holder;
		this.view = view;
		mFallingPoints = new LinkedList<FallingPoint>();
		mRippleEffects = new LinkedList<RippleEffect>();
		mPointPool = new LinkedList<String>();
		// The loop starts idle; updates only run after startAnimation.
		stopAnimation();
		
		mPaused = false;
		mPauseLock = new Object();
	}
	
	public void setConnectionMobile(boolean isMobile) {
		isConnectionMobile = isMobile;
		Log.e("CONNECTION", "isConnectionMobile = " + isMobile);
	}
	
	public void setRunning(boolean b) { 
		running = b; 
		Log.d(TAG, "Running set to : " + running);
	}
	
	
	public void stopAnimation() {
		runAnimation = false;
	
	}
	
	/** Add a point to the point pool which will be used to populate the falling points. This point is not spawned immediately.
	 * 
	 * @param title The title that should be displayed for this point
	 * @param spread Currently unused
	 */
	public void addPoint(final String title, final boolean spread) {
		// the loop polls the pool under the same lock
		synchronized (mFallingPoints) {
			mPointPool.add(title);
		}
	}
	
	public void startAnimation(final boolean spread) {
		runAnimation = true;
		
		Log.d(TAG, "Animation started");
	}
	
	@Override
	public void run() {
		final long tickDuration = 16;			// ~60 FPS
		long startTime = System.currentTimeMillis();
		long lastUpdate;
		long timeSinceLastSpwan = 0;
		
		paint = new Paint();
		paint.setColor(Color.RED);
		
		while( running ) {
			Canvas c = null;
			
			// Each delta spans the whole previous tick, including its sleep. fps holds a moving
			// average of that delta in ms, not a frame rate: 0.95*16 + 0.05*20 = 16.2.
			lastUpdate = startTime;
			startTime = System.currentTimeMillis();
			
			// compute FPS
			fps = 0.95f*fps + ((startTime - lastUpdate) * 0.05f);
			
			// check if we spawn a new falling point
			timeSinceLastSpwan += (startTime - lastUpdate);
			// No point spawns while the animation is stopped, since none would be updated or
			// removed then. Any excess over 6500 ms is dropped because the timer resets to 0.
			if(runAnimation && timeSinceLastSpwan > SPAWN_INTERVAL) {
				timeSinceLastSpwan = 0;
				spawnFallingStar();
			}
			
			if(runAnimation) {
				try {
					// The canvas is locked but not drawn on here; drawing is requested through
					// postInvalidate.
					c = holder.lockCanvas(null);
					synchronized (view.getHolder()) {
						updateFallingPoints(startTime - lastUpdate);
						updateRippleEffects(startTime - lastUpdate);
						updateShieldButton(startTime - lastUpdate);
						view.postInvalidate();
					}
				} catch (Exception e) {
					Log.e(TAG, "Animation update failed", e);
				} finally {
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
			}			
			
			// get the time it took to render this frame
        	long sleepTime = tickDuration - (System.currentTimeMillis() - startTime);
            // An overrun frame still sleeps 10 ms, so ticks never run back to back. A 20 ms frame
            // gives sleep 10; a 6 ms frame gives sleep 10 too.
            try {
                    if (sleepTime > 0) {
                            sleep(sleepTime);
                    } else {
                            sleep(10);
                    }
            } catch (InterruptedException e) {
                return;		// an interrupt ends the loop
            }
            
            // A pause takes effect only at the end of a tick; an interrupt ends the wait and the
            // loop. The time paused is not passed on as one long tick.
            synchronized ( mPauseLock ) {
                while ( mPaused ) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    startTime = System.currentTimeMillis();
                }
            }
		}
		
	}
	
	private void updateShieldButton(long timeSinceLastUpdate) {
		if(mShieldButton != null) {
			mShieldButton.update(timeSinceLastUpdate);
		}
	}

	/** Spawn a falling point. Retrieving said point from the point pool. */
	private void spawnFallingStar() {
		synchronized (mFallingPoints) {
			// On mobile the pool is ignored and each spawn adds an untitled point with no cap.
			if(isConnectionMobile) {
				// no "real" value here, just visual effect
				mFallingPoints.add( view.getNewPoint("") );
			} else {
				// Poll then re-add rotates the pool round-robin. Points are capped at the number
				// of pooled titles.
				if(!mPointPool.isEmpty() && mFallingPoints.size() < mPointPool.size()) {
					String title = mPointPool.poll();
					if(title != null) {
						
						// From here the title is the truncated form, and that form is what returns
						// to the pool.
						title = truncateAddress(title);
						
						// if title is not null, check that there isn't already a falling point with the same text
						boolean shouldAdd = (title != null ? true : false);
						// A title already falling is not spawned twice.
						for(FallingPoint fp : mFallingPoints) {
							if(fp.getText().equals(title)) shouldAdd = false;
						}
						
						if(shouldAdd) mFallingPoints.add( view.getNewPoint(title) );
						
						// put the title back into the pool
						if(!mPointPool.contains(title)) mPointPool.add(title);
					}
				}
			}
		}
	}

	/** Assign the drawing rect for the shield button */
	public void setButtonDrawingRect(Rect r) { 
		// Each call replaces the button, discarding its current state.
		mShieldButton = new ShieldButton(r); 
	}
	
	/** Truncate an address longer than 15 characters to {first 10 characters} + "..." */
	private String truncateAddress(String title) {
		// A 20-character title becomes 13 characters (10 + "..."); a 15-character one is kept.
		if(title.length() > 15) {
			return title.substring(0, 10) + "...";
		}
		return title;
	}
	

	/** Spawn a new ripple at coordinates x/y in our SurfaceView (we call this if the FallingPoint reaches the cutoff distance to our sphere)
	 */
	public void spawnRippleEffect(int x, int y) {
		synchronized (mRippleEffects) {
			mRippleEffects.add( new RippleEffect(x, y) );
		}
	}

	/** Update current ripple effects
	 */
	private void updateRippleEffects(long timeSinceLastUpdate) {
		ArrayList<RippleEffect> toRemove = new ArrayList<RippleEffect>();
		
		// update and check which ripples are done
		for(RippleEffect r : mRippleEffects) {
			r.update(timeSinceLastUpdate);
			if(r.isFrozen()) {
				toRemove.add(r);
			}
		}
		
		// clear the finished ripple effects
		synchronized (mRippleEffects) {
			for(RippleEffect r : toRemove) {
				mRippleEffects.remove(r);
			}
		}
	}

	/** Update current falling points (update their positions, check if they have reached the cutoff distance, and remove them accordingly) 
	 */
	private void updateFallingPoints(long timeSinceLastUpdate) {
		// Removal is deferred so the list is not changed while it is iterated.
		ArrayList<FallingPoint> toRemove = new ArrayList<FallingPoint>();
		
		// update and check which points are done
		for(FallingPoint r : mFallingPoints) {
			r.update(timeSinceLastUpdate);
			
			// Only in state 2 are points stopped at the cutoff. A point first explodes and spawns
			// a ripple there, then is removed once fully faded.
			if(view.getState() == RadarAnimatedView.STATE_ON) {
				if(r.isDone() && r.isBoom()) {
					// the exploded point has faded out completely
					toRemove.add(r);
				}
				else if(r.isDone() && !r.isBoom()) {
					// a not-exploded falling point has reached the cutoff distance
					r.boom();
					spawnRippleEffect(r.getPos().x, r.getPos().y);
				}
			}
			
			// Outside state 2, a point passing the bottom edge triggers the red blink and is
			// removed.
			if(r.getPos().y > view.getHeight() && view.getState() != RadarAnimatedView.STATE_ON) {
				// the point fell off the bottom of the view without being stopped
				view.redGradientBlink();
				toRemove.add(r);
			}
		}
		
		// clear the done falling points
		for(FallingPoint r : toRemove) {
			mFallingPoints.remove(r);
		}
	}
	
	public void pause() {
		synchronized ( mPauseLock ) {
            mPaused = true;
        }
	}
	
	public void unpause() {
		synchronized ( mPauseLock ) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
	}
	
	public boolean isRunning() {
		return running;
	}

}
