package com.melritia.api.types;

public class NUShort {
    private Integer integerValue;

    /**
     * Wrapper class for System.UInt16
     * To pass unsigned short to .NET code.
     *
     * @param integerValue Value from 0 to 65,535
     */
    public NUShort(Integer integerValue) {
        if (integerValue > 65535 || integerValue < 0) {
            throw new NumberFormatException(".NET System.UInt16 should be in range 0 - 65,535");
        }
        this.integerValue = integerValue;
    }

    public Integer getIntegerValue() {
        return integerValue;
    }
}
