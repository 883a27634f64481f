package com.melritia.internal;

import com.melritia.MelritiaException;

interface IProtocol {
    IResultMessage executeCommand(IMessage message) throws MelritiaException;
    IResultMessage getValueByIndexWired(String targetTypeName, Object arg) throws MelritiaException;
    IResultMessage getFieldValueWired(String fieldName, String targetTypeName) throws MelritiaException;

    Object processCommand(Object message);
    Object processCommandWithResult(Object message);

    void setConnection(IConnection connection);

    double[] executeDoubleArrayCommandNoArgs(int runtimeContextId, String referenceId) throws MelritiaException;
    double[] executeDoubleArrayCommand(int runtimeContextId, String referenceId, Object[] objects) throws MelritiaException;
}
