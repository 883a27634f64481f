/*
 * Represents a typed null from the runtime, identified either by a type name or by an NType. Only
 * one of the two is set, depending on the constructor used. hashCode and equals use the NType's
 * name when one is present and the stored name otherwise.
 */
package com.melritia.api;

/**
 * Class representing null value from Netcore runtime obtained using Melritia Api.
 */
public class NNull {

    private String typeName;
    private NType type;

    /**
     * Constructor for NNull based on type name.
     *
     * @param typeName type name
     */
    public NNull(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Constructor for NNull based on type.
     *
     * @param type type of null
     */
    public NNull(NType type) {
        this.type = type;
    }

    /**
     * Method returning name of type that is null.
     *
     * @return type name
     */
    public String getTypeName() {
        // Returns null for an instance built from an NType.
        return this.typeName;
    }

    /**
     * Method returning type that is null.
     *
     * @return null type
     */
    public NType getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        // Takes the NType's name when one is present and the stored name otherwise, the same
        // choice equals makes, without its namespace, because equals may strip it.
        String typeName = null;
        if (this.getType() != null) {
            typeName = this.getType().getTypeName();
        } else {
            typeName = this.getTypeName();
        }

        return typeName.substring(typeName.lastIndexOf(".") + 1).hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        // Check if reference comparison
        if (this == other) {
            return true;
        }

        // Check if object can be compared
        if (!(other instanceof NNull)) {
            return false;
        }

        // Compare fields
        NNull otherNNull = (NNull) other;
        String typeName1 = null;
        if (this.getType() != null) {
            typeName1 = this.getType().getTypeName();
        } else {
            typeName1 = this.getTypeName();
        }
        String typeName2 = null;
        if (otherNNull.getType() != null) {
            typeName2 = otherNNull.getType().getTypeName();
        } else {
            typeName2 = otherNNull.getTypeName();
        }

        // When at most one name is namespace-qualified, qualifiers are stripped before comparing,
        // so 'System.String' equals 'String'. When both are qualified, the full names must match,
        // so 'System.String' and 'Other.String' differ.
        if (!(typeName1.contains(".") && typeName2.contains("."))) {
            if (typeName1.contains(".")) {
                typeName1 = typeName1.substring(typeName1.lastIndexOf(".") + 1);
            }
            if (typeName2.contains(".")) {
                typeName2 = typeName2.substring(typeName2.lastIndexOf(".") + 1);
            }
        }
        return (typeName1.equals(typeName2));
    }
}
