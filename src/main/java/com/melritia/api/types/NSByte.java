/*
 * Holds a boxed byte value exactly as given, which may be null.
 */
package com.melritia.api.types;

public class NSByte {
    private Byte byteValue;

    public NSByte(Byte byteValue) {
        this.byteValue = byteValue;
    }

    public Byte getByteValue() {
        return byteValue;
    }
}
