/*
 * Names a test and lists the test patterns that schedule its scenarios.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Test {
    @JsonProperty("name")
    private String name;

    /**
     * Has no explicit JSON key, so it maps as testPattern through its getter and setter. It starts
     * empty, so patterns can be added through getTestPattern without a null check.
     */
    private List<TestPattern> testPattern = new ArrayList<>();

    public Test() {
    }

    public Test(String name, List<TestPattern> testPattern) {
        this.name = name;
        this.testPattern = testPattern;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TestPattern> getTestPattern() {
        return testPattern;
    }

    public void setTestPattern(List<TestPattern> testPattern) {
        this.testPattern = testPattern;
    }
}
