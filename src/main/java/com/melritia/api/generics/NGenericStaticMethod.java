/*
 * Binds generic type arguments to a remote type's integer oid and forwards generic static calls to
 * the gateway. NType.generic creates it without any remote call; each invoke sends the method
 * name, the stored types and, if given, the arguments.
 */
package com.melritia.api.generics;

import com.melritia.MelritiaException;
import com.melritia.api.NType;
import com.melritia.internal.IGateway;

/**
 * Class which represents generic static method and holds it's generic types.
 */
public class NGenericStaticMethod {
    /**
     * The integer type oid taken from NType, not an instance oid, since static calls need no
     * instance.
     */
    private Integer oid;
    private IGateway gatewayManager;
    private NType[] generics;

    /**
     * Constructor of NGenericStaticMethod object which represents generic static method with it's types.
     * @param oid Oid of object which is stored in command repository.
     * @param generics Array of NTypes which represents generic arguments of method.
     */
    public NGenericStaticMethod(IGateway gatewayManager, Integer oid, NType[] generics){
        this.gatewayManager = gatewayManager;
        this.oid = oid;
        this.generics = generics;
    }

    /**
     * Method responsible for invoking generic static method by name without any arguments.
     * @param methodName Name of method which should be invoked.
     * @return Returns value of invocation.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public <T_result> T_result invoke(String methodName) throws MelritiaException {
        return (T_result)gatewayManager.invokeGenericStaticMethod(methodName, this.generics, this.oid);
    }

    /**
     * Method responsible for invoking generic static method by name with args.
     * @param methodName Name of method which should be invoked.
     * @param args Vararg which represents all arguments of this method.
     * @return Returns value of invocation.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public <T_result> T_result invoke(String methodName, Object... args) throws MelritiaException {
        // The result cast is unchecked, so a wrong T_result fails with ClassCastException only
        // where the caller assigns the value.
        return (T_result)gatewayManager.invokeGenericStaticMethod(methodName, this.generics, args, this.oid);
    }
}
