/*
 * Turns a result from reflection into a reply message. Arrays go to ArrayToResultConverter, values
 * that ValueTypeDetector accepts are sent inline, enum constants are stored in the context under a
 * new UUID and sent as an EnumValueInstance, and any other object is stored under a new UUID and
 * sent as an instanceReference. The overload taking an ICachedAction also registers that action in
 * the context and adds the returned cache id to the reply.
 */
package com.melritia.internal;

import java.util.UUID;

class ResultToMessageConverter {

    public static IMessage ConvertResultToMessage(Object classFieldValue, JvmContext context) {
        if (classFieldValue != null && classFieldValue.getClass().isArray()) {
            return ConvertArrayResultToMessage(classFieldValue, context);
        } else if (ValueTypeDetector.IsValueTypeOrString(classFieldValue)) {
            return new Message(Commands.value.getValue(), new Object[]{classFieldValue});
        } else if (classFieldValue != null && classFieldValue.getClass().isEnum()) {
            // The enum constant is stored as well, so the reply pairs an object id with the
            // constant.
            String uuidEnum = UUID.randomUUID().toString();
            context.AddObject(uuidEnum, classFieldValue);
            EnumValueInstance valueInstance = new EnumValueInstance(uuidEnum, (Enum<?>) classFieldValue);
            return new Message(Commands.value.getValue(), new Object[]{valueInstance});
        } else {
            // Every call stores the result under a fresh UUID, so returning the same object twice
            // gives two different ids.
            String uuid = UUID.randomUUID().toString();
            context.AddObject(uuid, classFieldValue);
            return new Message(Commands.instanceReference.getValue(), new Object[]{uuid});
        }
    }

    /**
     * Registers a new cached action on every call, so repeated invocations each receive a new
     * cache id.
     */
    public static IMessage ConvertResultToMessage(Object classFieldValue, JvmContext context, ICachedAction iCachedAction) {
        if (classFieldValue != null && classFieldValue.getClass().isArray()) {
            return ConvertArrayResultToMessage(classFieldValue, context, iCachedAction);
        } else if (ValueTypeDetector.IsValueTypeOrString(classFieldValue)) {
            int cacheId = context.addCachedAction(iCachedAction);
            return new Message(Commands.valueWithCacheId.getValue(), new Object[]{classFieldValue, cacheId});
        } else if (classFieldValue != null && classFieldValue.getClass().isEnum()) {
            String uuidEnum = UUID.randomUUID().toString();
            context.AddObject(uuidEnum, classFieldValue);
            EnumValueInstance valueInstance = new EnumValueInstance(uuidEnum, (Enum<?>) classFieldValue);
            int cacheId = context.addCachedAction(iCachedAction);
            return new Message(Commands.valueWithCacheId.getValue(), new Object[]{valueInstance, cacheId});
        } else {
            int cacheId = context.addCachedAction(iCachedAction);
            String uuid = UUID.randomUUID().toString();
            context.AddObject(uuid, classFieldValue);
            return new Message(Commands.instanceReferenceWithCacheId.getValue(), new Object[]{uuid, cacheId});
        }
    }

    private static IMessage ConvertArrayResultToMessage(Object result, JvmContext context) {
        Object returnedParameters = ArrayToResultConverter.ConvertArrayToResultArray(result, context);
        // The reference array becomes the message's parameter list, whereas a plain array is
        // wrapped as a single parameter.
        if (returnedParameters instanceof ReferencesArrayParameter) {
            return new Message(Commands.instanceReferenceArray.getValue(), ((ReferencesArrayParameter) returnedParameters).Array);
        }
        if (returnedParameters instanceof MixedArrayParameter) {
            return new Message(Commands.mixedArray.getValue(), ((MixedArrayParameter) returnedParameters).array);
        }
        return new Message(Commands.array.getValue(), new Object[]{returnedParameters});
    }

    private static IMessage ConvertArrayResultToMessage(Object result, JvmContext context, ICachedAction iCachedAction) {
        // The cache id is registered before the array is converted and passed to the converter.
        // Only the mixed case uses a command that carries the id; the other two reuse the same
        // commands as the overload without caching.
        int cacheId = context.addCachedAction(iCachedAction);
        Object returnedParameters = ArrayToResultConverter.ConvertArrayToResultArray(result, context, cacheId);
        if (returnedParameters instanceof ReferencesArrayParameter) {
            return new Message(Commands.instanceReferenceArray.getValue(), ((ReferencesArrayParameter) returnedParameters).Array);
        }
        if (returnedParameters instanceof MixedArrayParameter) {
            return new Message(Commands.mixedArrayWithCacheId.getValue(), ((MixedArrayParameter) returnedParameters).array);
        }
        return new Message(Commands.array.getValue(), new Object[]{returnedParameters});
    }
}
