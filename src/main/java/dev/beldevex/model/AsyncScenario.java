/*
 * Builds an asynchronous test scenario as an ordered list of request, assertion, nested-scenario
 * and export steps plus scenario variables, and serializes it with Jackson. addAsyncRequest names
 * each request from its path and method and returns an AsyncRequestResponse that holds the step's
 * index for later variable overrides. Exported variables stay outside the step list and appear
 * only during toJsonV2. That call appends an export step to this and every nested scenario, writes
 * the JSON, then removes those steps again.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.beldevex.lib.Beldevex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncScenario {
    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("steps")
    private ArrayList<Step> steps = new ArrayList<>();

    @JsonProperty("vars")
    private Map<String, Object> vars = new HashMap<>();

    @JsonIgnore
    private Map<String, Object> exportVars = new HashMap<>();

    /**
     * Set together with maxRetries and interval by addAsyncScenario when a non-empty condition is
     * given; otherwise these defaults are written as they are.
     */
    @JsonProperty("until")
    private String until = "";

    @JsonProperty("maxRetries")
    private int maxRetries = 5;

    @JsonProperty("interval")
    private int interval = 1;

    public AsyncScenario(String name) {
        this.name = name;
    }

    /**
     * Only name and description come from the builder; steps, vars and retry settings keep their
     * field defaults.
     */
    private AsyncScenario(Builder builder) {
        this.name = builder.name;
        this.description = builder.description;
    }

    public static class Builder {
        private final String name;
        private String description;

        public Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public AsyncScenario build() {
            return new AsyncScenario(this);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Step> getSteps() {
        return steps;
    }

    public void setSteps(ArrayList<Step> steps) {
        this.steps = steps;
    }

    /**
     * Example: scenario "login" and key "status" give "scenarios.login.status".
     */
    public String getAsyncScenarioValue(String key) {
        return String.format("scenarios.%s.%s", name, key);
    }

    /**
     * Leaves out the scenario name: key "token" gives "vars.token" in any scenario.
     */
    public String getAsyncVar(String key) {
        return String.format("vars.%s", key);
    }

    public void setAsyncVar(String key, Object value) {
        if (vars == null) {
            vars = new HashMap<>();
        }
        vars.put(key, value);
    }

    public Map<String, Object> getVars() {
        return vars;
    }

    public void setVars(Map<String, Object> vars) {
        this.vars = vars;
    }

    public AsyncRequestResponse addAsyncRequest(RequestV2 request) {
        // Overwrites any name already set on the request with one derived from its path and
        // method.
        String requestName = Beldevex.getRequestName(request.getPath(), request.getMethod());
        request.setName(requestName);
        
        if (request.getVarOverride() == null) {
            request.setVarOverride(new HashMap<>());
        }
        if (request.getVarExport() == null) {
            request.setVarExport(new HashMap<>());
        }
        
        RequestStep step = new RequestStep(request);
        steps.add(step);
        // The new step is last, so its index is size minus one; the returned handle keeps using
        // this index.
        int currentIndex = steps.size() - 1;
        return new AsyncRequestResponse(request, this, currentIndex);
    }

    public void addAssert(String assertion) {
        AssertStep step = new AssertStep(assertion);
        steps.add(step);
    }

    /**
     * The nested scenario's retry settings change only when until is non-empty; otherwise it keeps
     * its own, which is why the one-argument overload passes "".
     */
    public void addAsyncScenario(AsyncScenario nestedScenario, String until, int maxRetries, int retryInterval) {
        ScenarioStep step = new ScenarioStep(nestedScenario);
        steps.add(step);
        
        if (until != null && !until.isEmpty()) {
            nestedScenario.until = until;
            nestedScenario.maxRetries = maxRetries;
            nestedScenario.interval = retryInterval;
        }
    }

    public void addAsyncScenario(AsyncScenario nestedScenario) {
        addAsyncScenario(nestedScenario, "", 5, 1);
    }

    public void exportAsyncVar(String varName, String value) {
        exportVars.put(varName, value);
    }

    private void exportAsyncVarForSerialization() {
        // Nested scenarios are written by Jackson, not by toJsonV2, so their exports are added here.
        for (Step step : steps) {
            if (step instanceof ScenarioStep) {
                ((ScenarioStep) step).getScenario().exportAsyncVarForSerialization();
            }
        }
        if (!exportVars.isEmpty()) {
            ExportVarStep exportStep = new ExportVarStep(exportVars);
            steps.add(exportStep);
        }
    }

    /**
     * Relies on the export step still being last, so nothing may be added between the two calls;
     * children are undone first, in the same order they were extended.
     */
    private void removeExportStepsAfterSerialization() {
        for (Step step : steps) {
            if (step instanceof ScenarioStep) {
                ((ScenarioStep) step).getScenario().removeExportStepsAfterSerialization();
            }
        }
        if (!exportVars.isEmpty()) {
            steps.remove(steps.size() - 1);
        }
    }

    public String toJsonV2() throws JsonProcessingException {
        // The export step is appended after every step added so far, for this output only: it is
        // taken off again, so the live list is unchanged and step positions stay stable.
        exportAsyncVarForSerialization();
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL); // Ignore null fields
        try {
            // A one-element list, so the output is a JSON array holding this scenario; NON_NULL
            // leaves out fields such as an unset description.
            return mapper.writeValueAsString(List.of(this)); // Wrap in array
        } finally {
            removeExportStepsAfterSerialization();
        }
    }
}
