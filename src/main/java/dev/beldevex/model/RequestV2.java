/*
 * Holds one request's settings as a Jackson bean, with a builder for the common fields and setters
 * for some of the rest. url, path, method and body are reached through their getters and setters.
 * The remaining properties are reached through annotated fields under snake_case names such as
 * data_override and expected_code, and description is ignored in both directions.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * The class-level NON_EMPTY drops nulls, empty strings and empty maps. It takes precedence over
 * the NON_NULL that toJson sets on its mapper, so an empty headers map is still left out.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RequestV2 {

    private String url;
    private String path;
    private String method;
    private String body;
    @JsonProperty("cookies")
    private Map<String, String> cookies;

    @JsonProperty("name")
    private String name;

    /**
     * Public and preset to request, so it is always written unless cleared to null or empty.
     */
    @JsonProperty("type")
    public String type = "request";

    @JsonProperty("data_override")
    private Map<String, Object> dataOverride;

    @JsonProperty("path_params")
    private Map<String, Object> pathParams;

    @JsonProperty("query_params")
    private Map<String, Object> queryParams;

    @JsonProperty("form_params")
    private Map<String, Object> formParams;

    /**
     * expected_code, func_handler and func_handler_type have no builder method or setter here, so
     * only Jackson fills them when reading JSON.
     */
    @JsonProperty("expected_code")
    private String expectedCode;

    @JsonProperty("headers")
    private Map<String, String> headers;

    @JsonProperty("var_override")
    private Map<String, Object> varOverride;

    @JsonProperty("var_export")
    private Map<String, Object> varExport;

    @JsonProperty("func_handler")
    private String funcHandler;

    @JsonProperty("func_handler_type")
    private String funcHandlerType;

    /**
     * Never written or read by Jackson, and with no accessor it can only be set inside this class.
     */
    @JsonIgnore
    private String description;

    /**
     * All methods write into one RequestV2 created with the builder, and build returns that same
     * object, so further builder calls change a request already handed out. Map arguments are
     * stored as given, not copied.
     */
    public static class Builder {
        private final RequestV2 request = new RequestV2();

        public Builder url(String url) {
            request.url = url;
            return this;
        }

        public Builder path(String path) {
            request.path = path;
            return this;
        }

        public Builder name(String name) {
            request.name = name;
            return this;
        }

        public Builder method(String method) {
            request.method = method;
            return this;
        }

        public Builder body(String body) {
            request.body = body;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            request.headers = headers;
            return this;
        }

        public Builder cookies(Map<String, String> cookies) {
            request.cookies = cookies;
            return this;
        }

        public Builder dataOverride(Map<String, Object> dataOverride) {
            request.dataOverride = dataOverride;
            return this;
        }

        public Builder pathParams(Map<String, Object> pathParams) {
            request.pathParams = pathParams;
            return this;
        }

        public Builder queryParams(Map<String, Object> queryParams) {
            request.queryParams = queryParams;
            return this;
        }

        public Builder formParams(Map<String, Object> formParams) {
            request.formParams = formParams;
            return this;
        }

        public RequestV2 build() {
            return request;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, Object> getVarOverride() {
        return varOverride;
    }

    public void setVarOverride(Map<String, Object> varOverride) {
        this.varOverride = varOverride;
    }

    public Map<String, Object> getVarExport() {
        return varExport;
    }

    public void setVarExport(Map<String, Object> varExport) {
        this.varExport = varExport;
    }

    /**
     * For example, builder().method("GET").path("/a").build().toJson() yields only path, method
     * and type, because the unset fields are null and omitted.
     */
    public String toJson() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper.writeValueAsString(this);
    }
}
