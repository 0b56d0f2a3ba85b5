package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A service that endpoints belong to, reached on a port with a protocol.
 */
public class Service {
    @JsonProperty("name")
    private String name;

    @JsonProperty("port")
    private int port;

    @JsonProperty("protocol")
    private String protocol;
}
