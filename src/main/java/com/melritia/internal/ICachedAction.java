package com.melritia.internal;

interface ICachedAction {
    IMessage Execute(Object[] cachedActionParams, JvmContext context) throws Exception;
}
