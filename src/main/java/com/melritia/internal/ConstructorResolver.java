/*
 * Finds a constructor for given argument types, first by exact match, then by checking each
 * argument's class hierarchy against the public constructors.
 */
package com.melritia.internal;

import java.lang.reflect.Constructor;
import java.util.List;

public class ConstructorResolver {
    public static Constructor<?> findConstructor(Class<?> classType, List<Class<?>> argTypesList, List<Object> argList) throws NoSuchMethodException {
        try {
            // getDeclaredConstructor also finds non-public constructors of this class, but only
            // when the types match exactly.
            return classType.getDeclaredConstructor(argTypesList.toArray(new Class[0]));
        } catch (NoSuchMethodException e) {
            // The fallback searches only public constructors.
            return recursivelyFindConstructorByParametersSuperClasses(classType.getConstructors(), argTypesList.toArray(new Class[0]), argList);
        }
    }

    private static Constructor<?> recursivelyFindConstructorByParametersSuperClasses(Constructor<?>[] constructors, Class<?>[] argTypes, List<Object> argList) throws NoSuchMethodException {
        for (Constructor<?> constructor : constructors){
            Class<?>[] constructorParamTypes = constructor.getParameterTypes();
            // Only constructors with the same number of parameters as arguments are considered;
            // the first match in array order is returned.
            if (constructorParamTypes.length == argTypes.length) {
                boolean match = true;
                for (int i = 0; i< constructorParamTypes.length; i++) {
                    // A null argument skips the type check, so it fits any parameter type.
                    if (argList.get(i) != null) {
                        if (!matchAnySuperClass(constructorParamTypes[i], argTypes[i])) {
                            match = false;
                            break;
                        }
                    }
                }
                if (match) {
                    return constructor;
                }
            }
        }
        throw new NoSuchMethodException("No constructor with matching parameters including superclasses was found.");
    }

    /**
     * A parameter type matches when it equals the argument class, any of its superclasses or any
     * of their interfaces, checked recursively. For example, an ArrayList argument matches a List
     * parameter through its interfaces. A primitive int parameter never matches Integer.class,
     * because the comparison uses ==.
     */
    private static boolean matchAnySuperClass(Class<?> paramsClass, Class<?> argClass) {
        if ((paramsClass == argClass) || matchAnyInterfaceSuperClass(paramsClass, argClass)) {
            return true;
        }
        Class<?> superClass = argClass.getSuperclass();
        while (superClass != null) {
            if ((paramsClass == superClass) || matchAnyInterfaceSuperClass(paramsClass, superClass)) {
                return true;
            }
            superClass = superClass.getSuperclass();
        }
        return false;
    }

    private static boolean matchAnyInterfaceSuperClass(Class<?> paramsClass, Class<?> argClass) {
        Class<?>[] superClassInterfaces = argClass.getInterfaces();
        for (Class<?> superInterface : superClassInterfaces) {
            if (matchAnySuperClass(paramsClass, superInterface)) {
                return true;
            }
        }
        return false;
    }
}
