/*
 * Holds a handle to a type in the other runtime, identified by an integer oid, and forwards
 * construction, static method calls and static field access to an IGateway. New instances come
 * back from the gateway as NObject values. Generic static calls are prepared by returning an
 * NGenericStaticMethod bound to this type's oid. No field changes after construction, so one NType
 * can be reused for any number of calls.
 */
package com.melritia.api;

import com.melritia.MelritiaException;
import com.melritia.api.generics.NGenericStaticMethod;
import com.melritia.internal.IGateway;

/**
 * Class contains information about type on the target runtime. Contains methods, invokable implementation for type.
 */
public class NType {
    /**
     * Integer handle sent in every gateway call; NObject's protected constructors also pass it to
     * createInstanceInternal.
     */
    private Integer oid;
    private IGateway gatewayManager;
    private String _typeName;

    public Integer getOid() {
        return oid;
    }

    public NType(IGateway gatewayManager, Integer oid, String typeName) {
        this.gatewayManager = gatewayManager;
        this.oid = oid;
        this._typeName = typeName;
    }

    public String getTypeName() {
        return this._typeName;
    }

    /**
     * Method responsible for invoking parameterless constructor of remote type and returning instance of NObject
     *
     * @return Returns instance of NObject class.
     * @throws MelritiaException Melritia Exception.
     */
    public NObject create() throws MelritiaException {
        // The gateway builds the NObject itself, so its oid and disposal settings come from the
        // gateway rather than from this type.
        return gatewayManager.createInstance(this.oid);
    }

    /**
     * Method responsible for invoking constructor of remote type and returning instance of NObject
     *
     * @param args Vararg which represents all arguments of this method.
     * @return Returns instance of NObject class.
     * @throws MelritiaException Melritia Exception.
     */
    public NObject create(Object... args) throws MelritiaException {
        // A call with no arguments resolves to the parameterless overload above instead of passing
        // an empty array here.
        return gatewayManager.createInstance(args, this.oid);
    }

    /**
     * Method responsible for invoking static method with given name on previously obtained instance of NType.
     *
     * @param methodName Name of method which will be invoked.
     * @param args       Vararg which represents all arguments of this method.
     * @return Returned value of invocation.
     * @throws MelritiaException Melritia Exception.
     */
    public <T_result> T_result invoke(String methodName, Object... args) throws MelritiaException {
        // The result cast is unchecked; a mismatched T_result fails with ClassCastException only
        // where the caller assigns the value.
        return (T_result)gatewayManager.invokeStaticMethod(methodName, args, this.oid);
    }

    /**
     * Method responsible for invoking static method with given name without any arguments on previously obtained instance of NType.
     *
     * @param methodName Name of method which will be invoked.
     * @return Returned value of invocation.
     * @throws MelritiaException Melritia Exception.
     */
    public <T_result> T_result invoke(String methodName) throws MelritiaException {
        return (T_result)gatewayManager.invokeStaticMethod(methodName, this.oid);
    }

    /**
     * Method responsible for preparing invocation of generic static method with given types of generics on previously obtained instance of NType.
     *
     * @param types Vararg which represents types of all generic arguments.
     * @return Returns NGenericStaticMethod object which must be used to invoke generic static method.
     */
    public NGenericStaticMethod generic(NType... types) {
        // No remote call happens here; the types are stored with the oid until invoke is called on
        // the returned object.
        return new NGenericStaticMethod(gatewayManager, this.oid, types);
    }


    /**
     * Method responsible for obtaining value of static field of given name from previously obtained instance of NType.
     *
     * @param fieldName Name of field which will be used to extract a value.
     * @return Returns value of field.
     * @throws MelritiaException Melritia Exception.
     */
    public <T_result> T_result get(String fieldName) throws MelritiaException {
        return (T_result)gatewayManager.getStaticFieldValue(fieldName, this.oid);
    }

    /**
     * Method responsible for obtaining reference to static field of given name from previously obtained instance of NType.
     *
     * @param fieldName Name of field which will be used to extract reference.
     * @return Returns reference to field.
     * @throws MelritiaException Melritia Exception.
     */
    public NObject getRef(String fieldName) throws MelritiaException {
        // Same gateway call as get, but cast to NObject inside this method, so a field not
        // returned as an NObject throws ClassCastException here.
        return (NObject)gatewayManager.getStaticFieldValue(fieldName, this.oid);
    }

    /**
     * Method responsible for setting value of static field of given name from previously obtained instance of NType.
     *
     * @param fieldName Name of field which will be used to assign the value.
     * @param value     Value which will be set to field.
     * @throws MelritiaException Melritia Exception.
     */
    public void set(String fieldName, Object value) throws MelritiaException {
        // Unlike NObject.set, nothing is returned, so static field assignments cannot be chained.
        gatewayManager.setStaticFieldValue(fieldName, value, this.oid);
    }
}
