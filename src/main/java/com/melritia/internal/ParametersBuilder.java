package com.melritia.internal;

import com.melritia.MelritiaException;

import java.util.List;

/**
 * Turns message parameters, from a start index onward, into reflection arguments. JPrimitive
 * wrappers are unwrapped to their int, long, short or boolean value, and BuildParameters also
 * records primitive classes for them so exact lookups match methods that take primitives. Other
 * values pass through as they are. Both methods add to the lists they are given, and leave them
 * untouched when there are no parameters past the start index.
 */
public class ParametersBuilder {

    /**
     * Unwraps values the same way as BuildParameters but records no types.
     */
    public static void BuildParametersWithoutCacheAndTypes(List<Object> args, Object[] parameters, int startIndex) throws MelritiaException {
        //region Process parameters
        if (parameters.length <= startIndex) return;

        for (int i = startIndex; i < parameters.length; i++) {
            Object obj = parameters[i];

            if (obj == null) {
                args.add(null);
            } else if (obj instanceof JPrimitive) {
                Object actualObject = ((JPrimitive) obj).getValue();
                if (actualObject instanceof Integer) {
                    args.add(((Integer) actualObject).intValue());

                }
                else if (actualObject instanceof Integer) {
                    args.add(((Integer) actualObject).intValue());

                } else if (actualObject instanceof Long) {
                    args.add(((Long) actualObject).longValue());

                } else if (actualObject instanceof Short) {
                    args.add(((Short) actualObject).shortValue());

                } else if (actualObject instanceof Boolean) {
                    args.add(((Boolean) actualObject).booleanValue());

                } else {
                    // A JPrimitive holding any other type, for example a Double, stops the whole
                    // build with an exception.
                    throw new MelritiaException("Type not supported: " + obj.getClass().getName());
                }
            } else {
                args.add(obj);
            }
        }

        //endregion
    }

    /**
     * For the parameters ["a1", "run", JPrimitive(5), "x", null] with start index 2, args becomes
     * [5, "x", null] and types becomes [int, String, Object]. The value is stored boxed in args
     * while types holds the primitive class, which Method.invoke and Constructor.newInstance
     * accept.
     */
    public static void BuildParameters(List<Object> args, List<Class<?>> types, Object[] parameters, int startIndex, String methodSignature) throws MelritiaException {
        //region Process parameters
        if (parameters.length <= startIndex) return;

        for (int i = startIndex; i < parameters.length; i++) {
            Object obj = parameters[i];

            // Null carries no runtime type, so Object is recorded to keep args and types at the
            // same length.
            if (obj == null) {
                args.add(null);
                types.add(Object.class);
                methodSignature += "Object^";
            } else if (obj instanceof JPrimitive) {
                Object actualObject = ((JPrimitive) obj).getValue();
                if (actualObject instanceof Integer) {
                    args.add(((Integer) actualObject).intValue());
                    types.add(int.class);
                    methodSignature += "int^";
                }
                else if (actualObject instanceof Integer) {
                    args.add(((Integer) actualObject).intValue());
                    types.add(int.class);
                    methodSignature += "int^";
                } else if (actualObject instanceof Long) {
                    args.add(((Long) actualObject).longValue());
                    types.add(long.class);
                    methodSignature += "long^";
                } else if (actualObject instanceof Short) {
                    args.add(((Short) actualObject).shortValue());
                    types.add(short.class);
                    methodSignature += "short^";
                } else if (actualObject instanceof Boolean) {
                    args.add(((Boolean) actualObject).booleanValue());
                    types.add(boolean.class);
                    methodSignature += "boolean^";
                } else {
                    throw new MelritiaException("Type not supported: " + obj.getClass().getName());
                }
            } else {
                args.add(obj);
                types.add(obj.getClass());
                methodSignature += obj.getClass().getName() + "^";
            }
        }

        //endregion
    }

}
