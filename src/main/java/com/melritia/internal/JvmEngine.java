/*
 * Executes commands that arrive as messages against the JVM through reflection: loading jars and
 * classes, creating objects and enum constants, calling methods and reading or writing public
 * fields. processCommand picks a handler by comparing the message type byte with each Commands
 * value, and every handler returns a reply message. Loaded classes are kept in the shared
 * JvmContext under integer ids and created objects under random UUID strings, so later commands
 * refer to them by those ids. Instance and static method calls go to the MethodInvoker, which
 * shares the same context. Any exception is caught and returned as an exception message instead of
 * being rethrown.
 */
package com.melritia.internal;

import org.apache.commons.lang.exception.ExceptionUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class JvmEngine implements IEngine {

    /**
     * Shared with the MethodInvoker created in the constructor, so class ids, object ids and
     * cached actions issued by one are valid in the other.
     */
    private JvmContext context;
    private MethodInvoker methodInvoker;


    public JvmEngine() {
        this.context = new JvmContext();
        this.methodInvoker =  new MethodInvoker(this.context);
    }

    /**
     * The if-chain tests the command bytes one by one, and an unmatched byte produces an exception
     * message naming that byte. Each handler validates its own parameters and throws on a
     * mismatch, which the catch blocks below turn into a reply.
     */
    public IMessage processCommand(IMessage message) {
        try {
            if (message.getMessageType() == Commands.cachedInvokeMethod.getValue()) {
                // The first parameter is the integer id returned earlier by addCachedAction, and
                // the full parameter array, id included, is passed on to the cached action.
                return context.getCachedAction((Integer) message.getParameters()[0]).Execute(message.getParameters(), context);
            } else if (message.getMessageType() == Commands.loadLibrary.getValue()) {
                return loadLibrary(message.getParameters());
            } else if (message.getMessageType() == Commands.loadClass.getValue()) {
                return loadClass(message.getParameters());
            } else if (message.getMessageType() == Commands.createInstance.getValue()) {
                return createInstance(message.getParameters());
            } else if (message.getMessageType() == Commands.createEnum.getValue()) {
                return createEnum(message.getParameters());
            } else if (message.getMessageType() == Commands.invokeMethod.getValue()) {
                return methodInvoker.invokeMethod(message.getParameters());
            } else if (message.getMessageType() == Commands.getFieldValue.getValue()) {
                return getFieldValue(message.getParameters());
            } else if (message.getMessageType() == Commands.getStaticFieldValue.getValue()) {
                return getStaticFieldValue(message.getParameters());
            } else if (message.getMessageType() == Commands.setFieldValue.getValue()) {
                return setFieldValue(message.getParameters());
            } else if (message.getMessageType() == Commands.invokeStaticMethod.getValue()) {
                return methodInvoker.invokeStaticMethod(message.getParameters());
            } else if (message.getMessageType() == Commands.setStaticFieldValue.getValue()) {
                return setStaticFieldValue(message.getParameters());
            }  else if (message.getMessageType() == Commands.disposeObject.getValue()) {
                return disposeObject(message.getParameters());
            } else {
                return new Message(Commands.exception.getValue(), new Object[]{"Message type not supported: " + message.getMessageType()});
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                e.getCause().printStackTrace();
                return new Message(Commands.exception.getValue(), new Object[]{e.getCause().toString() + "\n" + ExceptionUtils.getStackTrace(e.getCause())});
            }
            e.printStackTrace();
            return new Message(Commands.exception.getValue(), new Object[]{e.toString()});
        } catch (Exception e) {
            e.printStackTrace();
            return new Message(Commands.exception.getValue(), new Object[]{e.toString()});
        }
    }

    /**
     * Expects exactly two parameters: a class id from loadClass and the constant name. An unknown
     * name makes Enum.valueOf throw, and that is returned as an exception message.
     */
    private IMessage createEnum(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 2) {
            throw new Exception("Create enum method parameters mismatch");
        }
        Integer classLoadedOid = (Integer) parameters[0];
        // The constant is handed to ResultToMessageConverter like any other result.
        return ResultToMessageConverter.ConvertResultToMessage(Enum.valueOf((Class) context.GetType(classLoadedOid.intValue()), parameters[1].toString()), context);
    }

    /**
     * Removes the object stored under the given id through RemoveObjectWithCache, and replies with
     * an objectDisposed message holding a single null.
     */
    private IMessage disposeObject(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 1) {
            throw new Exception("Load library method parameters mismatch");
        }
        context.RemoveObjectWithCache((String) parameters[0]);
        return new Message(Commands.objectDisposed.getValue(), new Object[]{null});
    }

    /**
     * Takes one parameter, a file path, and registers the jar only when a file exists at that
     * path. The reply carries the integer id returned by AddLibrary.
     */
    private IMessage loadLibrary(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 1) {
            throw new Exception("Load library method parameters mismatch");
        }
        String fullPathToJar = parameters[0].toString();
        File jarFile = new File(fullPathToJar);
        if (jarFile.exists()) {
            int jarId = context.AddLibrary(jarFile.toURL());
            return new Message(Commands.libraryReference.getValue(), new Object[]{jarId});
        } else {
            throw new Exception("Jar does not exists");
        }
    }

    /**
     * Only the second parameter, the class name, is read; a null or empty name is rejected before
     * any lookup.
     */
    private IMessage loadClass(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 2) {
            throw new Exception("Load class method parameters mismatch");
        }
        String fullClassNameToLoad = (String) parameters[1];
        if (fullClassNameToLoad != null && !fullClassNameToLoad.isEmpty()) {
            // Resolving through the context's class loader lets classes from jars added by
            // loadLibrary be found, and passing true runs the class's static initializers now.
            Class<?> loadedClass = Class.forName(fullClassNameToLoad, true, context.getClassLoader());
            int classId = context.AddType(loadedClass);
            return new Message(Commands.classReference.getValue(), new Object[]{classId});
        } else {
            throw new Exception("ClassName cannot be empty.");
        }
    }

    /**
     * The first parameter is a class id and the remaining ones are constructor arguments. The new
     * object is stored under a random UUID, and that UUID is the reply.
     */
    private IMessage createInstance(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length < 1) {
            throw new Exception("Create instance method parameters mismatch");
        }

        Integer classLoadedOid = (Integer) parameters[0];

        // region Process parameters

        List<Object> args = new ArrayList<Object>();
        ArrayList<Class<?>> types = new ArrayList<Class<?>>();

        // Starting at index 1 skips the class id, so for the parameters [7, "a", null] args
        // becomes ["a", null] and types becomes [String, Object].
        ParametersBuilder.BuildParameters(args, types, parameters, 1, "CTR^");
        Class<?> loadedClass = context.GetType(classLoadedOid);
        Object returnedObject;
        // With no arguments the no-argument constructor is used directly, without any lookup.
        if (args.size() > 0) {
            Constructor<?> constructor = findConstructor(loadedClass, types, args);
            returnedObject = constructor.newInstance(args.toArray());
            String uuid = UUID.randomUUID().toString();
            context.AddObject(uuid, returnedObject);
            return new Message(Commands.instanceReference.getValue(), new Object[]{uuid});
        } else {
            returnedObject = loadedClass.newInstance();
            String uuid = UUID.randomUUID().toString();
            context.AddObject(uuid, returnedObject);
            return new Message(Commands.instanceReference.getValue(), new Object[]{uuid});
        }
        // endregion
    }


    /**
     * Scans the given constructors in array order and returns the first whose parameter count
     * equals the argument count and whose every parameter type accepts the matching argument type.
     * A null argument matches any parameter type. The recursion is in matchAnySuperClass, not in
     * this loop.
     */
    private Constructor<?> recursivelyFindConstructorByParametersSuperClasses(Constructor<?>[] constructors, Class<?>[] parameterTypes, List<Object> args) throws NoSuchMethodException {
        for (Constructor<?> constructor : constructors) {
            Class<?>[] constructorParameterTypes = constructor.getParameterTypes();
            if (constructorParameterTypes.length != parameterTypes.length) {
                continue;
            }

            boolean matches = true;

            for (int i = 0; i < constructorParameterTypes.length; i++) {
                // A null argument was given type Object by ParametersBuilder, which would fail
                // most type checks, so its position is not checked at all.
                if (args.get(i) == null) continue;
                if (!matchAnySuperClass(constructorParameterTypes[i], parameterTypes[i])) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                return constructor;
            }
        }
        throw new NoSuchMethodException("No constructor with matching parameters including superclasses was found.");
    }

    /**
     * Tries an exact match on the declared constructors first, which may include non-public ones.
     * Only when that fails does it search the public constructors for one whose parameter types
     * are supertypes of the argument types.
     */
    private Constructor<?> findConstructor(Class<?> clazz, List<Class<?>> parameterTypes, List<Object> args) throws NoSuchMethodException {
        try {
            return clazz.getDeclaredConstructor(parameterTypes.toArray(new Class<?>[0]));
        } catch (NoSuchMethodException exception) {
            return recursivelyFindConstructorByParametersSuperClasses(clazz.getConstructors(), parameterTypes.toArray(new Class<?>[0]), args);
        }
    }

    /**
     * Checks each interface the second class directly implements, with matchAnySuperClass walking
     * that interface's own parent interfaces.
     */
    private boolean matchAnyInterfaceSuperClass(Class<?> argType, Class<?> superClass) {
        for (Class<?> clazz : superClass.getInterfaces()) {
            if (matchAnySuperClass(argType, clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the first type equals the second type or any class or interface above it.
     * For example, a List parameter accepts an ArrayList argument because List is among
     * ArrayList's interfaces, and an int parameter accepts only int, since primitive classes have
     * no supertypes.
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

    /**
     * Expects an object id and a field name, and reads the field from the stored object.
     */
    private IMessage getFieldValue(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 2) {
            throw new Exception("Invoke method parameters mismatch");
        }

        String objectInstanceId = parameters[0].toString();

        String fieldName = (String) parameters[1];

        Object instanceObject = context.GetObject(objectInstanceId);

        Class<?> clazz = instanceObject.getClass();
        // getField finds only public fields, including inherited ones, looked up on the object's
        // runtime class.
        Object classField = clazz.getField(fieldName).get(instanceObject);

        return ResultToMessageConverter.ConvertResultToMessage(classField, context);
    }

    /**
     * Expects an object id, a field name and the new value. The reply is the value true once the
     * field is set.
     */
    private IMessage setFieldValue(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 3) {
            throw new Exception("Invoke method parameters mismatch");
        }

        String objectInstanceId = parameters[0].toString();

        String fieldName = (String) parameters[1];

        Object value = parameters[2];

        Object instanceObject = context.GetObject(objectInstanceId);

        Class<?> clazz = instanceObject.getClass();
        // The value is passed through unchanged; Field.set unboxes and widens it for primitive
        // fields and throws IllegalArgumentException when the types do not fit.
        clazz.getField(fieldName).set(instanceObject, value);

        return new Message(Commands.value.getValue(), new Object[]{true});
    }

    /**
     * Like getFieldValue, but the first parameter is a class id and the field is read without an
     * instance.
     */
    private IMessage getStaticFieldValue(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 2) {
            throw new Exception("Invoke method parameters mismatch");
        }

        int classLoadedOid = (Integer) parameters[0];

        String fieldName = (String) parameters[1];

        Class<?> loadedClass = context.GetType(classLoadedOid);
        // Passing null as the target works only for static fields; a non-static field makes
        // Field.get throw.
        Object classField = loadedClass.getField(fieldName).get(null);

        return ResultToMessageConverter.ConvertResultToMessage(classField, context);
    }

    /**
     * Expects a class id, a field name and the new value, and replies with true after the static
     * field is set.
     */
    private IMessage setStaticFieldValue(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 3) {
            throw new Exception("Invoke method parameters mismatch");
        }
        int classLoadedOid = (Integer) parameters[0];
        String fieldName = (String) parameters[1];
        Object value = parameters[2];
        Class<?> loadedClass = context.GetType(classLoadedOid);
        loadedClass.getField(fieldName).set(null, value);
        return new Message(Commands.value.getValue(), new Object[]{true});
    }

    @Override
    public JvmContext getContext() {
        return context;
    }
}
