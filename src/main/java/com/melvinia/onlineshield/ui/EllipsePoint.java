package com.melvinia.onlineshield.ui;

public class EllipsePoint {

    /**
     * The rate at which the object moves
     */
    private final float RADIAL_SPEED = 0.00015707963F;

    /**
     * Two PI
     */
    private final float MAX_ANGLE = (2.0f * (float)Math.PI);

    /**
     * The position of the object on  the angular ellipse
     */
    public float pointAngle;

    /**
     * The radiuses of the ellipse
     */
    private float radiusX;
    private float radiusY;

    /**
     * The text assigned ot this point
     */
    private String text;

    /**
     * Constructor
     *
     * @param radX
     * @param radY
     * @param text
     */
    public EllipsePoint(float radX, float radY, String text, float startAngle) {
        radiusX = radX;
        radiusY = radY;
        this.text = text;
        this.pointAngle = startAngle;
    }

    /**
     * Updates the location of the "planet"
     *
     * @param timeSinceLastUpdate
     */
    public void update(long timeSinceLastUpdate) {
        // Advances about 0.000157 rad per unit of elapsed time, so one full turn of 2π takes
        // roughly 40000 units.
        pointAngle += RADIAL_SPEED * timeSinceLastUpdate;
        // Only one lap is subtracted, so a step longer than a full turn leaves the angle above 2π;
        // cos and sin still give the right position.
        if (pointAngle >= MAX_ANGLE) {
            pointAngle -= MAX_ANGLE;
        }
    }

    /**
     * Gets the X location
     * @return the x location, taken from the center of the ellipse
     */
    public float getX() {
        return radiusX * (float) Math.cos(pointAngle);
    }

    /**
     * Gets the Y location
     * @return the y location, taken from the center of the ellipse
     */
    public float getY() {
        return radiusY * (float) Math.sin(pointAngle);
    }

    /**
     * Gets the text of the current "planet"
     * @return
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text of the planet
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }
}
