package com.melritia.internal;

import com.melritia.MelritiaException;

interface IConnection {

    Object ProcessCommand(Object arg);
    Object ExecuteCommand(Object arg) throws MelritiaException;
    Object ExecuteCommandBinary(Object arg) throws MelritiaException;
    Object GetValueByIndexWired(byte[] headerPayload, byte[] objectPayload) throws MelritiaException;
    Object GetFieldValueWired(byte[] objectPayload, byte[] fieldNamePayload) throws MelritiaException;
    void ExecuteCallBack(Object arg);
    Object ExecuteCallBackWithResult(Object arg);
    void setProtocol(IProtocol protocol);

    double[] ExecuteDoubleArrayCommandNoArgs(int runtimeContextId, String referenceId) throws MelritiaException;
    double[] ExecuteDoubleArrayCommand(int runtimeContextId, String referenceId, byte[] payload) throws MelritiaException;
}
