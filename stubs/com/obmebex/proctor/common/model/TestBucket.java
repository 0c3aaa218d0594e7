// Stand-in for the maker's Proctor A/B-testing library (renamed package com.obmebex.proctor, not served):
// one bucket (group) of a test: its name, value, description and optional payload.
package com.obmebex.proctor.common.model;

public class TestBucket {
    private String name;
    private int value;
    private String description;
    private Payload payload;

    public TestBucket() {
    }

    public TestBucket(TestBucket other) {
        this.name = other.name;
        this.value = other.value;
        this.description = other.description;
        this.payload = other.payload;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return name + "(" + value + ")";
    }
}
