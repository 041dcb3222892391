package com.esri.map;

import java.awt.AWTEvent;

/**
 * An event which indicates that progress has been made with a layer.
 */
public class ProgressEvent extends AWTEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The ID indicating the first layer event.
     */
    public static final int PROGRESSEVENT_FIRST = AWTEvent.RESERVED_ID_MAX + 1;

    /**
     * The ID indicating that progress has been made on a layer.
     */
    public static final int PROGRESSEVENT_PROGRESS = PROGRESSEVENT_FIRST;

    /**
     * The ID indicating the last layer event.
     */
    public static final int PROGRESSEVENT_LAST = PROGRESSEVENT_PROGRESS;

    private int progress = 0;

    public ProgressEvent(Object source, int id, int progress) {
        super(source, id);
        this.progress = progress;
    }
    
    public int getProgress() {
        return progress;
    }
}
