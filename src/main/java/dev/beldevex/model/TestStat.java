/*
 * Reads one statistics record from a loosely typed map whose keys are capitalized, such as "Count"
 * or "AvgLatency". The constructor keeps numbers as primitives or boxed Longs. getStats re-exports
 * the record with camelCase keys and leaves out optional values that are absent. toJson serializes
 * that map and falls back to "{}".
 */
package dev.beldevex.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class TestStat {
    
    private String description;
    /**
     * Counts fall back to 0 when the key is missing or not numeric.
     */
    private int count;
    private int executed;
    private int fail;
    /**
     * Latencies are boxed so that a missing value (null) stays distinct from a real zero.
     */
    private Long avgLatency;
    private Long maxLatency;
    private Long minLatency;
    private Long l99thLatency;
    private Long l95thLatency;
    private Long l90thLatency;
    private Map<String, Integer> codeTable;
    private Map<String, String> logTable;
    private String type;
    private String stepName;
    private String stepDescription;
    private String assertStatement;

    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    @SuppressWarnings("unchecked")
    public TestStat(Map<String, Object> data) {
        // A non-string "Description" value makes this cast throw ClassCastException.
        this.description = (String) data.get("Description");
        this.count = getIntValue(data, "Count");
        this.executed = getIntValue(data, "Executed");
        this.fail = getIntValue(data, "Fail");
        
        this.avgLatency = getLongValue(data, "AvgLatency");
        this.maxLatency = getLongValue(data, "MaxLatency");
        this.minLatency = getLongValue(data, "MinLatency");
        this.l99thLatency = getLongValue(data, "L99thLatency");
        this.l95thLatency = getLongValue(data, "L95thLatency");
        this.l90thLatency = getLongValue(data, "L90thLatency");
        
        // Unchecked cast: entry types are not verified here, so a wrong value type only fails
        // later, when an entry is read as Integer or String.
        this.codeTable = (Map<String, Integer>) data.get("CodeTable");
        this.logTable = (Map<String, String>) data.get("LogTable");
        this.type = (String) data.get("Type");
        this.stepName = (String) data.get("StepName");
        this.stepDescription = (String) data.get("StepDescription");
        this.assertStatement = (String) data.get("AssertStatement");
    }
    
    private int getIntValue(Map<String, Object> data, String key) {
        Object value = data.get(key);
        if (value instanceof Number) {
            // Truncates fractions and narrows larger values, e.g. 3.9 becomes 3.
            return ((Number) value).intValue();
        }
        return 0;
    }
    
    private Long getLongValue(Map<String, Object> data, String key) {
        Object value = data.get(key);
        if (value instanceof Number) {
            // Truncates fractions as well, e.g. 12.7 becomes 12; non-numbers yield null, not 0.
            return ((Number) value).longValue();
        }
        return null;
    }
    
    /**
     * The first four keys are always present, with description possibly null. The rest appear only
     * when non-null; e.g. input {"Count":5} gives {description:null, count:5, executed:0, fail:0}.
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("description", description);
        stats.put("count", count);
        stats.put("executed", executed);
        stats.put("fail", fail);
        
        if (avgLatency != null) stats.put("avgLatency", avgLatency);
        if (maxLatency != null) stats.put("maxLatency", maxLatency);
        if (minLatency != null) stats.put("minLatency", minLatency);
        if (l99thLatency != null) stats.put("l99thLatency", l99thLatency);
        if (l95thLatency != null) stats.put("l95thLatency", l95thLatency);
        if (l90thLatency != null) stats.put("l90thLatency", l90thLatency);
        
        if (codeTable != null) stats.put("codeTable", codeTable);
        if (logTable != null) stats.put("logTable", logTable);
        if (type != null) stats.put("type", type);
        if (stepName != null) stats.put("stepName", stepName);
        if (stepDescription != null) stats.put("stepDescription", stepDescription);
        if (assertStatement != null) stats.put("assertStatement", assertStatement);
        
        return stats;
    }
    
    public String toJson() {
        try {
            // Returns "{}" if serialization fails rather than propagating the exception.
            return objectMapper.writeValueAsString(getStats());
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }
    
    public String getDescription() { return description; }
    public int getCount() { return count; }
    public int getExecuted() { return executed; }
    public int getFail() { return fail; }
    public Long getAvgLatency() { return avgLatency; }
    public Long getMaxLatency() { return maxLatency; }
    public Long getMinLatency() { return minLatency; }
    public Long getL99thLatency() { return l99thLatency; }
    public Long getL95thLatency() { return l95thLatency; }
    public Long getL90thLatency() { return l90thLatency; }
    public Map<String, Integer> getCodeTable() { return codeTable; }
    public Map<String, String> getLogTable() { return logTable; }
    public String getType() { return type; }
    public String getStepName() { return stepName; }
    public String getStepDescription() { return stepDescription; }
    public String getAssertStatement() { return assertStatement; }
}
