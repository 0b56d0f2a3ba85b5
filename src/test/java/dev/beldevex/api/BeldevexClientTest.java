/*
 * Checks the client end to end, either against the echo server or through calls that deploy, apply
 * and start things. Each test builds a request, a mock description or a scenario, passes it to the
 * client, and then checks the echoed reply or the exception it expects. One EchoServer is started
 * before all tests and stopped after them, so every test shares its port. The worker and
 * local-cluster tests rely on their order of calls: the first removal succeeds and the second one
 * throws.
 */
package dev.beldevex.api;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldevex.exception.BeldevexException;
import dev.beldevex.model.AsyncScenario;
import dev.beldevex.model.MockDescription;
import dev.beldevex.model.Parser;
import dev.beldevex.model.RequestV2;
import dev.beldevex.model.Response;
import dev.beldevex.model.ResponseV2;
import dev.beldevex.model.StepV1;
import dev.beldevex.model.TestDescription;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BeldevexClientTest {
    static EchoServer server;
    final BeldevexClient client = new BeldevexClient("beldevex", 35142);

    @BeforeAll
    static void start() throws Exception {
        server = new EchoServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void sendsAGetWithPathAndQueryParameters() throws Exception {
        // The {id} placeholder is filled from pathParams, so the server sees /users/7. The space
        // in the query value arrives as %20, as the assertions below check.
        RequestV2 request = RequestV2.builder().url(server.url()).path("/users/{id}").method("GET")
                .pathParams(Map.of("id", 7)).queryParams(Map.of("verbose", "yes please")).build();

        ResponseV2 response = client.sendRequest(request);

        assertEquals(200, response.getStatusCode());
        assertTrue(response.getBody().contains("\"path\":\"/users/7\""), response.getBody());
        assertTrue(response.getBody().contains("\"query\":\"verbose=yes%20please\""), response.getBody());
        // EchoServer adds the header as X-Trace, but the lookup here uses the lower-case name.
        assertEquals("trace-GET", response.getHeaders().get("x-trace"));
        // EchoServer sets a cookie named session to the lower-cased method, so a GET gives the
        // value get.
        assertEquals("get", response.getCookies().get("session"));
    }

    @Test
    void sendsAPostWithBodyHeaderAndCookies() throws Exception {
        RequestV2 request = RequestV2.builder().url(server.url()).path("/users").method("POST")
                .body("{\"name\":\"ada\"}").headers(Map.of("X-Token", "t1")).cookies(Map.of("theme", "dark"))
                .build();

        ResponseV2 response = client.sendRequest(request);

        assertEquals(201, response.getStatusCode());
        // The echo server inlines a received body that starts with a brace, so this JSON appears
        // unquoted inside the echo.
        assertTrue(response.getBody().contains("\"body\":{\"name\":\"ada\"}"), response.getBody());
        assertTrue(response.getBody().contains("\"token\":\"t1\""), response.getBody());
        // The cookies map reaches the server as a Cookie header of the form name=value.
        assertTrue(response.getBody().contains("\"cookie\":\"theme=dark\""), response.getBody());
        assertEquals("post", response.getCookies().get("session"));
    }

    @Test
    void sendsFormParametersWhenThereIsNoBody() throws Exception {
        // There is no body, so the form parameters are sent URL-encoded. The echo quotes user=ada
        // because it does not start with a brace.
        RequestV2 request = RequestV2.builder().url(server.url()).path("/login").method("POST")
                .formParams(Map.of("user", "ada")).build();

        ResponseV2 response = client.sendRequest(request);

        assertTrue(response.getBody().contains("\"body\":\"user=ada\""), response.getBody());
        assertTrue(response.getBody().contains("\"type\":\"application/x-www-form-urlencoded\""), response.getBody());
    }

    @Test
    void aRequestToAClosedPortThrows() throws Exception {
        // Binding to port 0 gets a free port, and closing the socket at once leaves nothing
        // listening on it, so the request fails to connect.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        RequestV2 request = RequestV2.builder().url("http://127.0.0.1:" + closed).path("/").method("GET").build();

        assertThrows(BeldevexException.class, () -> client.sendRequest(request));
    }

    @Test
    void deploysAndDeletesTheWorker() throws Exception {
        // The first delete succeeds. The second delete on the same namespace must throw with this
        // exact message.
        client.deployBeldevexWorker("team-a", "", "", "", "", false);
        client.deleteBeldevexWorker("team-a", "", "", "");

        BeldevexException thrown = assertThrows(BeldevexException.class,
                () -> client.deleteBeldevexWorker("team-a", "", "", ""));
        assertEquals("no worker in namespace team-a", thrown.getMessage());
    }

    @Test
    void appliesAndRemovesTheLocalCluster() throws Exception {
        // After a single apply, only the first removal succeeds.
        client.applyLocal();
        client.removeLocal();

        assertThrows(BeldevexException.class, client::removeLocal);
    }

    @Test
    void kubeconfigMustBeReadable() {
        // The expected path is KUBECONFIG when it is set and non-empty, and otherwise HOME plus
        // /.kube/config. For example, with KUBECONFIG unset and HOME=/home/u, the test expects
        // /home/u/.kube/config.
        String expected = System.getenv("KUBECONFIG") != null && !System.getenv("KUBECONFIG").isEmpty()
                ? System.getenv("KUBECONFIG") : System.getenv("HOME") + "/.kube/config";
        assertEquals(expected, client.getKubeConfigPath());

        BeldevexException thrown = assertThrows(BeldevexException.class,
                () -> client.addKubeConfig("ctx", "cluster", "/nonexistent/kubeconfig"));
        // The error message must name the path that could not be read.
        assertTrue(thrown.getMessage().contains("/nonexistent/kubeconfig"));
    }

    @Test
    void appliesAMockDescriptionOnlyWithATarget() throws Exception {
        // Reuses the YAML from MockDescriptionTest and mocks listUsers with an empty JSON array
        // before the description is wrapped in an Endpoint.
        MockDescription mock = Parser.fromYaml(dev.beldevex.model.MockDescriptionTest.YAML, MockDescription.class);
        Response response = new Response();
        response.setBlob("[]");
        mock.mockMethod("listUsers", response);
        Endpoint endpoint = new Endpoint(mock);

        // Applying with a target succeeds, while the same endpoint with an empty target throws a
        // message that starts with "no target".
        client.mockerApply("", "", "", "", "localhost:35142", endpoint);

        BeldevexException thrown = assertThrows(BeldevexException.class,
                () -> client.mockerApply("", "", "", "", "", endpoint));
        assertTrue(thrown.getMessage().startsWith("no target"), thrown.getMessage());
    }

    @Test
    void startsTheTesterAndDeploysTheDashboard() {
        TestDescription description = new TestDescription("smoke", "v1");
        // A StepV1 with no fields set is enough for the tester start call below.
        description.addStep(new StepV1());

        assertDoesNotThrow(() -> client.testerStart("", "", "", "", "localhost:35142", new Scenario(description)));
        BeldevexException thrown = assertThrows(BeldevexException.class,
                () -> client.testerStart("", "", "", "", "", new Scenario(description)));
        assertTrue(thrown.getMessage().startsWith("no target"), thrown.getMessage());
        assertDoesNotThrow(() -> client.deployDashboard(""));
    }

    @Test
    void namesAnAsyncRequestFromItsPathAndMethod() {
        RequestV2 request = RequestV2.builder().url(server.url()).path("/users/{id}").method("GET").build();

        // Adding the request to a scenario gives it a name built from its method and path. Here
        // GET with /users/{id} becomes get_users_id.
        new AsyncScenario("users").addAsyncRequest(request);

        assertEquals("get_users_id", request.getName());
    }
}
