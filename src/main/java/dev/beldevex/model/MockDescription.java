/*
 * Models a mock specification of services, endpoints, an optional mock and stored responses, and
 * writes it as YAML. Both mockMethod overloads find a method among the endpoints and stamp its
 * endpoint, service and method names onto the caller's response. They then upsert a copy into
 * responses keyed by method name: an existing entry is overwritten via copyResponseFrom, otherwise
 * a new Response is appended. The find methods read the same endpoint lists without changing them.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class MockDescription {
    @JsonProperty("version")
    private String version = "v1";

    @JsonProperty("services")
    private List<Service> services = new ArrayList<>();

    @JsonProperty("endpoints")
    private List<Endpoint> endpoints = new ArrayList<>();

    @JsonProperty("mock")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Mock mock;

    @JsonProperty("responses")
    private List<Response> responses = new ArrayList<>();

    public List<Service> getServices() {
        return services;
    }

    public String toYaml() throws Exception {
        ObjectMapper mapper = new ObjectMapper(
            YAMLFactory.builder()
                .configure(YAMLGenerator.Feature.MINIMIZE_QUOTES, true)
                .build()
        );
        // NON_NULL drops a null mock but keeps the list fields, which start empty and are written
        // as empty sequences unless set to null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper.writeValueAsString(this);
    }

    public void mockMethod(String methodName, Response response) {
        // Every endpoint is scanned, so when several declare methodName, the last one's names end
        // up on the response.
        for (Endpoint ep : this.getEndpoints()) {
            if (ep.getMethods() == null) {
                continue;
            }
            Optional<Method> optionalMethod = ep.getMethods().stream()
                .filter(method -> method.getName().equals(methodName))
                .findFirst();

            if (optionalMethod.isPresent()) {
                Method method = optionalMethod.get();
                response.setEndpointName(ep.getName());
                response.setServiceName(ep.getServiceName());
                response.setMethodName(method.getName());
            }
        }

        // The copy is stored whenever methodName is non-null, even if no endpoint declared it; in
        // that case the response keeps whatever endpoint and service names it already had.
        if (methodName != null) {
            // Only the first stored response with that method name is updated; duplicates already
            // in the list stay untouched.
            Optional<Response> maybeResponse = responses.stream()
                .filter(resp -> methodName.equals(resp.getMethodName()))
                .findFirst();

            if (maybeResponse.isPresent()) {
                maybeResponse.get().copyResponseFrom(response);
            } else {
                Response resp = new Response();
                resp.copyResponseFrom(response);
                this.responses.add(resp);
            }
        } else {
            System.err.println("Method with name " + methodName + " not found!");
        }
    }

    public void mockMethod(String urlPath, String methodName, Response response){
        // try to find method in each endpoint
        for (Endpoint ep : this.getEndpoints()) {
            // Objects.equals lets a null urlPath match endpoints whose path is null.
            if (!Objects.equals(ep.getPath(), urlPath) || ep.getMethods() == null) {
                continue;
            }

            // Here methodName is compared with each method's type, not its name; the stored
            // response is then keyed by the matched method's name.
            Optional<Method> optionalMethod = ep.getMethods().stream()
                .filter(method -> method.getType().equals(methodName))
                .findFirst();

            // Nothing is stored when no endpoint with this path has a method of that type, and
            // each matching endpoint performs its own upsert.
            if(optionalMethod.isPresent()){
                Method method = optionalMethod.get();
                response.setEndpointName(ep.getName());
                response.setServiceName(ep.getServiceName());
                response.setMethodName(method.getName());
                Optional<Response> maybeResponse = responses.stream()
                    .filter(resp -> method.getName().equals(resp.getMethodName()))
                    .findFirst();

                if (maybeResponse.isPresent()) {
                    maybeResponse.get().copyResponseFrom(response);
                } else {
                    Response resp = new Response();
                    resp.copyResponseFrom(response);
                    this.responses.add(resp);
                }
            }
        }
    }

    /**
     * Returns methodName itself when any endpoint declares a method with that name, otherwise
     * null, so it works as an existence check; a null methodName throws NullPointerException.
     */
    public String findResponseMethodName(String methodName){
        // try to find method in each endpoint
        for (Endpoint endpoint : endpoints) {
            if (endpoint.getMethods() == null) {
                continue;
            }
            Optional<Method> foundMethod = endpoint.getMethods().stream()
                .filter(method -> methodName.equals(method.getName()))
                .findFirst();
            if (foundMethod.isPresent()) {
                return foundMethod.get().getName();
            }
        }
        return null;
    }

    /**
     * Endpoints with null method lists are skipped; an empty Optional means no endpoint declares
     * the name.
     */
    public Optional<Endpoint> findEndpointForMethodName(String methodName) {
        return endpoints.stream()
            .filter(endpoint -> endpoint.getMethods() != null && endpoint.getMethods().stream()
                .anyMatch(method -> method.getName().equals(methodName)))
            .findFirst();
    }

    public List<Endpoint> getEndpoints() {
        return this.endpoints;
    }


    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }
}
