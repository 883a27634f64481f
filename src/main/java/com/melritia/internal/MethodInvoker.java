/*
 * Calls instance and static methods by name on objects and classes kept in the JvmContext.
 * Arguments are built by ParametersBuilder, and the method is chosen first by an exact signature
 * and then by accepting supertypes of the argument types. Instance calls remember the chosen
 * Method per object id, name and argument types, and attach a CachedInvokeMethodAction to the
 * result so a later cachedInvokeMethod command can repeat the call without another lookup. Static
 * calls use no cache.
 */
package com.melritia.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MethodInvoker {

    private JvmContext context;

    /**
     * Maps a key of object id, method name and argument type names to the resolved Method. Entries
     * are only ever added.
     */
    private HashMap<String, Method> _cachedMethods = new HashMap<String, Method>();

    public MethodInvoker(JvmContext context) {
        this.context = context;
    }

    /**
     * Expects an object id, a method name and then the arguments. Both branches look up or cache
     * the method the same way and differ only in how invoke is called.
     */
    public IMessage invokeMethod(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length < 2) {
            throw new Exception("Invoke method parameters mismatch");
        }

        String objectInstanceId = parameters[0].toString();
        String methodName = (String) parameters[1];

        List<Object> args = new ArrayList<Object>();
        ArrayList<Class<?>> types = new ArrayList<Class<?>>();
        String methodSignature = objectInstanceId + methodName;
        ParametersBuilder.BuildParameters(args, types, parameters, 2,  methodSignature);
        // the cache key includes the argument types so overloads are not mixed up
        for (Class<?> type : types) {
            methodSignature += type.getName() + "^";
        }
        Object instanceObject = context.GetObject(objectInstanceId);
        if (args.size() > 0) {
            Method foundMethod = null;
            if (_cachedMethods.containsKey(methodSignature)) {
                foundMethod = _cachedMethods.get(methodSignature);
            } else {
                foundMethod = findMethod(instanceObject.getClass(), methodName, types, args);
                _cachedMethods.put(methodSignature, foundMethod);
            }
            // Passing a CachedInvokeMethodAction makes the converter register it and add its cache
            // id to the reply.
            return ResultToMessageConverter.ConvertResultToMessage(
                    foundMethod.invoke(instanceObject, args.toArray()), context, new CachedInvokeMethodAction(objectInstanceId, foundMethod));
        } else {
            Method foundMethod = null;
            if (_cachedMethods.containsKey(methodSignature)) {
                foundMethod = _cachedMethods.get(methodSignature);
            } else {
                foundMethod = findMethod(instanceObject.getClass(), methodName, types, args);
                _cachedMethods.put(methodSignature, foundMethod);
            }
            return ResultToMessageConverter.ConvertResultToMessage(
                    foundMethod.invoke(instanceObject), context, new CachedInvokeMethodAction(objectInstanceId, foundMethod));
        }
    }


    /**
     * Tries getMethod with the exact argument types, which finds public methods including
     * inherited ones. If that fails, it falls back to a scan that accepts supertypes of the
     * argument types.
     */
    private Method findMethod(Class clazz, String methodName, List<Class<?>> parameterTypes, List<Object> args) throws NoSuchMethodException {
        try {
            return clazz.getMethod(methodName, parameterTypes.toArray(new Class<?>[0]));
        } catch (NoSuchMethodException exception) {
            return recursivelyFindMethodByParametersSuperClasses(methodName, clazz.getMethods(), parameterTypes.toArray(new Class<?>[0]), args);
        }
    }

    /**
     * Returns the first public method, in getMethods order, with the given name and argument count
     * whose parameter types each accept the matching argument type. Null arguments are not
     * checked. It throws NoSuchMethodException when none fits.
     */
    private Method recursivelyFindMethodByParametersSuperClasses(String methodName, Method[] methods, Class<?>[] parameterTypes, List<Object> args) throws NoSuchMethodException {
        for (Method method : methods) {
            Class<?>[] methodParameterTypes = method.getParameterTypes();
            if (methodParameterTypes.length != parameterTypes.length) {
                continue;
            }

            if (!method.getName().equals(methodName)) {
                continue;
            }

            boolean matches = true;

            for (int i = 0; i < methodParameterTypes.length; i++) {
                if (args.get(i) == null) continue;
                if (!matchAnySuperClass(methodParameterTypes[i], parameterTypes[i])) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                return method;
            }
        }
        throw new NoSuchMethodException();
    }

    /**
     * Returns true when the first type equals the second type or any superclass or interface above
     * it, directly or through parents. For example, a Collection parameter accepts an ArrayList
     * argument.
     */
    private boolean matchAnySuperClass(Class<?> argType, Class<?> superClass) {
        if (argType == superClass || matchAnyInterfaceSuperClass(argType, superClass)) {
            return true;
        }

        Class<?> currentSuperClass = superClass.getSuperclass();
        while (currentSuperClass != null) {
            if (argType == currentSuperClass || matchAnyInterfaceSuperClass(argType, currentSuperClass)) {
                return true;
            }
            currentSuperClass = currentSuperClass.getSuperclass();
        }

        return false;
    }

    private boolean matchAnyInterfaceSuperClass(Class<?> argType, Class<?> superClass) {
        for (Class<?> clazz : superClass.getInterfaces()) {
            if (matchAnySuperClass(argType, clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like invokeMethod, but the first parameter is a class id and the method is invoked with a
     * null target. The result is converted without a cached action.
     */
    public IMessage invokeStaticMethod(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length < 2) {
            throw new Exception("Invoke method parameters mismatch");
        }

        Integer classLoadedOid = (Integer) parameters[0];

        String methodName = (String) parameters[1];

        List<Object> args = new ArrayList<Object>();
        List<Class<?>> types = new ArrayList<Class<?>>();
        ParametersBuilder.BuildParameters(args, types, parameters, 2, "STATIC");

        Class<?> loadedClass = context.GetType(classLoadedOid);

        if (args.size() > 0) {
            Method foundMethod = null;
            try {
                foundMethod = findMethod(loadedClass, methodName, types, args);
            } catch (NoSuchMethodException exception) {
                // Second attempt, using isAssignableFrom on each parameter type instead of the
                // superclass walk.
                foundMethod = getMethod(loadedClass, types.toArray(new Class<?>[0]), methodName);
            }
            return ResultToMessageConverter.ConvertResultToMessage(foundMethod.invoke(null, args.toArray()), context);
        } else {
            Method foundMethod = findMethod(loadedClass, methodName, types, args);
            return ResultToMessageConverter.ConvertResultToMessage(foundMethod.invoke(null), context);
        }

    }

    /**
     * Returns the first public method of the class with the given name and argument count where
     * each parameter type is assignable from the matching given type. Primitive types match only
     * themselves.
     */
    public Method getMethod(
            Class<?> targetClass,
            Class[] argsAsOfDeclaringType,
            final String methodName) throws NoSuchMethodException {
        for (Method m : targetClass.getMethods()) {
            if (m.getName().equals(methodName)) {
                Class<?>[] methodParameterTypes = m.getParameterTypes();
                if (methodParameterTypes.length == argsAsOfDeclaringType.length) {
                    boolean allAssignable = true;
                    for (int i = 0; i < methodParameterTypes.length; i++) {
                        if (!methodParameterTypes[i].isAssignableFrom(argsAsOfDeclaringType[i])) {
                            allAssignable = false;
                            break;
                        }
                    }
                    if (allAssignable) {
                        return m;
                    }
                }
            }
        }
        throw new NoSuchMethodException("Cannot find method: " + methodName);
    }

}
