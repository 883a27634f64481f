package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;

public interface IGateway {

    void setProtocol(IProtocol protocol);

    NAssembly loadAssembly(String binaryPath) throws MelritiaException;

    NAssembly loadAssembly(String binaryPath, Byte[] dependency) throws MelritiaException;

    NType loadClass(String referenceId, int runtimeContextID) throws MelritiaException;

    NType loadClass(String binaryPath) throws MelritiaException;

    NType loadClass(String binaryPath, Object[] dependency) throws MelritiaException;

    NObject createInstance(Integer runtimeContextID) throws MelritiaException;

    NObject createInstance(Object[] dependency, Integer runtimeContextID) throws MelritiaException;

    Object invokeMethod(String typeName, String methodName, String binaryPath) throws MelritiaException;

    Object invokeGenericMethod(String typeName, NType[] types, String methodName) throws MelritiaException;

    Object invokeExplicitInterfaceMethod(String typeName, String methodName, String binaryPath) throws MelritiaException;

    Object invokeExplicitInterfaceGenericMethod(String typeName, String methodName, NType[] types, String binaryPath) throws MelritiaException;

    Object getStaticFieldValue(String fieldName, int runtimeContextId) throws MelritiaException;

    Object getFieldValue(String fieldName, String targetTypeName) throws MelritiaException;

    Object getFieldValueWiredCall(String targetTypeName, String fieldName) throws MelritiaException;

    Object getValueByIndex(Object arg, String targetTypeName) throws MelritiaException;

    Object getValueByIndexWiredCall(Object arg, String targetTypeName) throws MelritiaException;

    Object setFieldValue(String fieldName, Object dependency, String targetTypeName) throws MelritiaException;

    Object setValueByIndex(Object index, Object dependency, String targetTypeName) throws MelritiaException;

    Object setStaticFieldValue(String fieldName, Object dependency, Integer runtimeContextId) throws MelritiaException;

    Object invokeMethod(String methodName, Object[] dependency, String typeName, String binaryPath) throws MelritiaException;

    Object invokeGenericMethod(String methodName, NType[] types, Object[] dependency, String typeName) throws MelritiaException;

    Object invokeExplicitInterfaceMethod(String typeName, String methodName, Object[] dependency, String binaryPath) throws MelritiaException;

    Object invokeExplicitInterfaceGenericMethod(String typeName, String methodName, NType[] types, Object[] dependency, String binaryPath) throws MelritiaException;

    Object invokeStaticMethod(String methodName, Object[] dependency, Integer runtimeContextId) throws MelritiaException;

    Object invokeStaticMethod(String methodName, Integer runtimeContextId) throws MelritiaException;

    Object invokeGenericStaticMethod(String methodName, NType[] types, Object[] dependency, Integer runtimeContextId) throws MelritiaException;

    Object invokeGenericStaticMethod(String methodName, NType[] types, Integer runtimeContextId) throws MelritiaException;

    void disposeObject(String targetTypeName) throws MelritiaException;

    void delayDisposeObject(String referenceId) throws MelritiaException;

    boolean activate(String clientSecret, String typetoken, String signature, String licenseKey, String licenseConfiguration, String customId, String clientConfiguration, String proxyUsername, String proxyPassword, String proxyDomain, String nonce) throws MelritiaException;

    Object subscribeInstanceEvent(String sourceType, String eventName, NObject handler) throws MelritiaException;

    Object subscribeInstanceEventWithResult(String sourceType, String eventName, NObject handler) throws MelritiaException;

    void raiseEvent(String eventName, String eventData, Object[] eventArgs);

    IMessage raiseEventWithResult(String eventName, String eventData, Object[] eventArgs);

    String createInstanceInternal(Object[] objects, Integer runtimeContextId) throws MelritiaException;

    void Dispose();
}
