/*
 * Schedules one scenario in a test. startAt holds a start value as text, such as the "1s" that
 * TestDescription uses, and scenario holds the scenario name under the JSON key scenarioName
 * rather than scenario.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TestPattern {
    @JsonProperty("startAt")
    private String startAt;

    @JsonProperty("scenarioName")
    private String scenario;

    public TestPattern() {
    }

    public TestPattern(String startAt, String scenario) {
        this.startAt = startAt;
        this.scenario = scenario;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }
}
