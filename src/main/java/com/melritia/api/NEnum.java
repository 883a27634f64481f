/*
 * Carries a runtime enum value as its type name, member name and integer value. Values built from
 * Java enums or from names alone start with an integer of 0 until setValue supplies one. Equality
 * and the hash code depend on the enum name and member name only.
 */
package com.melritia.api;

/**
 * Class representing enums of types in Netcore runtime obtained using Melritia Api.
 */
public class NEnum {

    private String enumName;
    private String valueName;
    private Integer value;


    public String getEnumName() {
        return enumName;
    }

    public String getValueName() {
        return valueName;
    }

    public Integer getValue() {
        return this.value;
    }

    /**
     * Updates the name and the number together, so they stay paired.
     */
    public void setValue(String valueName, Integer intValue) {
        this.valueName = valueName;
        this.value = intValue;
    }

    /**
     * Constructor for NEnum class.
     *
     * @param enumName  name of enum
     * @param valueName name of value
     */
    public NEnum(String enumName, String valueName) {
        this.enumName = enumName;
        this.valueName = valueName;
        this.value = 0;
    }

    /**
     * Constructor for NEnum class.
     *
     * @param value java enum value to be transformed
     */
    public NEnum(Enum<?> value) {
        // Java separates nested class names with '$' while the runtime uses '+', so an enum Color
        // nested in com.x.Outer becomes com.x.Outer+Color.
        this.enumName = value.getClass().getName().replace('$', '+');
        this.valueName = value.name();
        this.value = 0;
    }

    /**
     * Method transforming Java enum object into NEnum.
     *
     * @param value java enum value to be transformed
     */
    public static NEnum fromJavaEnum(Enum<?> value) {
        return new NEnum(value);
    }

    /**
     * Method transforming NEnum into Java enum object.
     *
     * @return reference to java enum
     */
    public <T extends Enum<T>> T toJavaEnum(Class<T> enumClass) {
        // Matches by member name only; Enum.valueOf throws IllegalArgumentException when enumClass
        // has no constant of that name.
        return Enum.valueOf(enumClass, this.getValueName());
    }

    /**
     * Constructor for NEnum class.
     *
     * @param enumName  name of enum
     * @param valueName name of value
     * @param value     enum value in integer
     */
    public NEnum(String enumName, String valueName, Integer value) {
        this.enumName = enumName;
        this.valueName = valueName;
        this.value = value;
    }

    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        // Check if reference comparison
        if (other == this) {
            return true;
        }

        // Check if object can be compared
        if (!(other instanceof NEnum)) {
            return false;
        }

        NEnum comparedObj = (NEnum) other;
        // The integer value is not compared, so two instances with the same names but different
        // numbers are equal.
        return comparedObj.getEnumName().equals(this.getEnumName()) && comparedObj.getValueName().equals(this.getValueName());
    }

    /**
     * Built from the same two names as equals, so equal values land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return 31 * this.getEnumName().hashCode() + this.getValueName().hashCode();
    }
}
