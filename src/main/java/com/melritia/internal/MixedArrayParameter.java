package com.melritia.internal;

/**
 * Wraps an Object array that ResultToMessageConverter sends as the parameters of a mixedArray
 * message.
 */
public class MixedArrayParameter {
    public Object[] array;

    public MixedArrayParameter(Object[] parameters) {
        array = parameters;
    }
}
