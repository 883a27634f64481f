/*
 * Empty listener whose eventOccurred ignores its parameters until a subclass overrides it.
 */
package com.melritia.api;

public class NEventWithResultListener implements INEventListener {

    /**
     * Event occured callback method
     *
     * @param params event parameters array
     */
    @Override
    public void eventOccurred(Object[] params) {
    }
}
