package com.belriza.api.model;

/**
 * One pointer of a touch event, with normalized coordinates; the native engine reads these fields.
 */
public class CVMTouch {
    /**
     * The native engine reads these fields by name. The setters check nothing, so out-of-range
     * values pass through unchanged.
     */
    private int index;
    // 0 = press, 1 = drag, 2 = release
    private int type;
    private float x;
    private float y;
    private float pressure;
    private int radius;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
