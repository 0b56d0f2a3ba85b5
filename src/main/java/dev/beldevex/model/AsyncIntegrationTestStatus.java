/*
 * Turns the raw "results" list of an integration test run into scenario statuses, each holding its
 * request statuses, and answers lookups by name over them. The constructor walks the results once
 * in processResults. Scenarios are keyed by their nestedInfo path, and each request is attached to
 * the scenario named by its parent field. Every later lookup reads only scenarioDict. getScenario
 * and getRequest narrow to exactly one match and throw otherwise, while getScenarios returns all
 * matches sorted by id; request statuses read payloads and variables straight from the result map
 * they were built from.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents the status of an asynchronous integration test
 */
public class AsyncIntegrationTestStatus extends AsyncTestStatus {
    /**
     * Keyed by nestedInfo for scenarios, and by parent for scenarios created from requests; a
     * later entry with the same key replaces the earlier one.
     */
    private Map<String, AsyncScenarioStatus> scenarioDict;
    /**
     * Shared by all instances and nested classes here to turn status maps to and from JSON text.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * A null test status, or one without "results", leaves the status with no scenarios.
     */
    public AsyncIntegrationTestStatus(Map<String, Object> testStatus) {
        super(testStatus);
        this.testType = "integration";
        this.scenarioDict = new HashMap<>();
        
        if (testStatus != null && testStatus.get("results") != null) {
            processResults(testStatus);
        }
    }
    
    /**
     * Entries must come in order: a scenario becomes a child only if its parent appeared earlier,
     * and a request whose parent has not appeared yet gets a scenario built from the request's own
     * map.
     */
    private void processResults(Map<String, Object> testStatus) {
        List<Map<String, Object>> results = (List<Map<String, Object>>) testStatus.get("results");
        for (int i = 1; i < results.size(); i++) { // The first result entry is skipped
            Map<String, Object> result = results.get(i);
            // Ids are positions in the results list as text, so the second entry gets "1" and the
            // tenth gets "9".
            String resultId = String.valueOf(i);
            // Writes the id into the result map itself, which the status objects built below then
            // read as their id.
            result.put("id", resultId);
            
            String type = (String) result.get("type");
            String nestedInfo = (String) result.get("nestedInfo");
            String parent = (String) result.get("parent");

            if ("scenario".equals(type)) {
                AsyncScenarioStatus scenario = new AsyncScenarioStatus(result);
                scenarioDict.put(nestedInfo, scenario);
                
                // Handle nested scenarios
                if (parent != null && !parent.isEmpty() && scenarioDict.containsKey(parent)) {
                    // The link needs the parent already in scenarioDict; if the parent comes later
                    // in the list, this scenario stays unlinked but is still listed at top level.
                    scenarioDict.get(parent).subScenarios.add(scenario);
                }
            } else if ("request".equals(type)) {
                // Create scenario if it doesn't exist
                if (!scenarioDict.containsKey(parent)) {
                    // Built from the request's own result map, so this scenario takes the
                    // request's id and status, and its name is the last segment of the request's
                    // description, e.g. "a.b.c" gives "c".
                    scenarioDict.put(parent, new AsyncScenarioStatus(result));
                }
                
                AsyncRequestStatus request = new AsyncRequestStatus(result);
                // Every request lands in some scenario, even with a null parent, because HashMap
                // accepts null as a key and one is created above.
                scenarioDict.get(parent).requests.add(request);
            }
        }
    }
    
    /**
     * Names are last description segments, so scenarios in different branches sharing a leaf name
     * make this throw the "multiple" error.
     */
    @Override
    public AsyncTestStatus.BaseAsyncScenarioStatus getScenario(String scenarioName) {
        List<AsyncTestStatus.BaseAsyncScenarioStatus> scenarios = getScenarios(scenarioName);
        if (scenarios.size() == 1) {
            return scenarios.get(0);
        } else if (scenarios.isEmpty()) {
            throw new RuntimeException("Scenario " + scenarioName + " not found in the test");
        } else {
            throw new RuntimeException("Multiple scenarios found with the name " + scenarioName + 
                ", please iterate over the scenarios");
        }
    }
    
