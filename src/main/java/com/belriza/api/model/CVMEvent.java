package com.belriza.api.model;

/**
 * An input event for the streamed app; the native engine reads these fields.
 */
public class CVMEvent {
    /**
     * With no getters, the native engine reaches these fields by name, so their names and types
     * must stay as they are.
     */
    private int type;
    private long timestamp;
    private int sequence;
    private CVMTouchEvent touchEvent;

    public void setType(int type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTouchEvent(CVMTouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }
}
