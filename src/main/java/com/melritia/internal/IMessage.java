/*
 * Request or reply carrying a type byte, positional and generic parameter arrays, and an integer
 * cache id.
 */
package com.melritia.internal;

interface IMessage {
    byte getMessageType();

    Object[] getParameters();

    Object[] getGenericParameters();

    void setMessageType(byte messageType);

    void setParameters(Object[] parameters);

    int getCacheId();

    void setCacheId(int cacheId);
}