    /**
     * Sorts by id compared as strings, so "10" comes before "2"; a null or empty name returns
     * every scenario including nested ones, any other name only exact matches.
     */
    @Override
    public List<AsyncTestStatus.BaseAsyncScenarioStatus> getScenarios(String scenarioName) {
        List<AsyncTestStatus.BaseAsyncScenarioStatus> scenarioList = scenarioDict.values().stream()
                .sorted(Comparator.comparing(s -> s.getId()))
                .collect(Collectors.toList());
        
        if (scenarioName != null && !scenarioName.isEmpty()) {
            return scenarioList.stream()
                    .filter(s -> scenarioName.equals(s.getName()))
                    .collect(Collectors.toList());
        }
        
        // A fresh list, so callers may change it without touching scenarioDict.
        return new ArrayList<>(scenarioList);
    }
    
    /**
     * Both steps must find exactly one match; otherwise the RuntimeException from getScenario or
     * from the scenario's getRequest propagates.
     */
    @Override
    public AsyncTestStatus.BaseAsyncRequestStatus getRequest(String scenarioName, String requestName) {
        AsyncTestStatus.BaseAsyncScenarioStatus scenario = getScenario(scenarioName);
        return scenario.getRequest(requestName);
    }
    
    /**
     * Builds a JSON array with one object per scenario whose key has exactly two dot-separated
     * parts; each scenario's JSON text is parsed back to a map so the array holds objects, not
     * strings. Order follows HashMap iteration, not id.
     */
    @Override
    public String getOverallStatus() {
        List<Map<String, Object>> overallStatus = new ArrayList<>();
        
        for (Map.Entry<String, AsyncScenarioStatus> entry : scenarioDict.entrySet()) {
            String scenarioName = entry.getKey();
            // Example: "suite.login" splits into two parts and is kept, while "suite" and
            // "suite.login.retry" are left out.
            if (scenarioName.split("\\.").length == 2) {
                try {
                    String statusStr = entry.getValue().getOverallStatus();
                    Map<String, Object> status = objectMapper.readValue(statusStr, Map.class);
                    overallStatus.add(status);
                } catch (JsonProcessingException e) {
                    // Skip if JSON parsing fails
                }
            }
        }
        
        try {
            return objectMapper.writeValueAsString(overallStatus);
        } catch (JsonProcessingException e) {
            return "[]";
        }
    }
    
    /**
     * Status of one scenario node built from one result map; processResults fills its child
     * scenarios and requests after construction.
     */
    public static class AsyncScenarioStatus extends AsyncTestStatus.BaseAsyncScenarioStatus {
        private String status;
        private String error;
        
        public AsyncScenarioStatus(Map<String, Object> data) {
            super(data);
            
            String description = (String) data.get("description");
            if (description != null) {
            // Example: description "suite.login" gives name "login"; without a description the
            // name is not set here.
            String[] parts = description.split("\\.");
            this.name = parts[parts.length - 1];
            }
            this.id = (String) data.get("id");
            this.status = (String) data.get("status");
            this.error = (String) data.get("error");
            this.stepDescription = (String) data.get("stepDescription");
            this.stepName = (String) data.get("stepName");
            // Start empty; processResults adds children and requests only after this constructor
            // returns.
            this.subScenarios = new ArrayList<>();
            this.requests = new ArrayList<>();
        }
        private String stepDescription;
        private String stepName;
        
        @Override
        public List<AsyncTestStatus.BaseAsyncScenarioStatus> getSubScenarios() {
            // A copy, so callers cannot add children through the returned list.
            return new ArrayList<>(subScenarios);
        }
        
        @Override
        public AsyncTestStatus.BaseAsyncRequestStatus getRequest(String requestName) {
            List<AsyncTestStatus.BaseAsyncRequestStatus> matchingRequests = requests.stream()
                    .filter(r -> r.getName().equals(requestName))
                    .collect(Collectors.toList());
            
            if (matchingRequests.size() == 1) {
                return matchingRequests.get(0);
            } else if (matchingRequests.isEmpty()) {
                throw new RuntimeException("Request " + requestName + " not found in the scenario");
            } else {
                throw new RuntimeException("Multiple requests found with the name " + requestName + 
                    ", please iterate over the requests");
            }
        }
        
