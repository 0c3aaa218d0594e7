// Stand-in for the maker's Proctor A/B-testing library (renamed package com.obmebex.proctor, not served):
// what a test's groups are keyed on.
package com.obmebex.proctor.common.model;

public enum TestType {
    RANDOM
}
