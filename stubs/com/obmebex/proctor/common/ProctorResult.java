// Stand-in for the maker's Proctor A/B-testing library (renamed package com.obmebex.proctor, not served):
// the groups of one determination: the bucket of each test, with the test definitions they came from.
package com.obmebex.proctor.common;

import com.obmebex.proctor.common.model.ConsumableTestDefinition;
import com.obmebex.proctor.common.model.TestBucket;

import java.util.Collections;
import java.util.Map;

public class ProctorResult {
    public static final ProctorResult EMPTY = new ProctorResult("",
            Collections.<String, TestBucket>emptyMap(), Collections.<String, ConsumableTestDefinition>emptyMap());

    private final String matrixVersion;
    private final Map<String, TestBucket> buckets;
    private final Map<String, ConsumableTestDefinition> testDefinitions;

    public ProctorResult(String matrixVersion, Map<String, TestBucket> buckets,
                         Map<String, ConsumableTestDefinition> testDefinitions) {
        this.matrixVersion = matrixVersion;
        this.buckets = Collections.unmodifiableMap(buckets);
        this.testDefinitions = Collections.unmodifiableMap(testDefinitions);
    }

    public String getMatrixVersion() {
        return matrixVersion;
    }

    /** The bucket of each test, by test name. */
    public Map<String, TestBucket> getBuckets() {
        return buckets;
    }

    public Map<String, ConsumableTestDefinition> getTestDefinitions() {
        return testDefinitions;
    }
}
