/*
 * A unit of work stored by index in JvmContext, run with an argument array and that context,
 * producing a reply message.
 */
package com.melritia.internal;

interface ICachedAction {
    IMessage Execute(Object[] args, JvmContext context) throws Exception;
}
