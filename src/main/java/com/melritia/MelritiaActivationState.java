/*
 * Activation progress and outcome values, delivered through the gateway's activation-state event.
 */
package com.melritia;

public enum MelritiaActivationState {
    Started,
    Verified,
    NewLicenseGenerated,
    LicenseInvalid,
    LicenseExpired,
    LicenseInGracePeriod,
    LicenseFileNotExisting,
    ActivationRejectedByServer,
    Exception
}
