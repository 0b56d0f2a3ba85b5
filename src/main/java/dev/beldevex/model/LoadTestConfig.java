/*
 * Holds load-test settings that serialize under short keys: loadDuration becomes duration,
 * loadNumThreads numThreads, loadTargetRps targetRPS and loadCount count, with an optional nested
 * ramp-up holding interval and duration. Instances come either from the builder, which fills one
 * object in place, or from Jackson, and the setters allow changes afterwards. toJson writes every
 * property, nulls included.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class LoadTestConfig {
    /**
     * Both values are nullable Integers, and nothing here checks their range.
     */
    public static class RampUp {
        @JsonProperty("interval")
        private Integer interval;

        @JsonProperty("duration")
        private Integer duration;

        public Integer getInterval() {
            return interval;
        }

        public void setInterval(Integer interval) {
            this.interval = interval;
        }

        public Integer getDuration() {
            return duration;
        }

        public void setDuration(Integer duration) {
            this.duration = duration;
        }
    }

    @JsonProperty("duration")
    private Integer loadDuration;

    @JsonProperty("numThreads")
    private Integer loadNumThreads;

    @JsonProperty("targetRPS")
    private Integer loadTargetRps;

    @JsonProperty("count")
    private Integer loadCount;

    @JsonProperty("atOnce")
    private Integer atOnce;

    /**
     * Defaults to true, so a config built without stopOnFailure serializes "stopOnFailure":true;
     * only an explicit false or null changes it.
     */
    @JsonProperty("stopOnFailure")
    private Boolean stopOnFailure = true;

    @JsonProperty("rampUp")
    private RampUp rampUp;

    /**
     * Private so that outside code goes through builder(); Jackson can still call it when reading
     * JSON.
     */
    private LoadTestConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every method writes into the single config created with the builder, and build returns that
     * same object. Using the builder after build, or calling build twice, therefore changes or
     * shares an instance already returned.
     */
    public static class Builder {
        private LoadTestConfig config = new LoadTestConfig();

        public Builder loadDuration(Integer loadDuration) {
            config.loadDuration = loadDuration;
            return this;
        }

        public Builder loadNumThreads(Integer loadNumThreads) {
            config.loadNumThreads = loadNumThreads;
            return this;
        }

        public Builder loadTargetRps(Integer loadTargetRps) {
            config.loadTargetRps = loadTargetRps;
            return this;
        }

        public Builder loadCount(Integer loadCount) {
            config.loadCount = loadCount;
            return this;
        }

        public Builder atOnce(Integer atOnce) {
            config.atOnce = atOnce;
            return this;
        }

        public Builder stopOnFailure(Boolean stopOnFailure) {
            config.stopOnFailure = stopOnFailure;
            return this;
        }

        public Builder rampUp(RampUp rampUp) {
            config.rampUp = rampUp;
            return this;
        }

        public LoadTestConfig build() {
            return config;
        }
    }

    // Getters and Setters
    public Integer getLoadDuration() {
        return loadDuration;
    }

    public void setLoadDuration(Integer loadDuration) {
        this.loadDuration = loadDuration;
    }

    public Integer getLoadNumThreads() {
        return loadNumThreads;
    }

    public void setLoadNumThreads(Integer loadNumThreads) {
        this.loadNumThreads = loadNumThreads;
    }

    public Integer getLoadTargetRps() {
        return loadTargetRps;
    }

    public void setLoadTargetRps(Integer loadTargetRps) {
        this.loadTargetRps = loadTargetRps;
    }

    public Integer getLoadCount() {
        return loadCount;
    }

    public void setLoadCount(Integer loadCount) {
        this.loadCount = loadCount;
    }

    public Integer getAtOnce() {
        return atOnce;
    }

    public void setAtOnce(Integer atOnce) {
        this.atOnce = atOnce;
    }

    public Boolean getStopOnFailure() {
        return stopOnFailure;
    }

    public void setStopOnFailure(Boolean stopOnFailure) {
        this.stopOnFailure = stopOnFailure;
    }

    public RampUp getRampUp() {
        return rampUp;
    }

    public void setRampUp(RampUp rampUp) {
        this.rampUp = rampUp;
    }

    // JSON serialization
    public String toJson() throws JsonProcessingException {
        // A new mapper is created on each call, so no configuration is shared between calls.
        ObjectMapper objectMapper = new ObjectMapper();
        // ALWAYS keeps unset fields as null instead of dropping them. For example, a config with
        // only loadDuration(30) yields "duration":30, "numThreads":null and "stopOnFailure":true
        // among its keys.
        objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        return objectMapper.writeValueAsString(this);
    }
}
