/*
 * Maps type codes used in messages, each a byte, to named constants, with unknown as the fallback
 * for any code that is not listed. A static map built from all the constants serves lookups by
 * code.
 */
package com.melritia.internal;

import java.util.HashMap;
import java.util.Map;

public enum KnownTypes {
    javalangInteger((byte) 1),
    javalangShort((byte) 2),
    javalangLong((byte) 3),
    nullReference((byte) 4),
    referenceParameter ((byte) 5),
    systemInt32 ((byte) 6),
    systemBoolean ((byte) 7),
    systemByte ((byte) 8),
    systemChar ((byte) 9),
    systemDouble ((byte) 10),
    systemSingle ((byte) 11),
    systemInt64 ((byte) 12),
    systemSbyte ((byte) 13),
    systemDecimal ((byte) 14),
    systemInt16 ((byte) 15),
    systemUInt32 ((byte) 16),
    systemUInt64 ((byte) 17),
    systemUint16 ((byte) 18),
    systemString ((byte) 19),
    javasqlTimestamp((byte) 20),

    unknown((byte) 99),;
    private byte commandValue;
    private static final Map<Byte, KnownTypes> intToTypeMap = new HashMap<>();

    static {
        for (KnownTypes type : KnownTypes.values()) {
            intToTypeMap.put(type.getValue(), type);
        }
    }

    public byte getValue()
    {
        return commandValue;
    }
    KnownTypes(int i) {
        commandValue  = (byte) i;
    }

    /**
     * Returns the constant for a code, or unknown when no constant has it; for example, 20 gives
     * javasqlTimestamp and 50 gives unknown.
     */
    public static KnownTypes fromInt(byte i) {
        KnownTypes type = intToTypeMap.get(i);
        if (type == null) return KnownTypes.unknown;
        return type;
    }
}
