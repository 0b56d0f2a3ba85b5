package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One method of an endpoint: its name, and its type, such as the HTTP verb of a REST method.
 */
public class Method {
    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
