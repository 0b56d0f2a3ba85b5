/*
 * Step that wraps a single RequestV2, serialized by Jackson under the key "request".
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Step for making API requests
 */
public class RequestStep extends Step {
    @JsonProperty("request")
    private RequestV2 request;
    
    public RequestStep(RequestV2 request) {
        this.request = request;
    }
    
    public RequestV2 getRequest() {
        return request;
    }
    
    public void setRequest(RequestV2 request) {
        this.request = request;
    }
}
