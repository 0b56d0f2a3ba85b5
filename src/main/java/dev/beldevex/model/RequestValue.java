/*
 * Holds a named request payload for JSON mapping: a name, a parameter list, a free-form blob, and
 * Python and JavaScript sources given inline or by path. Every field except name is left out of
 * JSON output when it is null.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

public class RequestValue {
    @JsonProperty("name")
    private String name;

    /**
     * Starts as an empty list, so it is written as [] until setParams stores null, which then
     * drops it from output.
     */
    @JsonProperty("params")
    @JsonInclude(NON_NULL)
    private List<Param> params = new ArrayList<>();

    @JsonProperty("blob")
    @JsonInclude(NON_NULL)
    private Object blob;

    @JsonProperty("python")
    @JsonInclude(NON_NULL)
    private String python;

    @JsonProperty("pythonPath")
    @JsonInclude(NON_NULL)
    private String pythonPath;

    @JsonProperty("javascript")
    @JsonInclude(NON_NULL)
    private String javascript;

    @JsonProperty("javascriptPath")
    @JsonInclude(NON_NULL)
    private String javascriptPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getBlob() {
        return blob;
    }

    public void setBlob(Object blob) {
        this.blob = blob;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    public String getJavascriptPath() {
        return javascriptPath;
    }

    public void setJavascriptPath(String javascriptPath) {
        this.javascriptPath = javascriptPath;
    }
}
