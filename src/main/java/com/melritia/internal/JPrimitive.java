/*
 * Wraps one value, which may be null, set once at construction and read back through getValue.
 */
package com.melritia.internal;

public class JPrimitive {

    private Object value;

    public JPrimitive(Object value){
        this.value = value;
    }

    public Object getValue(){
        return value;
    }
}
