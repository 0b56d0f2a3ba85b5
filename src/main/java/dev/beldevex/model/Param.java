package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A named parameter of a request or response value.
 */
public class Param {
    @JsonProperty("name")
    private String name;

    @JsonProperty("value")
    private String value;
}
