/*
 * Handle for one request step added to an AsyncScenario: it builds expression strings that refer
 * to the request by name and writes variable overrides into that step at its remembered index.
 */
package dev.beldevex.model;

import java.util.HashMap;

public class AsyncRequestResponse {
    private RequestV2 request;
    private AsyncScenario scenario;
    private int stepIndex;

    public AsyncRequestResponse(RequestV2 request, AsyncScenario scenario, int stepIndex) {
        this.request = request;
        this.scenario = scenario;
        this.stepIndex = stepIndex;
    }

    /**
     * Example: request "getUser" and path "body.id" give "+requests.getUser.res.body.id"; only
     * this form has the leading "+".
     */
    public String getAsyncRequestValue(String path) {
        return "+requests." + request.getName() + ".res." + path;
    }

    public String getCookieValue(String cookieName) {
        return "requests." + request.getName() + ".cookies[\"" + cookieName + "\"]";
    }

    public String getResponseHeaderValue(String headerName) {
        return "requests." + request.getName() + ".headers[\"" + headerName + "\"]";
    }

    public String requestStatusCheck(int code) {
        return "requests." + request.getName() + ".code == " + code;
    }

    /**
     * Works through the step at stepIndex, not the request field, and does nothing unless it is a
     * RequestStep; the variable is also declared on the scenario as "" when missing, leaving an
     * existing value alone.
     */
    public void setAsyncVar(String varName, Object value) {
        if (scenario.getSteps().get(stepIndex) instanceof RequestStep) {
            RequestStep step = (RequestStep) scenario.getSteps().get(stepIndex);
            if (step.getRequest() != null) {
                RequestV2 request = step.getRequest();
                if (request.getVarOverride() == null) {
                    request.setVarOverride(new HashMap<>());
                }
                request.getVarOverride().put(varName, value);
                if (!scenario.getVars().containsKey(varName)) {
                    scenario.setAsyncVar(varName, "");
                }
            }
        }
    }

    // Getter methods for accessing private fields
    public RequestV2 getRequest() {
        return request;
    }

    public AsyncScenario getScenario() {
        return scenario;
    }

    public int getStepIndex() {
        return stepIndex;
    }
}
