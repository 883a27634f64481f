package com.melritia.internal;

/**
 * Wraps an array of ReferenceParameter that is sent as the parameters of an instanceReferenceArray
 * message.
 */
public class ReferencesArrayParameter {
    public ReferenceParameter[] Array;

    public ReferencesArrayParameter(ReferenceParameter[] parameters) {
        Array = parameters;
    }
}
