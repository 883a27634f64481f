/*
 * Listener whose eventOccurred ignores its parameters; subclasses override it to react.
 */
package com.melritia.api;

public class NEventListener implements INEventListener {

    /**
     * Event occured callback method
     *
     * @param params event parameters array
     */
    public void eventOccurred(Object[] params) {
    }
}
