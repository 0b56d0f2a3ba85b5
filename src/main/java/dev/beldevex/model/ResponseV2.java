/*
 * Reads the reply to one sent request from JSON into a status code, a body, a header map and a
 * cookie map, which callers read through getters. There are no setters, so Jackson fills the
 * fields by their annotated names.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

/**
 * The reply to one request: status code, body, and headers (lower-case names) and cookies.
 */
public class ResponseV2 {
    /**
     * The JSON key is snake case, unlike the Java field name.
     */
    @JsonProperty("status_code")
    private int statusCode;

    @JsonProperty("body")
    private String body;

    @JsonProperty("headers")
    private Map<String, String> headers;

    @JsonProperty("cookies")
    private Map<String, String> cookies;

    /**
     * Uses the mapper shared through Parser, and a malformed string is reported as
     * JsonProcessingException.
     */
    public static ResponseV2 fromJson(String json) throws JsonProcessingException {
        return Parser.jsonMapper.readValue(json, ResponseV2.class);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }
}
