/*
 * Shared base for request and response data: routing names, headers, parameters, a blob, Python
 * and JavaScript sources with their paths, and variables. Each field is omitted from JSON when
 * null. The setters for headers and vars merge into the existing map, while every other setter,
 * params included, replaces its field; Response.copyResponseFrom relies on this difference.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

public class Value {
    @JsonProperty("name")
    @JsonInclude(NON_NULL)
    private String name;
    @JsonProperty("serviceName")
    @JsonInclude(NON_NULL)
    private String serviceName;
    @JsonProperty("endpointName")
    @JsonInclude(NON_NULL)
    private String endpointName;
    @JsonProperty("methodName")
    @JsonInclude(NON_NULL)
    private String methodName;

    /**
     * Starts null, so getHeaders returns null until setHeaders has run once.
     */
    @JsonProperty("headers")
    @JsonInclude(NON_NULL)
    private Map<String, String> headers;

    /**
     * Unlike in RequestValue, this list starts null, so it is left out of JSON until it is set.
     */
    @JsonProperty("params")
    @JsonInclude(NON_NULL)
    private List<Param> params;

    @JsonProperty("blob")
    @JsonInclude(NON_NULL)
    private Object blob;

    @JsonProperty("python")
    @JsonInclude(NON_NULL)
    private Object python;

    @JsonProperty("javascript")
    @JsonInclude(NON_NULL)
    private Object javascript;

    @JsonProperty("javascriptPath")
    @JsonInclude(NON_NULL)
    private String javascriptPath;

    @JsonProperty("pythonPath")
    @JsonInclude(NON_NULL)
    private String pythonPath;

    @JsonProperty("vars")
    @JsonInclude(NON_NULL)
    private Map<String, String> vars;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Merges instead of replacing: the map is created on first use and the entries are then copied
     * in, so {A:1} plus {A:2, B:3} becomes {A:2, B:3}. The argument must not be null, because
     * HashMap.putAll dereferences it.
     */
    public void setHeaders(Map<String, String> headers) {
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }
        this.headers.putAll(headers);
    }

    public List<Param> getParams() {
        return params;
    }

    /**
     * Stores the caller's list itself, so later edits through getParams change that list, and
     * passing null leaves params null.
     */
    public void setParams(List<Param> params) {
        if (this.params == null) {
            this.params = new ArrayList<>();
        }
        this.params = params;
    }

    public Object getBlob() {
        return blob;
    }

    public void setBlob(Object blob) {
        this.blob = blob;
    }

    public Object getPython() {
        return python;
    }

    public void setPython(Object python) {
        this.python = python;
    }

    public Object getJavascript() {
        return javascript;
    }

    public void setJavascript(Object javascript) {
        this.javascript = javascript;
    }

    public String getJavascriptPath() {
        return javascriptPath;
    }

    public void setJavascriptPath(String javascriptPath) {
        this.javascriptPath = javascriptPath;
    }

    public String getPythonPath() {
        return pythonPath;
    }

    public void setPythonPath(String pythonPath) {
        this.pythonPath = pythonPath;
    }

    public Map<String, String> getVars() {
        return vars;
    }

    /**
     * Works like setHeaders: variables build up across calls, and a later value wins for a
     * repeated key. The argument must not be null.
     */
    public void setVars(Map<String, String> vars) {
        if (this.vars == null) {
            this.vars = new HashMap<>();
        }
        this.vars.putAll(vars);
    }
}
