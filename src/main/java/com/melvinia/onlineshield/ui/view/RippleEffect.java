/*
 * Holds one ripple's origin, growing scale and alpha, advanced by update until isFrozen reports it
 * has passed its maximum scale.
 */
package com.melvinia.onlineshield.ui.view;

/**
 * An expanding ripple that fades out once it has grown past a certain scale.
 */
public class RippleEffect {
	int x, y;
	
	float scale = 0.1f;
	private boolean frozen;
	float alpha;
	private float fade_speed;
	
	private static final float MIN_SCALE = 0.1f;
	private static final float MAX_SCALE = 0.8f;
	private static final float SCALE_SPEED = 0.0006f;

	public RippleEffect(int originX, int originY) {
		this.x = originX;
		this.y = originY;
		this.frozen = false;
		this.alpha = 255;
		this.fade_speed = 0.0f;
	}

	/**
	 * Past scale 0.45, the fade rate is fixed once so alpha nears 0 at MAX_SCALE. From alpha 255
	 * at scale 0.46, it is 0.0006×255/0.34 = 0.45 per time unit.
	 */
	public void update(float timeSinceLastUpdate) {
		scale += SCALE_SPEED * timeSinceLastUpdate;
		if(scale > 0.45f) {
		    if(fade_speed == 0.0f) {
		        fade_speed =(SCALE_SPEED * alpha)/(MAX_SCALE - scale);
		    }
			
			alpha -= (fade_speed * timeSinceLastUpdate); 
			if(alpha < 0) {
				alpha = 0;
			}			
		}
		
		if(scale > MAX_SCALE) {
			frozen = true;
		}
	}

	public boolean isFrozen() {
		return frozen;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public float getScale() {
		return scale;
	}

	public int getAlpha() {
		return (int)alpha;
	}
}
