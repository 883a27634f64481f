/*
 * Replays a method call on an object kept in the JVM context under a stored id, then converts the
 * return value into a reply message.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class CachedInvokeMethodAction implements ICachedAction {

    private String objectId;
    private Method method;

    public CachedInvokeMethodAction(String objectId, Method method) {
        this.objectId = objectId;
        this.method = method;
    }

    @Override
    public IMessage Execute(Object[] args, JvmContext localJvmContext) throws MelritiaException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        List<Object> parametersList = new ArrayList<Object>();
        ParametersBuilder.BuildParametersWithoutCacheAndTypes(parametersList, args, 1);
        // The instance is looked up by id on every execution, so the action holds only the id,
        // never the object.
        Object instance = localJvmContext.GetObject(this.objectId);
        Object result;

        // With no parameters the method is called through the no-argument invoke.
        if(parametersList.size() > 0){
            result = this.method.invoke(instance, parametersList.toArray());
        } else {
            result = this.method.invoke(instance);
        }
        return ResultToMessageConverter.ConvertResultToMessage(result, localJvmContext);
    }
}
