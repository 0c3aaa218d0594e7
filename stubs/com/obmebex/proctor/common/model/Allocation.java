// Stand-in for the maker's Proctor A/B-testing library (renamed package com.obmebex.proctor, not served):
// the ranges of buckets that apply where the rule holds (a null rule always holds).
package com.obmebex.proctor.common.model;

import java.util.List;

public class Allocation {
    private final String rule;
    private final List<Range> ranges;

    public Allocation(String rule, List<Range> ranges) {
        this.rule = rule;
        this.ranges = ranges;
    }

    public String getRule() {
        return rule;
    }

    public List<Range> getRanges() {
        return ranges;
    }
}
