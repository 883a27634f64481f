package com.melritia.internal;

import java.lang.reflect.Array;
import java.util.UUID;

public class ArrayToResultConverter {

    /**
     * Converts argument array to fit result array structure so it can be sent back to .NET caller as an argument.
     *
     * @param result           Array to convert.
     * @param jvmContext       Context storing referenced objects.
     * @param cacheId          Cache id appended as the last element of the converted array.
     * @return Object in proper array format.
     */
    public static Object ConvertArrayToResultArray(Object result, JvmContext jvmContext, int cacheId) {

        if (Array.getLength(result) == 0) {
            if (result instanceof Object[]) {
                return new ReferencesArrayParameter(new ReferenceParameter[0]);
            } else {
                return result;
            }
        } else if (result instanceof Integer[]) {
            return result;
        } else if (result instanceof String[]) {
            return result;
        } else if (result instanceof Object[]) {
            Object[] resultTable = new Object[((Object[]) result).length + 1];
            MixedArrayParameter mixed = new MixedArrayParameter(resultTable);
            int index = 0;
            for (Object element : (Object[]) result) {
                if (ValueTypeDetector.IsValueTypeOrString(element)) {
                    resultTable[index++] = element;
                } else { // class instances are stored in the context under a random UUID and passed by reference
                    String instanceAlias = UUID.randomUUID().toString();
                    jvmContext.AddObject(instanceAlias, element);
                    ReferenceParameter resultRef = new ReferenceParameter(instanceAlias);
                    resultTable[index++] = resultRef;
                }
            }
            resultTable[resultTable.length - 1] = cacheId;
            return mixed;
        }
        return result;
    }

    /**
     * Converts argument array to fit result array structure without runtime type token, so it can be sent back to .NET caller as an argument.
     *
     * @param result     Argument array to convert.
     * @param jvmContext Context storing referenced objects.
     * @return Converted result array of references or values.
     */
    public static Object ConvertArrayToResultArray(Object result, JvmContext jvmContext) {
        if (Array.getLength(result) == 0){
            if (result instanceof Object[]) {
                return new ReferencesArrayParameter(new ReferenceParameter[0]);
            } else {
                return result;
            }
        } else if (result instanceof Integer[]) {
            return result;
        } else if (result instanceof String[]) {
            return result;
        } else if (result instanceof Object[]) {
            Object[] resultTable = new Object[((Object[]) result).length];
            MixedArrayParameter mixed = new MixedArrayParameter(resultTable);
            int index = 0;
            for (Object element : (Object[]) result) {
                if (ValueTypeDetector.IsValueTypeOrString(element)) {
                    resultTable[index++] = element;
                } else { // class instances are stored in the context under a random UUID and passed by reference
                    String instanceAlias = UUID.randomUUID().toString();
                    jvmContext.AddObject(instanceAlias, element);
                    ReferenceParameter resultRef = new ReferenceParameter(instanceAlias);
                    resultTable[index++] = resultRef;
                }
            }
            return mixed;
        }
        return result;
    }
}
