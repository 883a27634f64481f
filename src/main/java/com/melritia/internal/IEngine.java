/*
 * Turns one request message into a reply message and exposes the JvmContext it keeps state in.
 */
package com.melritia.internal;

interface IEngine {
    IMessage processCommand(IMessage message);

    JvmContext getContext();
}
