/*
 * Named response payload that keeps a blob, Python and JavaScript values, and a path for each
 * script kind. Only name has an explicit JSON key; the other fields map through their getters and
 * setters.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ResponseValue {
    @JsonProperty("name")
    private String name;
    private Object blob;
    private Object python;
    private String pythonPath;
    private Object javascript;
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

    public Object getPython() {
        return python;
    }

    public void setPython(Object python) {
        this.python = python;
    }

    public String getPythonPath() {
        return pythonPath;
    }

    public void setPythonPath(String pythonPath) {
        this.pythonPath = pythonPath;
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

    /**
     * Copies the payload and script fields from another value but keeps this value's own name, so
     * a named entry can take over another entry's content. Every copied field is overwritten, with
     * null where the source has null.
     */
    public void copyResponseValueTypeFrom(ResponseValue responseValue) {
        blob = responseValue.getBlob();
        python = responseValue.getPython();
        pythonPath = responseValue.getPythonPath();
        javascript = responseValue.getJavascript();
        javascriptPath = responseValue.getJavascriptPath();
    }
}
