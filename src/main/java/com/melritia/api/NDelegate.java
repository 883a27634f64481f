/*
 * Java-side callback that the runtime invokes by id. Each instance gets a random UUID and
 * registers itself in a static map when constructed. CallDelegate finds it by that id and runs
 * delegateCalled, which subclasses override.
 */
package com.melritia.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NDelegate {

    private String oid = UUID.randomUUID().toString();
    private String delegateType;
    private NType type;
    /**
     * Shared by every instance and keyed by oid; read on the runtime's threads while others add.
     */
    private static Map<String, NDelegate> delegatesCollection = new ConcurrentHashMap<String, NDelegate>();

    public NDelegate(String type) {
        this.delegateType = type;
        delegatesCollection.put(this.oid, this);
    }

    public NDelegate(NType type) {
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

    public void delegateCalled(Object[] args) {

    }

    public static void CallDelegate(String oid, Object[] args) {
        // An unknown id is ignored without error.
        if (delegatesCollection.containsKey(oid)) {
            NDelegate delegate = delegatesCollection.get(oid);
            delegate.delegateCalled(args);
        }
    }
}
