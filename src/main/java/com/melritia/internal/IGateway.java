/*
 * Public contract for the gateway object: loading assemblies and types, creating instances,
 * invoking instance, static, generic and explicit-interface methods, reading and writing fields
 * and indexers, subscribing to and raising events, and disposing objects. Instance-level calls
 * name their target by a String identifier (oid or callerRef). Type-level calls such as
 * createInstance, the static methods and the static field accessors take an Integer or int
 * instead. Most invocation methods come in pairs, one without arguments and one taking an Object[]
 * of arguments; the generic variants add an NType[] of type arguments.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;

public interface IGateway {

    void setProtocol(IProtocol protocol);

    /**
     * The second overload also receives the assembly content as boxed bytes alongside the path.
     */
    NAssembly loadAssembly(String assemblyPath) throws MelritiaException;

    NAssembly loadAssembly(String assemblyPath, Byte[] assemblyBytes) throws MelritiaException;

    /**
     * The int assemblyId variant picks the assembly the type is loaded from; the other overloads
     * take only the type name, or the name plus an argument array.
     */
    NType loadClass(String namespaceType, int assemblyId) throws MelritiaException;

    NType loadClass(String namespaceType) throws MelritiaException;

    NType loadClass(String namespaceType, Object[] args) throws MelritiaException;

    NObject createInstance(Integer callerRef) throws MelritiaException;

    NObject createInstance(Object[] args, Integer callerRef) throws MelritiaException;

    /**
     * Unlike the generic and explicit-interface variants, plain invokeMethod also receives the
     * target's type name.
     */
    Object invokeMethod(String methodName, String oid, String typeName) throws MelritiaException;

    Object invokeGenericMethod(String methodName, NType[] typesArray, String oid) throws MelritiaException;

    Object invokeExplicitInterfaceMethod(String interfaceName, String methodName, String callerRef) throws MelritiaException;

    Object invokeExplicitInterfaceGenericMethod(String interfaceName, String methodName, NType[] typesArray, String callerRef) throws MelritiaException;

    Object getStaticFieldValue(String fieldName, int oid) throws MelritiaException;

    Object getFieldValue(String fieldName, String callerRef) throws MelritiaException;

    /**
     * The Wired variants of field and indexer reads correspond to the getFieldValueWired and
     * getValueByIndexWired calls on IProtocol and IConnection.
     */
    Object getFieldValueWiredCall(String fieldName, String oid) throws MelritiaException;

    Object getValueByIndex(Object index, String callerRef) throws MelritiaException;

    Object getValueByIndexWiredCall(Object index, String oid) throws MelritiaException;

    Object setFieldValue(String fieldName, Object value, String callerRef) throws MelritiaException;

    Object setValueByIndex(Object index, Object value, String oid) throws MelritiaException;

    Object setStaticFieldValue(String fieldName, Object value, Integer oid) throws MelritiaException;

    Object invokeMethod(String methodName, Object[] args, String oid, String typeName) throws MelritiaException;

    Object invokeGenericMethod(String methodName, NType[] typesArray, Object[] args, String oid) throws MelritiaException;

    Object invokeExplicitInterfaceMethod(String interfaceName, String methodName, Object[] args, String callerRef) throws MelritiaException;

    Object invokeExplicitInterfaceGenericMethod(String interfaceName, String methodName, NType[] typesArray, Object[] args, String callerRef) throws MelritiaException;

    Object invokeStaticMethod(String methodName, Object[] args, Integer callerRef) throws MelritiaException;

    Object invokeStaticMethod(String methodName, Integer callerRef) throws MelritiaException;

    Object invokeGenericStaticMethod(String methodName, NType[] typesArray, Object[] args, Integer callerRef) throws MelritiaException;

    Object invokeGenericStaticMethod(String methodName, NType[] typesArray, Integer callerRef) throws MelritiaException;

    /**
     * disposeObject and delayDisposeObject both take the String identifier of the instance to
     * release.
     */
    void disposeObject(String oid) throws MelritiaException;

    void delayDisposeObject(String oid) throws MelritiaException;

    boolean activate(String clientSecret, String typetoken, String signature, String licenseKey, String licenseConfiguration, String customId, String clientConfiguration, String proxyUsername, String proxyPassword, String proxyDomain, String nonce) throws MelritiaException;

    Object subscribeInstanceEvent(String eventName, String oid, NObject nobject) throws MelritiaException;

    Object subscribeInstanceEventWithResult(String eventName, String oid, NObject nobject) throws MelritiaException;

    /**
     * raiseEvent returns nothing, while raiseEventWithResult hands back the reply as an IMessage.
     */
    void raiseEvent(String eventName, String targetId, Object[] data);

    IMessage raiseEventWithResult(String eventName, String targetId, Object[] data);

    /**
     * Unlike createInstance, this returns a String rather than an NObject.
     */
    String createInstanceInternal(Object[] args, Integer callerRef) throws MelritiaException;

    void Dispose();
}
