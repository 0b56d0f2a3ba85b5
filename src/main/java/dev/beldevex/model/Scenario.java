/*
 * Holds a named list of steps, which Jackson writes and reads through the version-one step
 * serializer and deserializer.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

/**
 * Version-1 scenario of a test description: a name and its steps.
 */
public class Scenario {
    @JsonProperty("name")
    private String name;

    /**
     * The list starts empty, so addStep works on a scenario built by the constructor.
     */
    @JsonProperty("steps")
    @JsonSerialize(using = StepSerializerV1.class)
    @JsonDeserialize(using = StepDeserializerV1.class)
    private List<Step> steps = new ArrayList<>();

    public Scenario(String name) {
        this.name = name;
    }

    public void addStep(Step step) {
        steps.add(step);
    }
}
