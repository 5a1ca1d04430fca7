package com.melvinia.onlineshield.ui.view;

import android.graphics.Point;

import com.melvinia.onlineshield.Vector;

public class FallingPoint {
	
	/** Axis along which the falling point can be spawned */
	private float x;
	/** Axis along which the falling point falls */
	private float y;
	/** For ease of use of distance calculation */
	private final Point sphereCenter;
	private final float sphereRadius;
	private final String text;
	private float alpha;
	private boolean isDone;
	private boolean boom;
	private boolean left;
	private float fallingSpeed;
	private float cutoffDistance;
	
	private static final float MIN_SPEED = 0.87f;
    private static final float MAX_SPEED = 0.9f;
	
	private static final float CUTOFF_DISTANCE_MIN = 0.085f;
	private static final float CUTOFF_DISTANCE_MAX = 0.094f;
	
	/** alpha loss per 60 ms of elapsed time */
	private static final float FADE_SPEED = 15f;
	
	public FallingPoint(float x, float y, Point center, float radius, String text, boolean left) {
		this.x = x;
		this.y = y;
		sphereCenter = center;
		sphereRadius = radius;
		this.text = text;
		this.alpha = 255;
		isDone = false;
		boom = false;
		this.left = left;
		
		// Speed ranges from 0.87 to 0.9. At a 16 ms tick, y moves about 0.23 to 0.24 per update.
		this.fallingSpeed = MIN_SPEED + ( (MAX_SPEED - MIN_SPEED) * (float) Math.random() );
		this.cutoffDistance = CUTOFF_DISTANCE_MIN + ( (CUTOFF_DISTANCE_MAX - CUTOFF_DISTANCE_MIN) * (float) Math.random() );
		// Cutoff is 0.906 to 0.915 of the radius; a radius of 200 gives 181.2 to 183.0.
		this.cutoffDistance = (1 - this.cutoffDistance) * this.sphereRadius;
	}
	
	/**
	 * The point keeps falling after it explodes. Fading costs 4 alpha per 16 ms tick, so 255
	 * reaches 0 in about 64 ticks.
	 */
	public void update(float timeSinceLastUpdate) {
		float step = (this.fallingSpeed * timeSinceLastUpdate) / 60.0f;
		y += step;
		
		Vector dist = new Vector(new Point((int) x, (int) y), this.sphereCenter);
		if(dist.length() < cutoffDistance || boom) {
			if(!boom) this.isDone = true;
			else {
				alpha = alpha - (FADE_SPEED * timeSinceLastUpdate) / 60;
				if(alpha < 0f) {
					alpha = 0f;
					this.isDone = true;
				}
			}
		}
	}
	
	public String getText() { return text; }
	public int getAlpha() { return (int) alpha; }
	public Point getPos() { return new Point( (int)x, (int)y ); }
	public boolean isDone() { return this.isDone; }
	public boolean isBoom() { return this.boom; }
	/**
	 * Clears isDone so the caller sees it again only when the fade ends.
	 */
	public void boom() { 
		this.isDone = false; 
		this.boom = true;
	}
	
	public boolean isLeft() { return left; }

}
