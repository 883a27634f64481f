/*
 * Carries one event occurrence: the event name, the oid of the object that raised it, and its
 * parameters array, stored without copying.
 */
package com.melritia.internal;

class EventMessage {
    private String eventName;
    private String sourceOid;
    private Object[] parameters;

    public EventMessage(String eventName, String sourceOid, Object[] parameters) {
        this.eventName = eventName;
        this.sourceOid = sourceOid;
        this.parameters = parameters;
    }

    public String getEventName() {
        return eventName;
    }

    public String getSourceOid() {
        return sourceOid;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
