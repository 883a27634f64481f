/*
 * Callback that receives each activation state change and its message.
 */
package com.melritia;

public interface MelritiaActivationStateListener {
    void activationStateUpdated(MelritiaActivationState state, String message);
}
