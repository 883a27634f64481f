/*
 * Converts IMessage requests into calls on the IConnection set through setConnection and returns
 * IResultMessage replies. processCommand and processCommandWithResult handle data arriving back
 * from the connection; only the latter returns a reply.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

interface IProtocol {
    IResultMessage executeCommand(IMessage message) throws MelritiaException;
    IResultMessage getValueByIndexWired(String oid, Object param) throws MelritiaException;
    IResultMessage getFieldValueWired(String fieldName, String oid) throws MelritiaException;

    Object processCommand(Object data);
    Object processCommandWithResult(Object data);

    void setConnection(IConnection connection);

    double[] executeDoubleArrayCommandNoArgs(int cacheId, String oid) throws MelritiaException;
    double[] executeDoubleArrayCommand(int cacheId, String oid, Object[] arguments) throws MelritiaException;
}
