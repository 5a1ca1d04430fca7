package com.melvinia.onlineshield.ui;

import android.graphics.Rect;

public class ShieldButton {

    /**
     * The clicking duration
     */
    private static final long CLICK_DURATION = 100L;

    /**
     * The scale increase speed
     */
    private static final float SCALE_SPEED = 0.0019999999F;

    /**
     * The minimum scale of the button
     */
    private static final float MIN_SCALE = 0.8f;

    /**
     * The maximum scale of the button
     */
    private static final float MAX_SCALE = 1.0f;

    // The center value of the button
    private int x;
    private int y;

    // The dimensions of half the sides
    private int sideX;
    private int sideY;

    /**
     * The pressed state
     */
    private boolean pressed;

    /**
     * The scale state
     */
    private float scale;

    /**
     * Creates a new shield button out of a given rect
     *
     * @param drawRect
     */
    public ShieldButton(Rect drawRect) {
        // Half sizes use integer division, so an odd width or height loses one pixel of drawn
        // size.
        this(drawRect.centerX(), drawRect.centerY(), drawRect.width()/2, drawRect.height()/2);
    }

    /**
     * Crates a new shield button out of the given parameters
     *
     * @param xLoc
     * @param yLoc
     * @param xSize
     * @param ySize
     */
    public ShieldButton(int xLoc, int yLoc, int xSize, int ySize) {
        this.x = xLoc;
        this.y = yLoc;
        this.sideX = xSize;
        this.sideY = ySize;
        this.scale = 1.0f;
    }

    /**
     * Gives a rect to draw with
     * @return the rect
     */
    public Rect getDrawRect() {
        // Eases scale within 0.8..1.0: scale 0.85 gives t = 0.25, smoothstep 0.156 and a drawn
        // scale of 0.831; the ends stay 0.8 and 1.0.
        float smoothScale = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * smoothStep(MIN_SCALE, MAX_SCALE, scale);
        // Truncated to int, so each side may come out one pixel short.
        int scaledX = (int)(sideX * smoothScale);
        int scaledY = (int)(sideY * smoothScale);

        return new Rect(x - scaledX, y - scaledY, x + scaledX, y + scaledY);
    }

    /**
     * Call when pressed
     */
    public void press() {
        pressed = true;
    }

    /**
     * Call when released
     */
    public void release() {
        pressed = false;
    }

    /**
     * Updates the scale property of the button
     * @param updateDuration
     */
    public void update(long updateDuration) {
        // Covering the full 0.2 between MIN_SCALE and MAX_SCALE at about 0.002 per unit takes 100
        // units, clamped at either end.
        if (pressed && scale > MIN_SCALE) {
            scale -= SCALE_SPEED * updateDuration;
            if (scale < MIN_SCALE) {
                scale = MIN_SCALE;
            }
        } else if (!pressed && scale < MAX_SCALE) {
            scale += SCALE_SPEED * updateDuration;
            if (scale > MAX_SCALE) {
                scale = MAX_SCALE;
            }
        }
    }

    /**
     * The smoohstep of the input
     * @param edge1
     * @param edge0
     * @param x
     * @return
     */
    public float smoothStep(float edge0, float edge1, float x)
    {
        // Scale, bias and saturate x to 0..1 range
        x = clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        // Evaluate polynomial
        return x*x*(3.f - 2.f*x);
    }

    /**
     * Clamp function
     * @param val
     * @param min
     * @param max
     * @return
     */
    public static float clamp(float val, float min, float max)
    {
        // If min is greater than max the result is min.
        return Math.max(min, Math.min(max, val));
    }

    /**
     * Returns the pressed state of the button
     * @return
     */
    public boolean isPressed() {
        return pressed;
    }
}
