/*
 * Callback like NDelegate, but it returns a value to the runtime. Each instance registers itself
 * under a random UUID at construction, and CallDelegate looks it up and returns what
 * delegateCalled produces.
 */
package com.melritia.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NDelegateWithResult {

    private String oid = UUID.randomUUID().toString();
    private String delegateType;
    private NType type;
    private static Map<String, NDelegateWithResult> delegatesCollection = new ConcurrentHashMap<String, NDelegateWithResult>();

    public NDelegateWithResult(String type) {
        this.delegateType = type;
        delegatesCollection.put(this.oid, this);
    }

    public NDelegateWithResult(NType type) {
        this.type = type;
        this.delegateType = type.getTypeName();
        delegatesCollection.put(this.oid, this);
    }

    public String getOid() {
        return this.oid;
    }

    public String getDelegateType() {
        return this.delegateType;
    }

    public NType getDelegateTypeObj() {
        return this.type;
    }

    /**
     * The base version returns null; subclasses override it to supply the result.
     */
    public Object delegateCalled(Object[] args) {
        return null;
    }

    public static Object CallDelegate(String oid, Object[] args) {
        if (delegatesCollection.containsKey(oid)) {
            NDelegateWithResult delegate = delegatesCollection.get(oid);
            return delegate.delegateCalled(args);
        }
        // An unknown id also yields null, so the caller cannot tell it apart from a delegate that
        // returned null.
        return null;
    }
}
