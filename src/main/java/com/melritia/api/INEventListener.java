package com.melritia.api;

/**
 * Interface representing a event listener for handling Net events
 */
public interface INEventListener {
    /**
     * Event occured callback method
     * @param params event parameters array
     */
    void eventOccurred(Object[] params);
}
