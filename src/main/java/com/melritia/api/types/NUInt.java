package com.melritia.api.types;

public class NUInt {
    private Long longValue;

    /**
     * Wrapper class for System.UInt32
     * To pass unsigned int to .NET code.
     *
     * @param longValue Value from 0 to 4,294,967,295
     */
    public NUInt(Long longValue) {
        if (longValue > 4294967295L || longValue < 0) {
            throw new NumberFormatException(".NET System.UInt32 should be in range 0 - \u00a04,294,967,295");
        }
        this.longValue = longValue;
    }

    public Long getLongValue() {
        return longValue;
    }
}
