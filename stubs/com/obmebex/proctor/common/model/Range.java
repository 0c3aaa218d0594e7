// Stand-in for the maker's Proctor A/B-testing library (renamed package com.obmebex.proctor, not served):
// the share (length, 0..1) of an allocation given to one bucket value.
package com.obmebex.proctor.common.model;

public class Range {
    private final int bucketValue;
    private final double length;

    public Range(int bucketValue, double length) {
        this.bucketValue = bucketValue;
        this.length = length;
    }

    public int getBucketValue() {
        return bucketValue;
    }

    public double getLength() {
        return length;
    }
}
