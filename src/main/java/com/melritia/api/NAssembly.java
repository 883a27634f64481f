/*
 * Stands for an assembly loaded in the .NET runtime and identified by an oid that the gateway
 * supplied. Type lookups and object creation are handed to the gateway together with that oid, or
 * with a resolved type's oid. importAssembly is the entry point: the gateway loads the assembly
 * and returns the NAssembly.
 */
package com.melritia.api;

import com.melritia.MelritiaException;
import com.melritia.internal.IGateway;

/**
 * Class representing assembly in Netcore runtime obtained using Melritia Api.
 */
public class NAssembly {

    /**
     * Assembly unique id
     */
    private int oid;
    private IGateway gatewayManager;
    private String _assemblyPath;

    /**
     * Delegates entirely to the gateway; any resolution of the name happens there.
     */
    public static NAssembly importAssembly(String assemblyName, IGateway gatewayManager) throws MelritiaException {
        return gatewayManager.loadAssembly(assemblyName);
    }

    public int getOid() {
        return this.oid;
    }

    /**
     * Constructor for assembly representation.
     *
     * @param gatewayManager initiated Gateway for connection management
     * @param oid            oid of assembly
     */
    public NAssembly(IGateway gatewayManager, int oid, String assemblyPath) {
        this.oid = oid;
        this.gatewayManager = gatewayManager;
        this._assemblyPath = assemblyPath;
    }

    public String getAssemblyPath() {
        return this._assemblyPath;
    }

    /**
     * Returning type object from assembly.
     *
     * @param classToLoad name of type to be loaded from assembly
     */
    public NType getType(String classToLoad) throws MelritiaException {
        return gatewayManager.loadClass(classToLoad, oid);
    }

    /**
     * Create instance of type from assembly based on class name.
     *
     * @param className name of class for which object will be created
     * @return newly created instance
     * @throws MelritiaException when type is not existing in assembly
     */
    public NObject create(String className) throws MelritiaException {
        // Looks the type up again through the gateway on every call, then creates the instance by
        // the type's oid rather than by name. A call with only a name binds to this overload,
        // because Java picks a fixed-arity match before a varargs one.
        NType type = getType(className);
        return gatewayManager.createInstance(type.getOid());
    }

    /**
     * Create instance of type from assembly based on class name and arguments.
     *
     * @param className name of class for which object will be created
     * @param args      object array of arguments for constructor invocation
     * @return newly created instance
     * @throws MelritiaException when type not existing in assembly
     */
    public NObject create(String className, Object... args) throws MelritiaException {
        NType type = getType(className);
        return gatewayManager.createInstance(args, type.getOid());
    }
}
