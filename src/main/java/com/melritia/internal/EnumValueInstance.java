/*
 * Pairs a Java enum constant with the reference id it is known by, both fixed at construction.
 */
package com.melritia.internal;

class EnumValueInstance {
    private String oid;
    private Enum<?> value;

    public EnumValueInstance(String referenceGuid, Enum<?> enumValue){
        this.oid = referenceGuid;
        this.value = enumValue;
    }

    public String getOid(){
        return oid;
    }

    public Enum<?> getEnumValue(){
        return value;
    }
}
