/*
 * Checks the jio.System wrapper classes. Every Guid constructor overload is expected to produce
 * the same GUID, and IntPtr wrappers are expected to carry their value in the melritiaHandle
 * NObject held by each ValueType wrapper. It also passes wrappers into .NET calls to confirm they
 * arrive as the .NET objects behind their handles.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritia.Melritia;
import com.melritia.api.NObject;

import jio.System.Guid;
import jio.System.IntPtr;
import jio.System.Runtime.Serialization.SerializationInfo;
import jio.System.Runtime.Serialization.StreamingContext;
import jio.System.ValueType;

import org.junit.jupiter.api.Test;

/** The typed wrappers of jio.System, and wrappers handed to .NET calls by their handle. */
class WrappersTest {

    private static final String GUID = "00010203-0405-0607-0809-0a0b0c0d0e0f";

    @Test
    void guidConstructorsGiveTheSameGuid() throws Exception {
        // The overloads split the value into an int, two shorts and eight trailing bytes. The
        // 16-byte form takes every byte in one array.
        Byte[] tail = {8, 9, 10, 11, 12, 13, 14, 15};
        Byte[] all = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        Guid[] guids = {
                new Guid(GUID),
                new Guid(all),
                new Guid(0x00010203, (short) 0x0405, (short) 0x0607, tail),
                new Guid(0x00010203L, 0x0405, 0x0607, tail[0], tail[1], tail[2], tail[3], tail[4], tail[5], tail[6], tail[7]),
                new Guid(0x00010203, (short) 0x0405, (short) 0x0607, tail[0], tail[1], tail[2], tail[3], tail[4], tail[5], tail[6], tail[7])};
        for (Guid guid : guids) {
            // The cast to ValueType exposes the handle. Its ToString must match the constant's
            // lowercase hyphenated form.
            assertEquals(GUID, ((ValueType) guid).melritiaHandle.invoke("ToString"));
        }
        NObject parsed = Melritia.getType("System.Guid").invoke("Parse", GUID);
        // the wrapper goes to .NET as the object behind its handle
        assertEquals(true, parsed.invoke("Equals", guids[2]));
    }

    @Test
    void intPtrFillsASerializationInfoWrapper() throws Exception {
        IntPtr pointer = new IntPtr(5);
        // The int and long constructors are each read back through the matching ToInt32 and
        // ToInt64 calls.
        assertEquals(5, (int) ((ValueType) pointer).melritiaHandle.invoke("ToInt32"));
        assertEquals(7L, (long) ((ValueType) new IntPtr(7L)).melritiaHandle.invoke("ToInt64"));
        // The SerializationInfo is built with the IntPtr type and a FormatterConverter, then
        // wrapped below for the typed GetObjectData call.
        NObject info = Melritia.New("System.Runtime.Serialization.SerializationInfo", Melritia.getType("System.IntPtr"),
                Melritia.New("System.Runtime.Serialization.FormatterConverter"));
        pointer.GetObjectData(new SerializationInfo(info), new StreamingContext(Melritia.New("System.Runtime.Serialization.StreamingContext")));
        // GetObjectData stored the pointer's 5 under the key "value", and it reads back as an
        // Int64.
        assertEquals(5L, (long) info.invoke("GetInt64", "value"));
    }
}
