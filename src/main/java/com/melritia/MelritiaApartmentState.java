/*
 * COM apartment model passed to the gateway when it is built.
 */
package com.melritia;

public enum MelritiaApartmentState {
    MTA,STA
}
