/*
 * Step carrying a map of variables to export, serialized by Jackson under the key "varExport".
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Step for exporting variables
 */
public class ExportVarStep extends Step {
    @JsonProperty("varExport")
    private Map<String, Object> varExport = new HashMap<>();
    
    public ExportVarStep(Map<String, Object> varExport) {
        // The argument replaces the empty default map, so passing null leaves the field null.
        this.varExport = varExport;
    }
    
    public Map<String, Object> getVarExport() {
        return varExport;
    }
}
