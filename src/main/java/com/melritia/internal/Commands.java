/*
 * Gives each command or result kind a fixed numeric code, stored as a byte.
 */
package com.melritia.internal;

public enum Commands {
    loadLibrary(1),
    activate(2),
    loadClass(3),
    createInstance(4),
    invokeMethod(5),
    getFieldValue(6),
    getValueByIndex(7),
    getStaticFieldValue(8),
    setFieldValue(9),
    invokeStaticMethod(10),
    setStaticFieldValue(11),
    disposeObject(12),
    subscribeInstanceEvent(13),
    setValueByIndex(14),
    subscribeInstanceEventWithResult(15),
    callBackResult(16),
    libraryReference(17),
    classReference(18),
    instanceReference(19),
    instanceReferenceArray(20),
    exception(21),
    value(22),
    array(23),
    mixedArray(24),
    commandUnknown(25),
    text(26),
    objectDisposed(27),
    eventSubscribed(28),
    activationResult(29),
    callBack(30),
    callBackWithResult(31),
    cachedInvokeMethod(32),
    instanceReferenceWithCacheId(33),
    instanceReferenceArrayWithCacheId(34),
    valueWithCacheId(35),
    mixedArrayWithCacheId(36),
    exceptionReference(37),
    arrayWithCacheId(38),
    createEnum(39),
    invokeExplicitInterfaceMethod(40);
    private byte commandValue;

    public byte getValue() {

        return commandValue;
    }

    /**
     * The cast keeps the low eight bits; every code here, from 1 to 40, fits a signed byte
     * unchanged.
     */
    Commands(int value) {
        commandValue = (byte) value;
    }
}
