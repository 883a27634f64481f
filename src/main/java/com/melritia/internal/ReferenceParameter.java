package com.melritia.internal;

/**
 * Wraps an object id string; toString returns that same id.
 */
public class ReferenceParameter {
    public String oid;

    public ReferenceParameter(String oid) {
        this.oid = oid;
    }

    @Override
    public String toString() {
        return oid;
    }
}
