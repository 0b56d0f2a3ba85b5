/*
 * Builds a test description that holds one test with its services, endpoints, scenarios and
 * requests, and renders it as YAML. The constructor seeds one scenario and one pattern that starts
 * it, and addStep writes into that first scenario. Lists start empty; the add methods grow them
 * and the setters replace them. toYamlV1 serializes the current state each time it is called.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.util.ArrayList;
import java.util.List;

public class TestDescription {

    /**
     * Version of the schema used for the test.
     */
    @JsonProperty("version")
    private String version;

    @JsonProperty("test")
    private Test test = new Test();

    @JsonProperty("services")
    private List<Service> services = new ArrayList<>();

    @JsonProperty("endpoints")
    private List<Endpoint> endpoints = new ArrayList<>();

    @JsonProperty("scenarios")
    private List<Scenario> scenarios = new ArrayList<>();

    @JsonProperty("requests")
    private List<Request> requests = new ArrayList<>();

    /**
     * Creates a description with one test pattern starting at "1s" and one scenario.
     *
     * @param name    Name of the test and of its scenario.
     * @param version Version of the schema used for the test.
     */
    public TestDescription(String name, String version) {
        // Example: new TestDescription("login", "1") gives test login with one pattern {startAt:
        // 1s, scenarioName: login} and a scenarios list holding one scenario named login.
        test.setName(name);
        this.version = version;
        TestPattern testPattern = new TestPattern();
        testPattern.setStartAt("1s");
        testPattern.setScenario(name);
        test.getTestPattern().add(testPattern);
        // We share the same name for the test and the scenario
        scenarios.add(new Scenario(name));
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Relies on the constructor having placed the scenario at index 0; steps go into it in call
     * order.
     */
    public void addStep(Step step) {
        scenarios.get(0).addStep(step);
    }

    public List<Service> getServices() {
        return this.services;
    }

    public List<Endpoint> getEndpoints() {
        return this.endpoints;
    }

    public void addEndpoint(Endpoint endpoint) {
        this.endpoints.add(endpoint);
    }

    /**
     * Has the same effect as addEndpoints: both append to the current list.
     */
    public void appendEndpoints(List<Endpoint> endpoints) {
        this.endpoints.addAll(endpoints);
    }

    public void addEndpoints(List<Endpoint> endpoints) {
        this.endpoints.addAll(endpoints);
    }

    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public void addService(Service service) {
        this.services.add(service);
    }

    public void addServices(List<Service> services) {
        this.services.addAll(services);
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public void addRequest(Request request) {
        this.requests.add(request);
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void setRequests(List<Request> requests) {
        this.requests = requests;
    }
    public String toYamlV1() throws JsonProcessingException {

        // A new mapper is built on each call. MINIMIZE_QUOTES leaves plain strings unquoted, and
        // disabling SPLIT_LINES keeps long strings on one line.
        ObjectMapper yamlMapper = new ObjectMapper(YAMLFactory.builder()
            .configure(YAMLGenerator.Feature.MINIMIZE_QUOTES, true)
            .configure(YAMLGenerator.Feature.SPLIT_LINES, false).build());

        // Null fields are dropped across the whole tree. Under Jackson's default view handling,
        // the V1 view then writes properties tagged for V1 and any untagged ones.
        yamlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return yamlMapper.writerWithView(ScenarioViews.V1.class).writeValueAsString(this);
    }

}
