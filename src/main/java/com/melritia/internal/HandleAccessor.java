/*
 * Fetches an NObject kept in a private field of an arbitrary object, using reflection. It does
 * this only when Melritia reports the feature enabled. The field name comes from
 * MelritiaConfiguration and defaults to "handle".
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.api.NObject;

import java.lang.reflect.Field;

class HandleAccessor {

    static public NObject GetHandle(Object arg) {
        if (!Melritia.getUsePrivateHandleField()) {
            return null;
        }
        try {
            // getDeclaredField searches only the runtime class itself, so a field inherited from a
            // superclass is not found; arg must be non-null, since the NullPointerException from
            // getClass is not among the caught exceptions.
            Field privateField = arg.getClass().getDeclaredField(MelritiaConfiguration.getInstance().getPrivateHandleName());
            privateField.setAccessible(true);
            Object value = privateField.get(arg);
            // The exact-class comparison rejects subclasses of NObject as well as null, so both
            // cases return null rather than a cast result.
            if (value == null || value.getClass() != NObject.class) {
                return null;
            }
            return (NObject)value;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }

    }

}
