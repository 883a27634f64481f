/*
 * Lists the connection kinds; JNI is the only constant.
 */
package com.melritia.internal;

public enum ConnectionType {
    JNI
}
