/*
 * Wraps one instance living in another runtime, identified by a string oid, and forwards field,
 * indexer and method calls to an IGateway while keeping event listeners in this process. Each
 * instance accessor brackets its gateway call between reportUsageInstance and releaseUsage in
 * try/finally. Two static maps, shared by every NObject, hold listeners per oid and per event
 * name. Constructors register an empty entry, addEventListener fills it and subscribes through the
 * gateway, and the static raise methods look listeners up by oid and call them. finalize disposes
 * the remote object, at once or delayed, and then drops the oid's entries.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.explicitInterfaces.NExplicitInterfaceMethod;
import com.melritia.api.generics.NGenericMethod;
import com.melritia.internal.IGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Object representing remote instance of type.
 */
public class NObject {

    private static ILogger log = new Logger(NObject.class);

    /**
     * Handle of the remote instance and also the key of this object's entries in both static
     * listener maps, so it must not change after construction.
     */
    private String oid;

    /**
     * True whenever the oid still has an entry in either listener map. Every constructor creates
     * both entries even if no listener is ever added, so this reports true from construction until
     * finalize removes them; releaseEventsSubscriptions empties the entries but keeps them, so it
     * stays true after that too.
     */
    public static boolean hasEvents(String oid) {
        return actionsListeners.containsKey(oid) || actionsWithResultListeners.containsKey(oid);
    }

    public String getOid() {
        return oid;
    }

    /**
     * Chosen at construction and read only by finalize, where it selects delayDisposeObject over
     * disposeObject.
     */
    private Boolean delayDispose = false;

    private IGateway gatewayManager;
    private String typeName;

    /**
     * Outer key is the instance oid and inner key the event name; each list keeps listeners in the
     * order they were added, which is the order raiseEvent calls them. Being static, these maps
     * are shared by all instances and keep an oid's entry until finalize removes it; the finalizer
     * thread removes entries while other threads add them, hence the concurrent maps.
     */
    private static Map<String, HashMap<String, List<INEventListener>>> actionsListeners = new ConcurrentHashMap<String, HashMap<String, List<INEventListener>>>();
    /**
     * Same layout as actionsListeners, but for listeners whose return value is handed back by
     * raiseEventWithResult.
     */
    private static Map<String, HashMap<String, List<INEventWithResultListener>>> actionsWithResultListeners = new ConcurrentHashMap<String, HashMap<String, List<INEventWithResultListener>>>();

