/*
 * A step that bundles a request, an assertion and per-step variable overrides, bound to the
 * asynchronous scenario given when it is built.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class ScenarioStep extends Step{

    @JsonProperty("request")
    private RequestV2 request;

    @JsonProperty("assert")
    private AssertV2 assertion;

    @JsonProperty("varsOverride")
    private Map<String, Object> varsOverride;

    @JsonProperty("scenario")
    private AsyncScenario scenario;

    /**
     * The scenario is set only here and has no setter, so a step stays bound to one scenario
     * object.
     */
    public ScenarioStep(AsyncScenario scenario) {
        this.scenario = scenario;
    }

    public AsyncScenario getScenario() {
        return scenario;
    }

    public RequestV2 getRequest() {
        return request;
    }

    public void setRequest(RequestV2 request) {
        this.request = request;
    }

    public AssertV2 getAssertion() {
        return assertion;
    }

    public void setAssertion(AssertV2 assertion) {
        this.assertion = assertion;
    }

    public Map<String, Object> getVarsOverride() {
        return varsOverride;
    }

    public void setVarsOverride(Map<String, Object> varsOverride) {
        this.varsOverride = varsOverride;
    }
}
