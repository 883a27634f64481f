package com.melritia.api;

/**
 * Interface representing a event with result listener for handling Net events
 */
public interface INEventWithResultListener {
    /**
     * Event occured callback method
     * @param params event parameters array
     */
    Object eventOccurred(Object[] params);
}
