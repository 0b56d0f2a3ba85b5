/*
 * Step form that holds a request name and an asserts string under same-named JSON keys;
 * StepDeserializerV1 and StepSerializerV1 read and write it.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StepV1 extends Step {

    @JsonProperty("requestName")
    private String requestName;

    @JsonProperty("asserts")
    private String asserts;

    public String getRequestName() {
        return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public String getAsserts() {
        return asserts;
    }

    public void setAsserts(String asserts) {
        this.asserts = asserts;
    }
}
