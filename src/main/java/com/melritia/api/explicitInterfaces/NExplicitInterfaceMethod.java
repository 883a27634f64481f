/*
 * Represents a method reached through an explicit interface implementation on one remote instance,
 * and forwards the call to the gateway when invoke runs. Whether generics were given decides which
 * gateway call is used: a null array means a plain explicit call, while any array, even an empty
 * one, means the generic variant. NObject.explicitInterface builds the non-generic form and
 * NGenericMethod.explicitInterface the generic one.
 */
package com.melritia.api.explicitInterfaces;

import com.melritia.MelritiaException;
import com.melritia.api.NType;
import com.melritia.internal.IGateway;

/**
 * Class which represents explicitly implemented instance method.
 */
public class NExplicitInterfaceMethod {
    private String oid;
    private IGateway gatewayManager;
    private String explicitInterface;
    /**
     * Stays null when the three-argument constructor is used; that null is exactly what both
     * invoke methods test.
     */
    private NType[] generics;

    /**
     * Constructor of NExplicitInterfaceMethod object which represents explicit implementation of method
     *
     * @param oid               Oid of object which is stored in command repository and holds instance which will be used in method call.
     * @param explicitInterface Name of interface from which implementation must be extracted.
     */
    public NExplicitInterfaceMethod(IGateway gatewayManager, String oid, String explicitInterface) {
        this.gatewayManager = gatewayManager;
        this.oid = oid;
        this.explicitInterface = explicitInterface;
    }

    /**
     * Constructor of NExplicitInterfaceMethod object which represents explicit implementation of method
     *
     * @param oid               Oid of object which is stored in command repository and holds instance which will be used in method call.
     * @param explicitInterface Name of interface from which implementation must be extracted.
     * @param generics          Array of NTypes which represents generics used to invoke generic implementation of method
     */
    public NExplicitInterfaceMethod(IGateway gatewayManager, String oid, String explicitInterface, NType[] generics) {
        this.gatewayManager = gatewayManager;
        this.oid = oid;
        this.explicitInterface = explicitInterface;
        // The array reference is stored as given, so changes the caller makes to it afterwards
        // show up in the next invoke.
        this.generics = generics;
    }

    /**
     * Method responsible for invoking explicit implementation of instance method from given interface by name without any arguments.
     *
     * @param methodName Name of method which should be invoked
     * @return Returns value extracted from explicit implementation
     * @throws MelritiaException Melritia Exception with details of original exception.
     */
    public <T_result> T_result invoke(String methodName) throws MelritiaException {
        // An empty NType array still takes the generic branch, since only null is tested.
        if (this.generics == null) {
            return (T_result)gatewayManager.invokeExplicitInterfaceMethod(this.explicitInterface, methodName, this.oid);
        } else {
            return (T_result)gatewayManager.invokeExplicitInterfaceGenericMethod(
                    this.explicitInterface, methodName, this.generics, this.oid);
        }
    }

    /**
     * Method responsible for invoking explicit implementation of instance method from given interface by name with args.
     *
     * @param methodName Name of method which should be invoked
     * @param args       Vararg which represents all arguments of this method.
     * @return Returns value extracted from explicit implementation
     * @throws MelritiaException Melritia Exception with details of original exception.
     */
    public <T_result> T_result invoke(String methodName, Object... args) throws MelritiaException {
        if (this.generics == null) {
            // Same branch choice as the parameterless invoke; the args array follows the method
            // name in the plain call and the generic types in the generic call.
            return (T_result)gatewayManager.invokeExplicitInterfaceMethod(this.explicitInterface, methodName, args, this.oid);
        } else {
            return (T_result)gatewayManager.invokeExplicitInterfaceGenericMethod(
                    this.explicitInterface, methodName, this.generics, args, this.oid);
        }
    }
}
