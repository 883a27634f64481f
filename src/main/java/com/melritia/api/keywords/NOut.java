/*
 * Wraps an argument bound to a .NET out parameter, keeping either a direct object (NObject, NEnum
 * or NObject[]) or an AtomicReference for value types, plus an optional .NET type name. The
 * single-argument constructors reject null, while the two-argument forms accept null and carry
 * dotNetType instead. getArgument and setArgument read and write through whichever slot
 * isValueType selects, so a value written back reaches the caller's AtomicReference.
 */
package com.melritia.api.keywords;

import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import org.apache.commons.lang.NullArgumentException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps an argument passed to a .NET out parameter.
 */
public class NOut {

    private Object referenceTypeArgument;

    private AtomicReference<?> valueTypeArgument;

    /**
     * Set to true only by the AtomicReference constructors; it decides which of the two slots is
     * read and written.
     */
    private Boolean isValueType = false;

    /**
     * Stays null unless one of the two-argument constructors was used.
     */
    private String dotNetType;

    public NOut(NObject argument) throws MelritiaException {
        if (argument == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(NObject argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        this.referenceTypeArgument = argument;
    }

    public NOut(NEnum argument) throws NullArgumentException {
        if (argument == null) {
            throw new NullArgumentException("When passing NULL value, constructor with NOut(NObject argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        this.referenceTypeArgument = argument;
    }

    public NOut(NObject[] argument) throws MelritiaException {
        if (argument == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(NObject[] argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        this.referenceTypeArgument = argument;
    }

    public NOut(AtomicReference<?> argument) throws MelritiaException {
        // An AtomicReference that holds null is rejected as well as a null reference itself.
        if (argument == null || argument.get() == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(AtomicReference<?> argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        this.valueTypeArgument = argument;
        this.isValueType = true;
    }

    public NOut(NObject argument, String dotNetType) {
        this.referenceTypeArgument = argument;
        this.dotNetType = dotNetType;
    }

    public NOut(NObject[] argument, String dotNetType) {
        this.referenceTypeArgument = argument;
        this.dotNetType = dotNetType;
    }

    public NOut(AtomicReference<?> argument, String dotNetType) {
        this.valueTypeArgument = argument;
        this.isValueType = true;
        this.dotNetType = dotNetType;
    }

    public String getDotNetType() {
        return dotNetType;
    }

    public Object getArgument() {
        if (isValueType){
            return valueTypeArgument.get();
        } else {
            return referenceTypeArgument;
        }
    }

    public void setArgument(Object argument) {
        // For value types the new value goes into the caller's AtomicReference rather than
        // replacing it, so the caller's variable sees the update.
        if (isValueType) {
            ((AtomicReference) valueTypeArgument).set(argument);
        } else {
            referenceTypeArgument = argument;
        }
    }
}
