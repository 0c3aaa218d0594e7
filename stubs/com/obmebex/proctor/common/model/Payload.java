// Stand-in for the maker's Proctor A/B-testing library (renamed package com.obmebex.proctor, not served):
// the payload of a bucket, holding exactly one typed value.
package com.obmebex.proctor.common.model;

import java.util.Arrays;

public class Payload {
    public static final Payload EMPTY_PAYLOAD = new Payload();

    private Double doubleValue;
    private Long longValue;
    private String stringValue;
    private Double[] doubleArray;
    private Long[] longArray;
    private String[] stringArray;

    public Double getDoubleValue() { return doubleValue; }
    public Long getLongValue() { return longValue; }
    public String getStringValue() { return stringValue; }
    public Double[] getDoubleArray() { return doubleArray; }
    public Long[] getLongArray() { return longArray; }
    public String[] getStringArray() { return stringArray; }

    public void setDoubleValue(Double value) { precheck(); doubleValue = value; }
    public void setLongValue(Long value) { precheck(); longValue = value; }
    public void setStringValue(String value) { precheck(); stringValue = value; }
    public void setDoubleArray(Double[] value) { precheck(); doubleArray = value; }
    public void setLongArray(Long[] value) { precheck(); longArray = value; }
    public void setStringArray(String[] value) { precheck(); stringArray = value; }

    /** A payload holds one value: setting a second one is refused. */
    private void precheck() {
        if (value() != null) {
            throw new IllegalArgumentException("Expected only one payload value, already have " + this);
        }
    }

    private Object value() {
        if (doubleValue != null) return doubleValue;
        if (longValue != null) return longValue;
        if (stringValue != null) return stringValue;
        if (doubleArray != null) return Arrays.toString(doubleArray);
        if (longArray != null) return Arrays.toString(longArray);
        if (stringArray != null) return Arrays.toString(stringArray);
        return null;
    }

    /**
     * No equals or hashCode here, so two payloads holding the same value compare unequal, unlike
     * the library's Payload, which compares them by value.
     */
    @Override
    public String toString() {
        return "Payload(" + value() + ")";
    }
}
