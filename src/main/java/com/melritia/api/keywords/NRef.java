/*
 * Narrows NOut to ref parameters, whose argument must already hold a value. It offers only
 * single-argument constructors, with no dotNetType form, and requires a non-null argument and, for
 * an AtomicReference, non-null content.
 */
package com.melritia.api.keywords;

import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import org.apache.commons.lang.NullArgumentException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps an initialized argument passed to a .NET ref parameter.
 */
public class NRef extends NOut {
    public NRef(AtomicReference<?> argument) throws MelritiaException {
        // The NOut constructor runs first and applies its own null checks before this one.
        super(argument);
        if (argument == null || argument.get() == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    public NRef(NObject argument) throws MelritiaException {
        super(argument);
        if (argument == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    public NRef(NEnum argument) throws NullArgumentException {
        super(argument);
        if (argument == null) {
            throw new NullArgumentException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    public NRef(NObject[] argument) throws MelritiaException {
        super(argument);
        if (argument == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }
}
