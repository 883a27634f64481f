/*
 * Plays a .NET host that drives Java objects through Gateway.processCommandBinary, building each
 * request by hand in the host's binary layout. One run loads a jar, loads classes, creates a
 * java.awt.Point, calls methods on it directly and by a cached call id, reads and writes fields,
 * reaches static members, creates an enum value and disposes the object. send writes one command
 * and its entries, then decodes every value of the reply. Class numbers and oids taken from one
 * reply are passed on in later requests to the same Gateway.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritia.internal.Commands;
import com.melritia.internal.Gateway;
import com.melritia.internal.KnownTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;

/** A .NET host drives Java objects: requests in the host's layout through Gateway.processCommandBinary. */
class GatewayTest {

    /**
     * JUnit makes a test instance per test method, so each test drives a Gateway of its own.
     */
    private final Gateway gateway = new Gateway();

    @Test
    void hostDrivesJavaObjects() throws Exception {
        // The file path of the jar holding commons-lang's StringUtils, handed to loadLibrary.
        String jar = StringUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // loadLibrary replies with a single Integer 0.
        assertArrayEquals(new Object[] {0}, send(Commands.loadLibrary, text(jar)));
        int point = (Integer) send(Commands.loadClass, text(""), text("java.awt.Point"))[0];
        // The Point class number and two JInt entries build Point(1, 2); the reply is its oid.
        String oid = (String) send(Commands.createInstance, number(point), javaInt(1), javaInt(2))[0];

        // translate(3, 4) moves the point to (4, 6); the reply has two values, the second a cache
        // id.
        Object[] moved = send(Commands.invokeMethod, text(oid), text("translate"), javaInt(3), javaInt(4));
        assertEquals(2, moved.length);
        // the reply's cache id stands for the same call on the same object
        send(Commands.cachedInvokeMethod, rawInt((Integer) moved[1]), javaInt(1), javaInt(1));
        assertArrayEquals(new Object[] {5}, send(Commands.getFieldValue, text(oid), text("x")));
        // y is set with an Int32 entry rather than JInt, giving the (5, 9) that toString then
        // shows.
        send(Commands.setFieldValue, text(oid), text("y"), number(9));
        assertEquals("java.awt.Point[x=5,y=9]", send(Commands.invokeMethod, text(oid), text("toString"))[0]);

        int integer = (Integer) send(Commands.loadClass, text(""), text("java.lang.Integer"))[0];
        // Static members are named by the class number from loadClass, with no oid.
        assertArrayEquals(new Object[] {Integer.MAX_VALUE}, send(Commands.getStaticFieldValue, number(integer), text("MAX_VALUE")));
        assertArrayEquals(new Object[] {7}, send(Commands.invokeStaticMethod, number(integer), text("max"), javaInt(3), javaInt(7)));
        int timeUnit = (Integer) send(Commands.loadClass, text(""), text("java.util.concurrent.TimeUnit"))[0];
        // createEnum replies with text beginning with the constant's name and "::".
        assertTrue(((String) send(Commands.createEnum, number(timeUnit), text("SECONDS"))[0]).startsWith("SECONDS::"));

        // disposeObject replies with one null value, sent with type name "0".
        assertArrayEquals(new Object[] {null}, send(Commands.disposeObject, text(oid)));
        Object[] failed = send(Commands.getFieldValue, text(oid), text("x"));
        // After disposal, the oid no longer reaches the Point, and the failure comes back as a
        // text value naming NullPointerException.
        assertTrue(((String) failed[0]).contains("NullPointerException"), (String) failed[0]);
    }

    /**
     * Same request layout as the host's; the reply is a byte, a value count, then that many
     * values, all decoded.
     */
    private Object[] send(Commands command, byte[]... entries) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(request);
        out.writeByte(command.getValue());
        out.writeInt(entries.length);
        for (byte[] entry : entries) {
            out.write(entry);
        }
        ByteBuffer reply = ByteBuffer.wrap((byte[]) gateway.processCommandBinary(request.toByteArray()));
        reply.get();
        List<Object> values = new ArrayList<>();
        for (int count = reply.getInt(); count > 0; count--) {
            int length = reply.getInt();
            if (length == -8) { // a known type: Integer
                reply.get();
                reply.getInt();
                values.add(reply.getInt());
            } else {
                // Any other length is the size of a type name, followed by a length-prefixed UTF-8
                // value; type "0" stands for null.
                String type = string(reply, length);
                String value = string(reply, reply.getInt());
                values.add(type.equals("0") ? null : value);
            }
        }
        return values.toArray();
    }

    private static String string(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Bare four-byte big-endian int with no type marker, as cachedInvokeMethod takes its id.
     */
    private static byte[] rawInt(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static byte[] text(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(9 + bytes.length).putInt(-8).put(KnownTypes.systemString.getValue())
                .putInt(bytes.length).put(bytes).array();
    }

    /**
     * Int32 entry: -8, the systemInt32 type byte, length 4 and the value, 4 + 1 + 4 + 4 = 13
     * bytes.
     */
    private static byte[] number(int value) {
        return ByteBuffer.allocate(13).putInt(-8).put(KnownTypes.systemInt32.getValue()).putInt(4).putInt(value).array();
    }

    /**
     * Entry typed by name: length 6 of "JInt::", the ASCII name, length 4 and the value, 4 + 6 + 4
     * + 4 = 18 bytes.
     */
    private static byte[] javaInt(int value) {
        return ByteBuffer.allocate(18).putInt(6).put("JInt::".getBytes(StandardCharsets.US_ASCII)).putInt(4).putInt(value).array();
    }
}
