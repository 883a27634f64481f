/*
 * Binds a set of generic type arguments to one remote instance oid and forwards generic method
 * calls to the gateway. NObject.generic returns it without any remote work; each invoke sends the
 * method name, the stored types and, if given, the arguments. explicitInterface carries the same
 * types on, so the resulting NExplicitInterfaceMethod uses the generic gateway call.
 */
package com.melritia.api.generics;

import com.melritia.MelritiaException;
import com.melritia.api.NType;
import com.melritia.api.explicitInterfaces.NExplicitInterfaceMethod;
import com.melritia.internal.IGateway;

/**
 * Class which represents generic instance method and holds it's generic types
 */
public class NGenericMethod {
    private String oid;
    private IGateway gatewayManager;
    /**
     * Stored as given; the same array is shared with any NExplicitInterfaceMethod built from this
     * object.
     */
    private NType[] generics;

    /**
     * Constructor of NGenericMethod object which represents generic method of type
     *
     * @param oid      Oid of object which is stored in command repository and holds instance which will be used in method call.
     * @param generics Array of NTypes which represents generics used to invoke generic implementation of method
     */
    public NGenericMethod(IGateway gatewayManager, String oid, NType[] generics) {
        this.gatewayManager = gatewayManager;
        this.oid = oid;
        this.generics = generics;
    }

    /**
     * Method responsible for invoking generic instance method by name without any arguments
     *
     * @param methodName Name of method which should be invoked.
     * @return Returns value of invocation.
     * @throws MelritiaException Melritia Exception with details of original exception.
     */
    public <T_result> T_result invoke(String methodName) throws MelritiaException {
        // The types are sent again on every call, so one NGenericMethod can invoke several methods
        // with the same type arguments.
        return (T_result)gatewayManager.invokeGenericMethod(methodName, this.generics, this.oid);
    }

    /**
     * Method responsible for invoking generic instance method by name with args
     *
     * @param methodName Name of method which should be invoked
     * @param args       Vararg which represents all arguments of this method.
     * @return Returns value of invocation.
     * @throws MelritiaException Melritia Exception with details of original exception.
     */
    public <T_result> T_result invoke(String methodName, Object... args) throws MelritiaException {
        return (T_result)gatewayManager.invokeGenericMethod(methodName, this.generics, args, this.oid);
    }

    /**
     * Method responsible for obtaining explicit implementation of instance generic method from given interface.
     *
     * @param interfaceName Name of interface which should be used to obtain method from
     * @return Returns NExplicitInterfaceMethod object which must be used to invoke explicit implementation
     */
    public NExplicitInterfaceMethod explicitInterface(String interfaceName) {
        // Passing the generics here, even an empty array, makes the returned object take its
        // generic branch.
        return new NExplicitInterfaceMethod(gatewayManager, this.oid, interfaceName, this.generics);
    }
}
