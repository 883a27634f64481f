/*
 * Keeps a per-thread flag telling whether delayed garbage collection is in effect. Creating an
 * instance or calling Begin sets the flag for the calling thread, End clears it, and finalize
 * clears it for the thread that runs finalization. getIsInContext reads the flag, and each thread
 * sees only its own value, which starts at false.
 */
package com.melritia.api;

import com.melritia.MelritiaException;

/**
 * DelayGcContext dedicated for managing garbage collection delay time.
 */
public class DelayGcContext {

    /**
     * Thread local variable if delayed garbage collection is in context.
     */
    private static final ThreadLocal<Boolean> isInContext = new ThreadLocal<Boolean>() {
        // Supplies false for any thread that has not set the flag yet, so getIsInContext never
        // returns null.
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Static method for receiving isInContext variable value.
     *
     * @return true if delayed garbage collection is active
     */
    public static Boolean getIsInContext() {
        return isInContext.get();
    }

    /**
     * Static method for setting isInContext variable value.
     *
     * @param value new value for is in context variable
     */
    private static void setIsInContext(Boolean value) {
        isInContext.set(value);
    }

    /**
     * Constructor for delayed garbage collection context.
     */
    public DelayGcContext() {
        setIsInContext(true);
    }

    /**
     * Method for activating delayed garbage collection context.
     */
    public static void Begin() {
        setIsInContext(true);
    }

    /**
     * Method for disabling delayed garbage collection context.
     */
    public static void End() {
        setIsInContext(false);
    }

    /**
     * Finalize for releasing of delayed garbage collection context.
     */
    protected void finalize() throws MelritiaException {
        setIsInContext(false);
    }
}
