// Stand-in for the maker's Proctor A/B-testing library (renamed package com.obmebex.proctor, not served):
// the definition of one test as a client consumes it.
package com.obmebex.proctor.common.model;

import java.util.List;
import java.util.Map;

public class ConsumableTestDefinition {
    private final String version;
    private final String rule;
    private final TestType testType;
    private final String salt;
    private final List<TestBucket> buckets;
    private final List<Allocation> allocations;
    private final Map<String, Object> constants;
    private final String description;

    public ConsumableTestDefinition(String version, String rule, TestType testType, String salt,
                                    List<TestBucket> buckets, List<Allocation> allocations,
                                    Map<String, Object> constants, String description) {
        this.version = version;
        this.rule = rule;
        this.testType = testType;
        this.salt = salt;
        this.buckets = buckets;
        this.allocations = allocations;
        this.constants = constants;
        this.description = description;
    }

    /**
     * Only buckets and allocations are readable here; the library class has getters for version,
     * rule, salt, constants and description.
     */
    public List<TestBucket> getBuckets() {
        return buckets;
    }

    public List<Allocation> getAllocations() {
        return allocations;
    }
}
