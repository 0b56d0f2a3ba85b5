/*
 * Wraps one parsed test-result JSON document and exposes its id, type and scenario and request
 * lookups, which concrete subclasses implement. The static create factory parses the raw JSON into
 * a map and picks a load-test or integration-test subclass from the second entry of "results". It
 * then stores the raw string on the instance for later use. getOverallStatus hands that raw string
 * to a native library function and reads a string back, returning "" on every failure path. The
 * nested abstract base classes hold the parsed maps for scenarios and requests and start with
 * empty child lists.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.beldevex.lib.Beldevex;
import dev.beldevex.lib.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jnr.ffi.Pointer;
import jnr.ffi.annotations.In;

public abstract class AsyncTestStatus {
    /**
     * Assigned only by create after construction; while null, getOverallStatus returns "" without
     * calling native code.
     */
    protected String rawTestResultStatus;
    protected Map<String, Object> testStatus;
    protected String testId;
    protected String testType;

    protected static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Loaded once when the class initializes and shared by every instance and subclass.
     */
    private static final NativeBeldevex nativeFunctions = Beldevex.loadLibrary(NativeBeldevex.class);

    public interface NativeBeldevex {
        /**
         * Takes a pointer to the raw JSON text and returns a pointer to the resulting status
         * string, or null.
         */
        Pointer getOverallStatusWrapper(@In Pointer testStatus);
    }

    /**
     * testStatus must be non-null, and the "id" value must be a String or the cast throws
     * ClassCastException; testType is not assigned here and stays null.
     */
    public AsyncTestStatus(Map<String, Object> testStatus) {
        this.testStatus = testStatus;
        // Default to an empty id when the key is absent
        this.testId = (String) testStatus.getOrDefault("id", "");
    }

    public String getTestId() {
        return this.testId;
    }

    public String getTestType() {
        return this.testType;
    }

    /**
     * An empty string comes back when there is no raw JSON, when the native call returns null, and
     * when any exception is thrown, so callers cannot tell a failure from an empty status.
     */
    public String getOverallStatus() {
        if (this.rawTestResultStatus == null) {
            return "";
        }
        
        try {
            // Convert the Java string to a pointer and call native method
            Pointer testStatusPtr = Utils.pointerFromString(nativeFunctions, this.rawTestResultStatus);
            Pointer result = nativeFunctions.getOverallStatusWrapper(testStatusPtr);
            if (result == null) {
                return "";
            }
            // Reads a NUL-terminated string starting at offset 0 of the memory the native call
            // returned.
            return result.getString(0);
        } catch (Exception e) {
            return "";
        }
    }

    public abstract BaseAsyncScenarioStatus getScenario(String scenarioName);

    public abstract List<BaseAsyncScenarioStatus> getScenarios(String scenarioName);

    public abstract BaseAsyncRequestStatus getRequest(String scenarioName, String requestName);

    public abstract static class BaseAsyncRequestStatus {
        protected String name;
        protected String id;
        protected Map<String, Object> resultObject;
        protected Map<String, Object> jsonObject;
        protected List<Object> asserts;

        public BaseAsyncRequestStatus(Map<String, Object> resultObject) {
            this.resultObject = resultObject;
            // Both fields reference the same map object, so a change made through one is visible
            // through the other.
            this.jsonObject = resultObject;
            this.asserts = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public abstract String getLoadTestResponse(String statusCode, String jsonPath);

        public abstract String getResponse(String jsonPath);

        public abstract String getVarValue(String variableName);
    }

    public abstract static class BaseAsyncScenarioStatus {
        protected String name;
        protected String id;
        protected Map<String, Object> result;
        protected List<BaseAsyncScenarioStatus> subScenarios;
        protected List<BaseAsyncRequestStatus> requests;

        public BaseAsyncScenarioStatus(Map<String, Object> dataObject) {
            this.result = dataObject;
            this.subScenarios = new ArrayList<>();
            this.requests = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public abstract List<BaseAsyncScenarioStatus> getSubScenarios();

        public abstract BaseAsyncRequestStatus getRequest(String requestName);

        public abstract List<BaseAsyncRequestStatus> getRequests();

        public abstract String getOverallStatus();
    }

    /**
     * Throws JsonProcessingException for malformed JSON; "results" must be a JSON array of objects
     * for the cast below to hold.
     */
    public static AsyncTestStatus create(String rawTestResultStatus) throws JsonProcessingException {
        Map<String, Object> testStatus = objectMapper.readValue(rawTestResultStatus, Map.class);

        // return load test status if the second item is a load test
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> results = (List<Map<String, Object>>) testStatus.get("results");
        // With results [{"type":"integration"},{"type":"load"}] a load status is returned; with
        // one entry, no "results" key or a second type other than "load", an integration status is
        // returned.
        if (results != null && results.size() > 1) {
            Map<String, Object> secondResult = results.get(1);
            String type = (String) secondResult.get("type");
            if ("load".equals(type)) {
                AsyncLoadTestStatus status = new AsyncLoadTestStatus(testStatus);
                // Set after construction because the constructors take only the parsed map, and
                // getOverallStatus needs the original text.
                status.rawTestResultStatus = rawTestResultStatus;
                return status;
            }
        }

        AsyncIntegrationTestStatus status = new AsyncIntegrationTestStatus(testStatus);
        status.rawTestResultStatus = rawTestResultStatus;
        return status;
    }
}
