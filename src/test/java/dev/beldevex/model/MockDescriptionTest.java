/*
 * Parses a shared YAML mock description, mocks its methods either by name or by path and type, and
 * checks what toYaml writes back and what the finders return. Mocking a method that already has a
 * response replaces its content instead of adding a second entry, and mocking a name that no
 * endpoint declares still adds a response.
 */
package dev.beldevex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

public class MockDescriptionTest {
    /**
     * Declares one service and two endpoints: /users with listUsers and createUser, and
     * /users/{id} with getUser. The empty last element makes the text end with a newline.
     * BeldevexClientTest also reads this constant.
     */
    public static final String YAML = String.join("\n",
            "version: v1",
            "services:",
            "  - name: users",
            "    port: 8080",
            "    protocol: rest",
            "endpoints:",
            "  - name: users-endpoint",
            "    serviceName: users",
            "    path: /users",
            "    methods:",
            "      - name: listUsers",
            "        type: GET",
            "      - name: createUser",
            "        type: POST",
            "  - name: user-endpoint",
            "    serviceName: users",
            "    path: /users/{id}",
            "    methods:",
            "      - name: getUser",
            "        type: GET",
            "");

    /**
     * Wraps a raw blob in a Response, the form that mockMethod takes.
     */
    static Response blob(String blob) {
        Response response = new Response();
        response.setBlob(blob);
        return response;
    }

    @Test
    void mocksMethodsByNameAndByPathAndTypeAndWritesThemBack() throws Exception {
        MockDescription mock = Parser.fromYaml(YAML, MockDescription.class);

        mock.mockMethod("listUsers", blob("[]"));
        // Mocking by path and type finds the method declared there: /users/{id} with GET is
        // getUser.
        mock.mockMethod("/users/{id}", "GET", blob("{\"id\":7}"));
        // A second response for the same method replaces the first one's content.
        mock.mockMethod("/users", "GET", blob("[{\"id\":7}]"));

        JsonNode written = Parser.getYamlMapper().readTree(mock.toYaml());
        JsonNode responses = written.get("responses");
        // Three mock calls give two entries, because the third call resolves to listUsers again.
        assertEquals(2, responses.size());
        // Entries keep the order of their first mocking, and each one records its method, its
        // endpoint and the endpoint's service.
        assertEquals("listUsers", responses.at("/0/methodName").asText());
        assertEquals("users-endpoint", responses.at("/0/endpointName").asText());
        assertEquals("users", responses.at("/0/serviceName").asText());
        // The blob is the one from the later call, which replaced [].
        assertEquals("[{\"id\":7}]", responses.at("/0/blob").asText());
        assertEquals("getUser", responses.at("/1/methodName").asText());
        assertEquals("user-endpoint", responses.at("/1/endpointName").asText());
        // Writing back keeps the parsed endpoints and services as well as the responses.
        assertEquals("/users/{id}", written.at("/endpoints/1/path").asText());
        assertEquals(8080, written.at("/services/0/port").asInt());
    }

    @Test
    void findsMethodsAndTheirEndpoints() throws Exception {
        MockDescription mock = Parser.fromYaml(YAML, MockDescription.class);

        // A declared method name comes back as is, and an unknown one gives null rather than an
        // exception.
        assertEquals("createUser", mock.findResponseMethodName("createUser"));
        assertNull(mock.findResponseMethodName("deleteUser"));
        // The endpoint finder returns an Optional, which is empty for an unknown method.
        assertEquals("user-endpoint", mock.findEndpointForMethodName("getUser").get().getName());
        assertFalse(mock.findEndpointForMethodName("deleteUser").isPresent());
    }

    @Test
    void passesOverEndpointsWithoutMethodsAndResponsesWithoutAMethodName() throws Exception {
        // Puts draft-endpoint, which has no serviceName and no methods, in front of the shared
        // endpoints. The substring starts at users-endpoint, so only the endpoints section of YAML
        // follows and its services are left out.
        MockDescription mock = Parser.fromYaml(String.join("\n",
                "endpoints:",
                "  - name: draft-endpoint",
                "    path: /users",
                YAML.substring(YAML.indexOf("  - name: users-endpoint"))), MockDescription.class);

        // undeclared matches no method, but it still becomes the first of the three entries
        // counted below.
        mock.mockMethod("undeclared", blob("{}"));
        mock.mockMethod("listUsers", blob("[]"));
        // POST on /users resolves to createUser, which becomes the third entry, at index 2.
        mock.mockMethod("/users", "POST", blob("{\"id\":1}"));

        JsonNode responses = Parser.getYamlMapper().readTree(mock.toYaml()).get("responses");
        assertEquals(3, responses.size());
        assertEquals("createUser", responses.at("/2/methodName").asText());
        // Both lookups skip the draft endpoint without methods and the response without a method
        // name.
        assertEquals("listUsers", mock.findResponseMethodName("listUsers"));
        assertEquals("users-endpoint", mock.findEndpointForMethodName("listUsers").get().getName());
    }
}
