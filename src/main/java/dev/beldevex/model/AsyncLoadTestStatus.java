/*
 * Turns the raw "results" list of a load test run into scenario statuses keyed by full dotted
 * description, each holding the requests filed under it. processResults runs once from the
 * constructor and must see a scenario before any request under it, because a request is attached
 * to the longest already-known prefix of its description. Scenario and request statuses wrap a
 * TestStat built from each entry's "stat" map, and requests answer only status-code response
 * lookups read from that stat's log table. getScenario and getRequest return exactly one match by
 * last name segment and throw otherwise.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents the status of an asynchronous load test
 */
public class AsyncLoadTestStatus extends AsyncTestStatus {
    /**
     * Keyed by each scenario's full description, e.g. "suite.login", so two scenarios with the
     * same description overwrite each other.
     */
    private Map<String, AsyncScenarioStatus> scenarioDict;
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Unlike the integration status, the test status must be non-null here.
     */
    public AsyncLoadTestStatus(Map<String, Object> testStatus) throws JsonProcessingException {
        super(testStatus);
        this.testType = "load";
        this.scenarioDict = new HashMap<>();
        
        if (testStatus.get("results") != null) {
            processResults(testStatus);
        }
    }
    
    private void processResults(Map<String, Object> testStatus) throws JsonProcessingException {
        List<Map<String, Object>> results = (List<Map<String, Object>>) testStatus.get("results");
        for (int i = 1; i < results.size(); i++) { // The first result entry is skipped
            Map<String, Object> result = results.get(i);
            // Same id rule as the integration status: the list position as text, so the second
            // entry gets "1".
            String resultId = String.valueOf(i);
            result.put("id", resultId);
            
            String type = (String) result.get("type");
            String description = (String) result.get("description");

            if ("scenario".equals(type)) {
                AsyncScenarioStatus scenario = new AsyncScenarioStatus(result);
                // The description must be non-null, since the scenario constructor splits it
                // without a check.
                scenarioDict.put(description, scenario);
            } else if ("request".equals(type)) {
                String[] parts = description.split("\\.");
                // Iterate in reverse order to find nested scenarios starting from most nested first
                for (int j = parts.length - 1; j >= 0; j--) {
                    // copyOf with length j keeps the first j parts: for "suite.login.getUser" the
                    // tries are "suite.login", "suite", then "" at j = 0; the full description
                    // itself is never tried.
                    String[] parentParts = Arrays.copyOf(parts, j);
                    String parentScenario = String.join(".", parentParts);
                    // The first match wins, so a request lands in its nearest known ancestor; if
                    // no prefix matches, the request is dropped without error.
                    if (scenarioDict.containsKey(parentScenario)) {
                        AsyncRequestStatus request = new AsyncRequestStatus(result);
                        scenarioDict.get(parentScenario).requests.add(request);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Names are last description segments, so equal leaf names under different parents make this
     * throw the "multiple" error.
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
    
    @Override
    public List<AsyncTestStatus.BaseAsyncScenarioStatus> getScenarios(String scenarioName) {
        // Ids compare as strings, so "10" sorts before "2"; a null or empty name returns every
        // scenario.
        List<AsyncTestStatus.BaseAsyncScenarioStatus> scenarioList = scenarioDict.values().stream()
                .sorted(Comparator.comparing(s -> s.getId()))
                .collect(Collectors.toList());
        
        if (scenarioName != null && !scenarioName.isEmpty()) {
            return scenarioList.stream()
                    .filter(s -> scenarioName.equals(s.getName()))
                    .collect(Collectors.toList());
        }
        
        return new ArrayList<>(scenarioList);
    }
    
    @Override
    public AsyncTestStatus.BaseAsyncRequestStatus getRequest(String scenarioName, String requestName) {
        AsyncTestStatus.BaseAsyncScenarioStatus scenario = getScenario(scenarioName);
        return scenario.getRequest(requestName);
    }
    
    /**
     * Load scenario node; processResults fills its request list after construction, and statistics
     * come from the entry's "stat" map when present.
     */
    public static class AsyncScenarioStatus extends AsyncTestStatus.BaseAsyncScenarioStatus {
        private TestStat stats;
        private List<TimeSeriesEntry> timeseries;
        
        public AsyncScenarioStatus(Map<String, Object> dataObject) {
            super(dataObject);
            
            String description = (String) dataObject.get("description");
            // Example: "suite.login" gives name "login"; a null description throws
            // NullPointerException here.
            String[] parts = description.split("\\.");
            this.name = parts[parts.length - 1];
            this.id = (String) dataObject.get("id");
            
            Map<String, Object> stat = (Map<String, Object>) dataObject.get("stat");
            if (stat != null) {
                this.stats = new TestStat(stat);
            }
            
            // Starts empty, and getOverallStatus writes the "timeseries" key only once it has
            // entries.
            this.timeseries = new ArrayList<>();
            this.requests = new ArrayList<>();
        }
        
        @Override
        public List<AsyncTestStatus.BaseAsyncScenarioStatus> getSubScenarios() {
            // A new list sorted by id as strings, so callers cannot change subScenarios through
            // it.
            return subScenarios.stream()
                    .sorted(Comparator.comparing(AsyncTestStatus.BaseAsyncScenarioStatus::getId))
                    .collect(Collectors.toList());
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
            return requests.stream()
                    .sorted(Comparator.comparing(AsyncTestStatus.BaseAsyncRequestStatus::getId))
                    .collect(Collectors.toList());
        }
        
        /**
         * Writes name and stats, with stats null when the entry had no "stat" map, e.g.
         * {"name":"login","stats":null}.
         */
        @Override
        public String getOverallStatus() {
            Map<String, Object> status = new HashMap<>();
            status.put("name", name);
            status.put("stats", stats != null ? stats.getStats() : null);
            
            if (timeseries != null && !timeseries.isEmpty()) {
                status.put("timeseries", timeseries);
            }
            
            try {
                return objectMapper.writeValueAsString(status);
            } catch (JsonProcessingException e) {
                return "{}";
            }
        }
        
        public TestStat getStats() {
            return stats;
        }
    }
    
    /**
     * Load request status; only getLoadTestResponse works, while getResponse and getVarValue
     * always throw.
     */
    public static class AsyncRequestStatus extends AsyncTestStatus.BaseAsyncRequestStatus {
        /**
         * Holds this request's TestStat, null when its entry had no "stat" map.
         */
        private TestStat testStatus;
        
        public AsyncRequestStatus(Map<String, Object> resultObject) {
            super(resultObject);
            
            String description = (String) resultObject.get("description");
            String[] parts = description.split("\\.");
            this.name = parts[parts.length - 1];
            this.id = (String) resultObject.get("id");
            
            Map<String, Object> stat = (Map<String, Object>) resultObject.get("stat");
            if (stat != null) {
                this.testStatus = new TestStat(stat);
            }
        }
        
        /**
         * Follows stat, log table, entry for statusCode, parsed JSON, "Response", then "payload",
         * returning null at the first missing link or on malformed JSON. The payload is written
         * back as JSON text, so an object becomes {"id":1} and a string payload comes back quoted.
         */
        @Override
        public String getLoadTestResponse(String statusCode, String jsonPath) {
            if (testStatus == null) return null;
            
            Map<String, String> logTable = testStatus.getLogTable();
            if (logTable == null) return null;
            
            // The log table is keyed by status code as text, such as "200", and each value is a
            // JSON document.
            String jsonData = logTable.get(statusCode);
            if (jsonData == null) return null;
            
            try {
                Map<String, Object> data = objectMapper.readValue(jsonData, Map.class);
                Map<String, Object> response = (Map<String, Object>) data.get("Response");
                if (response == null) return null;
                
                Object payload = response.get("payload");
                if (payload == null) return null;
                
                if (jsonPath == null) {
                    return objectMapper.writeValueAsString(payload);
                }
                
                // The path is not applied; the whole payload is returned
                return objectMapper.writeValueAsString(payload);
            } catch (JsonProcessingException e) {
                return null;
            }
        }
        
        @Override
        public String getResponse(String jsonPath) {
            throw new UnsupportedOperationException("getResponse not implemented for load test requests");
        }
        
        @Override
        public String getVarValue(String key) {
            throw new UnsupportedOperationException("getVarValue not implemented for load test requests");
        }
        
        public TestStat getTestStatus() {
            return testStatus;
        }
    }
}