        @Override
        public List<AsyncTestStatus.BaseAsyncRequestStatus> getRequests() {
            // Sorted by id as strings, the same order rule as getScenarios.
            return requests.stream()
                    .sorted(Comparator.comparing(AsyncTestStatus.BaseAsyncRequestStatus::getId))
                    .collect(Collectors.toList());
        }
        
        /**
         * Writes only name, status and error; the shared mapper keeps Jackson's default inclusion,
         * so a missing error is written as null, e.g.
         * {"name":"login","status":"finished","error":null} in HashMap key order.
         */
        @Override
        public String getOverallStatus() {
            Map<String, Object> statusObj = new HashMap<>();
            statusObj.put("name", name);
            statusObj.put("status", status);
            statusObj.put("error", error);
            
            try {
                return objectMapper.writeValueAsString(statusObj);
            } catch (JsonProcessingException e) {
                return "{}";
            }
        }
        
        public boolean assertStatus() {
            // Returns false for any other status, including null.
            return "finished".equals(status);
        }
        
        // Getters
        public String getStatus() { return status; }
        public String getError() { return error; }
        public String getStepDescription() { return stepDescription; }
        public String getStepName() { return stepName; }
    }
    
    /**
     * Status of one request, reading its payload and variables from the result map it keeps.
     */
    public static class AsyncRequestStatus extends AsyncTestStatus.BaseAsyncRequestStatus {
        private Map<String, Object> resultObject;
        
        public AsyncRequestStatus(Map<String, Object> resultObject) {
            super(resultObject);
            // Kept by reference, so the "id" written by processResults and any later change to the
            // map show through getResultObject.
            this.resultObject = resultObject;
            
            String description = (String) resultObject.get("description");
            if (description != null) {
            String[] parts = description.split("\\.");
            this.name = parts[parts.length - 1];
            }
            this.id = (String) resultObject.get("id");
        }
        
        /**
         * Returns the payload only when "output" is a map holding a string "payload"; a missing
         * output or payload gives null, and a non-string payload fails the cast.
         */
        @Override
        public String getResponse(String jsonPath) {
            Map<String, Object> output = getOutputMap();
            if (output == null) return null;
            
            String payload = (String) output.get("payload");
            if (payload == null) return null;
            
            if (jsonPath == null) {
                return payload; // Return the entire payload when no path is specified
            }
            
            // The path is not applied; the whole payload is returned
            return payload;
        }
        
        /**
         * Searches exports, then vars, then scenarioVars; the first map containing the key wins
         * even if its value is null, which returns null instead of searching on. Example: "token"
         * in both exports and vars gives the exports value.
         */
        @Override
        public String getVarValue(String key) {
            Map<String, Object> state = getStateMap();
            if (state == null) {
                // A missing state map raises the same message as a missing key, so callers cannot
                // tell the two apart.
                throw new RuntimeException("Key " + key + " not found in the async data");
            }
            
            // Try exports first
            Map<String, Object> exports = (Map<String, Object>) state.get("exports");
            if (exports != null && exports.containsKey(key)) {
                Object value = exports.get(key);
                return value != null ? value.toString() : null;
            }
            
            // Try vars
            Map<String, Object> vars = (Map<String, Object>) state.get("vars");
            if (vars != null && vars.containsKey(key)) {
                Object value = vars.get(key);
                return value != null ? value.toString() : null;
            }
            
            // Try scenarioVars
            Map<String, Object> scenarioVars = (Map<String, Object>) state.get("scenarioVars");
            if (scenarioVars != null && scenarioVars.containsKey(key)) {
                Object value = scenarioVars.get(key);
                return value != null ? value.toString() : null;
            }
            
            throw new RuntimeException("Key " + key + " not found in the async data");
        }
        
        @Override
        public String getLoadTestResponse(String statusCode, String jsonPath) {
            // Always throws; status-code response lookup exists only on load-test requests.
            throw new UnsupportedOperationException("getLoadTestResponse not implemented for integration test requests");
        }
        
        private Map<String, Object> getOutputMap() {
            return (Map<String, Object>) resultObject.get("output");
        }
        
        private Map<String, Object> getStateMap() {
            return (Map<String, Object>) resultObject.get("state");
        }
        
        public Map<String, Object> getResultObject() {
            return resultObject;
        }
    }
}
