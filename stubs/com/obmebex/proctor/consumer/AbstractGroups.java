// Stand-in for the maker's Proctor A/B-testing library (renamed package com.obmebex.proctor, not served):
// the base of the generated groups classes, answering which bucket of a test is active.
package com.obmebex.proctor.consumer;

import com.obmebex.proctor.common.ProctorResult;
import com.obmebex.proctor.common.model.TestBucket;

public abstract class AbstractGroups {
    private final ProctorResult proctorResult;

    protected AbstractGroups(ProctorResult proctorResult) {
        this.proctorResult = proctorResult;
    }

    /**
     * Whether the test's bucket has the given value; a test missing from the result counts as
     * being in the bucket of defaultValue.
     */
    protected boolean isBucketActive(String testName, int value, int defaultValue) {
        TestBucket bucket = proctorResult.getBuckets().get(testName);
        return (bucket != null ? bucket.getValue() : defaultValue) == value;
    }
}
