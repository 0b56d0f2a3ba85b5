/*
 * Carries one optional response name for JSON mapping, omitted from output when null.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

public class ResponseConfig {
    @JsonProperty("responseName")
    @JsonInclude(NON_NULL)
    private String responseName;

    public String getResponseName() {
        return responseName;
    }

    public void setResponseName(String responseName) {
        this.responseName = responseName;
    }
}
