/*
 * Holds one endpoint as Jackson reads it from a mock description: its name, the name of its
 * service, its path and its methods. It has getters only, so its fields are filled through the
 * annotated JSON names.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An endpoint of a service: a path and the methods it answers.
 */
public class Endpoint {
    @JsonProperty("name")
    private String name;

    @JsonProperty("serviceName")
    private String serviceName;

    @JsonProperty("path")
    private String path;

    @JsonProperty("methods")
    private List<Method> methods;

    public String getName() {
        return name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPath() {
        return path;
    }

    public List<Method> getMethods() {
        return methods;
    }
}
