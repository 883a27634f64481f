/*
 * Transport contract below IProtocol. The Execute methods send a request and return the raw reply
 * as a String, byte[] or double[]. ProcessCommand and the callback methods take calls coming back
 * and hand them to the protocol given through setProtocol.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

interface IConnection {

    Object ProcessCommand(Object arg);
    Object ExecuteCommand(Object arg) throws MelritiaException;
    Object ExecuteCommandBinary(Object arg) throws MelritiaException;
    Object GetValueByIndexWired(byte[] oidPayload, byte[] indexPayload) throws MelritiaException;
    Object GetFieldValueWired(byte[] fieldNamePayload, byte[] oidPayload) throws MelritiaException;
    void ExecuteCallBack(Object arg);
    Object ExecuteCallBackWithResult(Object arg);
    void setProtocol(IProtocol protocol);

    /**
     * Numeric results come back directly as double[], addressed by an integer cache id and an oid
     * string.
     */
    double[] ExecuteDoubleArrayCommandNoArgs(int cacheId, String oid) throws MelritiaException;
    double[] ExecuteDoubleArrayCommand(int cacheId, String oid, byte[] payload) throws MelritiaException;
}
