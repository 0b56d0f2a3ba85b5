/*
 * An assertion step that Jackson writes with type "assert" and its expression under the "assert"
 * key.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AssertStep extends Step {
    @JsonProperty("type")
    private String type = "assert";

    @JsonProperty("assert")
    private String assertion;

    public AssertStep(String assertion) {
        this.assertion = assertion;
    }
}
