/*
 * Builds the chain of engine, protocol and connection, each handed the one before it, and forwards
 * every command to the connection.
 */
package com.melritia.internal;

public class Gateway {
    private IEngine engine;
    private IConnection connection;
    private IProtocol protocol;
    private static boolean initialized = false;

    public static boolean IsInitialized() {
        return initialized;
    }

    public Gateway() {
        // The static flag is set by the first construction and never reset.
        initialized = true;
        engine = new JvmEngine();
        protocol = new BinaryStreamProtocol(engine);
        connection = new JniConnection(protocol);
    }

    public Object processCommandBinary(Object argArray) {
        return connection.ProcessCommand(argArray);
    }
}
