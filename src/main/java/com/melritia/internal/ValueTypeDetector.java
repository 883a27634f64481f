package com.melritia.internal;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Tells which Java results travel to .NET by value, as BinaryStreamProtocol.getParam encodes them,
 * rather than as a reference kept in JvmContext.
 */
class ValueTypeDetector {

    public static boolean IsValueTypeOrString(Object value) {
        return value == null || value instanceof String || value instanceof Boolean || value instanceof Character
                || value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double || value instanceof BigDecimal
                || value instanceof Timestamp;
    }
}
