/*
 * A reply message that additionally carries the by-ref values alongside the usual message fields.
 */
package com.melritia.internal;

interface IResultMessage extends IMessage {
    void setByRefValues(Object[] byRefValues);
    Object[] getByRefValues();
}