    public NObject(IGateway gatewayManager, String oid, String typeName) {

        // The key is a copy of oid; the map compares keys with equals, so later lookups by
        // this.oid still find it. Registering here lets addEventListener assume the inner map
        // already exists.
        actionsListeners.put(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.put(new String(oid), new HashMap<String, List<INEventWithResultListener>>());
        // Captures whether the object is created inside a DelayGcContext, so disposal follows that
        // choice even if the context has ended by the time finalize runs.
        delayDispose = DelayGcContext.getIsInContext();

        this.oid = oid;
        this.gatewayManager = gatewayManager;
        this.typeName = typeName;
    }

    /**
     * Same as the first constructor, except that the delayed-dispose choice comes from the caller
     * instead of from DelayGcContext.
     */
    public NObject(IGateway gatewayManager, String oid, Boolean delayDispose, String typeName) {

        actionsListeners.put(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.put(new String(oid), new HashMap<String, List<INEventWithResultListener>>());

        this.delayDispose = delayDispose;
        this.oid = oid;
        this.gatewayManager = gatewayManager;
        this.typeName = typeName;
    }

    /**
     * Constructor of NObject object which represents instance of runtime's type
     *
     * @param typeName Full name of type with namespace. Name of type can be extracted using reflection.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    protected NObject(String typeName) throws MelritiaException {

        // Unlike the public constructors, these create the remote instance themselves: the type is
        // resolved by name, then the gateway builds an instance from the type's integer oid and
        // returns the new string oid.
        delayDispose = DelayGcContext.getIsInContext();

        gatewayManager = Melritia.getGateway();
        this.typeName = typeName;
        NType type = Melritia.getType(typeName);
        oid = gatewayManager.createInstanceInternal(null,type.getOid());
        // Listener entries are registered only after createInstanceInternal has produced the oid,
        // so if that call throws, no entry is left behind in the static maps.
        actionsListeners.put(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.put(new String(oid), new HashMap<String, List<INEventWithResultListener>>());
    }

    /**
     * Constructor of NObject object which represents instance of runtime's type with arguments.
     *
     * @param typeName Full name of type with namespace. Name of type can be extracted using reflection.
     * @param args     Vararg which represents all arguments of this method.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    protected NObject(String typeName, Object... args) throws MelritiaException {

        delayDispose = DelayGcContext.getIsInContext();

        gatewayManager = Melritia.getGateway();
        this.typeName = typeName;
        NType type = Melritia.getType(typeName);
        oid = gatewayManager.createInstanceInternal(args,type.getOid());
        actionsListeners.put(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.put(new String(oid), new HashMap<String, List<INEventWithResultListener>>());
    }

    /**
     * Method responsible for extracting field value from given instance.
     *
     * @param fieldName Name of field which should be extracted from instance.
     * @return Returns field value
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public <T_result> T_result get(String fieldName) throws MelritiaException {
        // The cast to T_result is unchecked, so a value of another type fails with
        // ClassCastException only where the caller assigns it. Null is returned when the gateway
        // returns null.
        T_result result = null;
        try {
            // The usage calls wrap the remote call so that releaseUsage runs even when the gateway
            // throws; every instance accessor below follows the same pattern.
            reportUsageInstance();
            result = (T_result)gatewayManager.getFieldValueWiredCall(fieldName, oid);
        } finally {
            releaseUsage();
        }

        return result;
    }

    /**
     * Method responsible for extracting field value from given instance.
     *
     * @param fieldName Name of field which should be extracted from instance.
     * @return Returns field value
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public NObject getRef(String fieldName) throws MelritiaException {
        NObject result = null;
        try {
            reportUsageInstance();
            // Unlike get, the cast to NObject happens inside this method, so a field whose value
            // does not come back as an NObject throws ClassCastException here.
            result = (NObject) gatewayManager.getFieldValueWiredCall(fieldName, oid);
        } finally {
            releaseUsage();
        }

        return result;
    }

    /**
     * Method responsible for invoking getter by index on previously obtained instance of NObject object
     *
     * @param index Index of value which should be set or extracted.
     * @return Getter will be then invoked and resulting value will be returned.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public <T_result> T_result getIndex(Object index) throws MelritiaException {
        T_result result = null;
        try {
            reportUsageInstance();
            // The index object is passed to the gateway unchanged, so any key type the remote
            // indexer accepts can be used.
            result = (T_result)gatewayManager.getValueByIndexWiredCall(index, oid);
        } finally {
            releaseUsage();
        }

        return result;
    }

    /**
     * Method responsible for invoking setter by index on previously obtained instance of NObject object.
     *
     * @param index Index of value which should be set or extracted.
     * @return Same instance of NObject which was used to set the value.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public <T_result extends NObject> T_result setIndex(Object index, Object value) throws MelritiaException {
        try {
            reportUsageInstance();
            gatewayManager.setValueByIndex(index, value, oid);
        } finally {
            releaseUsage();
        }
        // Returns this cast to the caller's type so a subclass can chain calls; the cast is
        // unchecked, so a wrong target type fails only at the caller.
        return (T_result)this;
    }

    /**
     * Method responsible for invoking getter by index on previously obtained instance of NObject object.
     *
     * @param index Index of value which should be set or extracted.
     * @return Getter will be then invoked and resulting object will be returned as NObject.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public NObject getIndexRef(Object index) throws MelritiaException {
        NObject result = null;
        try {
            reportUsageInstance();
            // The value is cast to NObject here, so an index holding a value that does not come
            // back as an NObject throws ClassCastException in this method.
            result = (NObject)gatewayManager.getValueByIndex(index, oid);
        } finally {
            releaseUsage();
        }

        return result;
    }

    /**
     * Method responsible for storing new value in field by given name at previously obtained instance of NObject object.
     *
     * @param fieldName Name of field which will be used to store the value.
     * @param value     Value which will be set.
     * @return Same instance of NObject which was used to set the value.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public NObject set(String fieldName, Object value) throws MelritiaException {
        try {
            reportUsageInstance();
            gatewayManager.setFieldValue(fieldName, value, oid);
        } finally {
            releaseUsage();
        }
        // Returning this lets several set calls be chained on the same instance.
        return this;
    }

    /**
     * Method responsible for invoking instance method with given name without any arguments on previously obtained instance of NObject object
     *
     * @param methodName Name of method which will be invoked.
     * @return Returned value of invocation.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public <T_result> T_result invoke(String methodName) throws MelritiaException {
        T_result result = null;
        try {
            reportUsageInstance();
            // Method calls also send typeName, which field and indexer calls do not; objects built
            // by the protected constructors carry the type name their subclass passed.
            result = (T_result)gatewayManager.invokeMethod(methodName, oid, typeName);
        } finally {
            releaseUsage();
        }
        return result;
    }

    /**
     * Method responsible for invoking instance method with given name and with args on previously obtained instance of NObject object
     *
     * @param methodName Name of method which will be invoked.
     * @param args       Vararg which represents all arguments of this method.
     * @return Returned value of invocation.
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public <T_result> T_result invoke(String methodName, Object... args) throws MelritiaException {
        T_result result = null;
        try {
            reportUsageInstance();
            // The varargs go to the gateway as one Object[]; a call with only a method name
            // resolves to the overload above instead of passing an empty array.
            result = (T_result)gatewayManager.invokeMethod(methodName, args, oid, typeName);
        } finally {
            releaseUsage();
        }
        return result;
    }

    /**
     * Method responsible for invoking generic instance method with type arguments on previously obtained instance of NObject object
     *
     * @param types Vararg which represents all types of generics of this method.
     * @return Returns NGenericMethod object which must be used to invoke generic
     */
    public NGenericMethod generic(NType... types) {
        try {
            reportUsageInstance();
            // Only a helper bound to this oid and the generic types is built here; the remote call
            // happens when invoke is called on the helper.
            return new NGenericMethod(gatewayManager, oid, types);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Method responsible for obtaining explicit implementation of instance method from given interface.
     *
     * @param interfaceName Name of interface which should be used to obtain method from
     * @return Returns NExplicitInterfaceMethod object which must be used to invoke explicit implementation
     */
    public NExplicitInterfaceMethod explicitInterface(String interfaceName) {
        try {
            reportUsageInstance();
            // The interface name is only stored; it reaches the gateway when invoke is called on
            // the returned object.
            return new NExplicitInterfaceMethod(gatewayManager, oid, interfaceName);
        } finally {
            releaseUsage();
        }
    }


    /**
     * Method responsible for adding Event Listener
     *
     * @param eventName Name of event listener
     * @param listener  Instance of class implementing INEventListener interface
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public synchronized void addEventListener(String eventName, INEventListener listener) throws MelritiaException {
        log.Debug("Adding event listener for: " + eventName + " on oid: " + oid);
        HashMap<String, List<INEventListener>> map = actionsListeners.get(oid);
        if (!map.containsKey(eventName)) {
            log.Debug("No event listener added before, creating collection for oid: " + oid);
            // The list for an event name is created lazily, on the first listener added for it.
            map.put(new String(eventName), new ArrayList<INEventListener>());
        }
        log.Debug("Added listener for oid: " + oid);
        // Nothing checks for duplicates, so a listener added twice is called twice per event.
        map.get(eventName).add(listener);
        // The gateway is asked to subscribe on every add, including when the event already had
        // listeners.
        gatewayManager.subscribeInstanceEvent(eventName, new String(oid), this);
    }

    /**
     * Method responsible for adding Event Subscription
     *
     * @param eventName Name of event listener
     * @param listener  Instance of class implementing INEventWithResultListener interface
     * @throws MelritiaException Internal Melritia Exception with details of original exception.
     */
    public synchronized void addEventListener(String eventName, INEventWithResultListener listener) throws MelritiaException {
        HashMap<String, List<INEventWithResultListener>> map = actionsWithResultListeners.get(oid);
        if (!map.containsKey(eventName)) {
            map.put(new String(eventName), new ArrayList<INEventWithResultListener>());
        }

        map.get(eventName).add(listener);
        // As with plain listeners, the subscription request is sent on every add, not only the
        // first for an event name.
        gatewayManager.subscribeInstanceEventWithResult(eventName, new String(oid), this);
    }

    /**
     * Method responsible for removing Event Listener
     *
     * @param eventName Name of event listener
     * @param listener  Instance of class implementing INEventListener interface
     */
    public synchronized void removeEventListener(String eventName, INEventListener listener) throws MelritiaException {
        // Only the local list changes; no gateway call is made here, and an emptied list is kept
        // rather than removed.
        log.Debug("Removing event listener for event: "+ eventName + " for oid: "+oid);
        HashMap<String, List<INEventListener>> map = actionsListeners.get(oid);
        if (map.containsKey(eventName)) {
            // List.remove drops only the first equal occurrence, so a listener added twice must be
            // removed twice.
            map.get(eventName).remove(listener);
        }
    }

    /**
     * Method responsible for removing Event Subscription
     *
     * @param eventName Name of event listener
     * @param listener  Instance of class implementing INEventWithResultListener interface
     */
    public synchronized void removeEventListener(String eventName, INEventWithResultListener listener) throws MelritiaException {
        // Throws once finalize has removed this oid's entry, giving a clear message instead of
        // failing on a missing map.
        if (!actionsWithResultListeners.containsKey(oid)) {
            throw new MelritiaException("Object handling event '" + eventName + "' has been disposed.");
        }
        HashMap<String, List<INEventWithResultListener>> map = actionsWithResultListeners.get(oid);
        if (map.containsKey(eventName)) {
            map.get(eventName).remove(listener);
        }
    }

    /**
     * Method responsible for notifying listeners about events occurrences
     *
     * @param oid Oid of object which requests raising event
     * @param eventName Name of event which must be raised
     * @param args Vararg which represents all event arguments.
     */
    public static void raiseEvent(String oid, String eventName, Object[] args) {
        // Listeners run on the calling thread, one after another in the order added; an exception
        // from one stops the rest and propagates to the caller. Event names with no list are
        // ignored, as are oids whose entries finalize has already removed.
        HashMap<String, List<INEventListener>> map = actionsListeners.get(oid);
        if (map != null && map.containsKey(eventName)) {
            for (INEventListener listener : map.get(eventName)) {
                listener.eventOccurred(args);
            }
        }
    }

    /**
     * Method responsible for notifying subscribers about events with result occurrences
     *
     * @param oid Oid of object which requests raising event
     * @param eventName Name of event which must be raised
     * @param args Vararg which represents all event arguments.
     */
    public static Object raiseEventWithResult(String oid, String eventName, Object[] args) {
        // Every listener is called, but each result overwrites the previous one: with listeners
        // returning 1 and then 2, the method returns 2. Null is returned when the event has no
        // listeners or its oid's entries are gone.
        HashMap<String, List<INEventWithResultListener>> map = actionsWithResultListeners.get(oid);
        Object result = null;
        if (map != null && map.containsKey(eventName)) {
            for (INEventWithResultListener listener : map.get(eventName)) {
                result = listener.eventOccurred(args);
            }
        }
        return result;
    }

    /**
     * Method which releases reference to object handle on target runtime
     */
    @Override
    protected void finalize() throws Throwable {
        // finalize returns early while the instance reports being in use, leaving the remote
        // object and the listener entries in place.
        if(isInUse()){
            return;
        }

        if(delayDispose){
            gatewayManager.delayDisposeObject(oid);
        }
        else {
            gatewayManager.disposeObject(oid);
        }
        // The static entries are removed only after the gateway call; if that call throws, the
        // entries stay and super.finalize is not reached.
        actionsListeners.remove(oid);
        actionsWithResultListeners.remove(oid);
        super.finalize();
    }

    public void releaseEventsSubscriptions() {
        log.Debug("Releasing events subscriptions for oid: " + oid);
        // Listeners are dropped by swapping in fresh empty maps rather than removing the oid, so
        // hasEvents stays true and later addEventListener calls still find an entry. No gateway
        // call is made.
        replaceJ7(actionsListeners, new String(oid), new HashMap<String, List<INEventListener>>());
        replaceJ7(actionsWithResultListeners, new String(oid), new HashMap<String, List<INEventWithResultListener>>());
    }

    /**
     * Same effect as Map.replace: writes only when the key is already present and reports whether
     * it was, so an oid already removed by finalize is not recreated.
     */
    private <K, V> boolean replaceJ7(Map<K, V> map, K key, V value) {
        boolean found = map.containsKey(key);
        if (found){
            map.put(key, value);
        }
        return found;
    }

    private void reportUsageInstance() {
    }

    private void releaseUsage() {
    }

    private Boolean isInUse(){
        return false;
    }
}
