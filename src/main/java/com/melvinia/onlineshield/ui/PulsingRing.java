package com.melvinia.onlineshield.ui;

public class PulsingRing {

    private final float SCALE_GROWTH = 0.1f/2.0f;
    private final float MAXIMUM_SCALE = 1.8F;
    private float scale;

    /**
     * Creates a ring with the given starting scale
     */
    public PulsingRing(float scaleValue) {
        scale = scaleValue;
    }

    /**
     * Gets the scale of the ring
     * @return
     */
    public float getScale() {
        return scale;
    }

    /**
     * Updates the correct scale of the ring
     * @param timeSinceLastUpdate Time passed since the last update
     */
    public void update(long timeSinceLastUpdate) {
        // Grows 0.05 per 100 time units; going from 0.01 to past 1.8 takes about 3580 units, then
        // it restarts at 0.01.
        scale += ((SCALE_GROWTH * timeSinceLastUpdate)/100.0f);
        if (scale > MAXIMUM_SCALE) {
            scale = 0.01f;
        }
    }

}
