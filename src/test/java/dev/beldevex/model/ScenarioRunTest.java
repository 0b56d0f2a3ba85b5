/*
 * Runs scenarios through the client against a shared EchoServer and reads the results. Each test
 * builds an AsyncScenario from requests, asserts, variables and nested scenarios, sends it with a
 * LoadTestConfig, and turns the returned text into a status through AsyncTestStatus.create. The
 * default config gives an integration status, and a load count gives a load status with statistics
 * per scenario and per request.
 */
package dev.beldevex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.beldevex.api.BeldevexClient;
import dev.beldevex.api.EchoServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScenarioRunTest {
    /**
     * Started once in start and stopped in stop, so every test sends its requests to this server's
     * single ephemeral port.
     */
    static EchoServer server;
    final BeldevexClient client = new BeldevexClient("beldevex", 35142);
    final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        server = new EchoServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    RequestV2 request(String method, String path) {
        return RequestV2.builder().url(server.url()).path(path).method(method).build();
    }

    @Test
    void runsAnIntegrationTestWithVariablesAssertsAndANestedScenario() throws Exception {
        AsyncScenario scenario = new AsyncScenario("users");
        RequestV2 post = request("POST", "/users");
        // The echo server inlines a body that starts with a brace, so its reply holds
        // "body":{"id":7}, and the path body.id then reads 7.
        post.setBody("{\"id\":7}");
        AsyncRequestResponse create = scenario.addAsyncRequest(post);
        scenario.addAssert(create.requestStatusCheck(201));
        AsyncRequestResponse fetch = scenario.addAsyncRequest(
                RequestV2.builder().url(server.url()).path("/users/{id}").method("GET")
                        .pathParams(Map.of("id", scenario.getAsyncVar("userId"))).build());
        // userId is bound on the fetch request from body.id in the create reply, so {id} becomes 7
        // and the server sees /users/7.
        fetch.setAsyncVar("userId", create.getAsyncRequestValue("body.id"));
        AsyncScenario inner = new AsyncScenario("inner");
        AsyncRequestResponse health = inner.addAsyncRequest(request("GET", "/health"));
        // The echo server sets X-Trace to trace- plus the method, so the exported value is
        // trace-GET.
        inner.exportAsyncVar("trace", health.getResponseHeaderValue("X-Trace"));
        scenario.addAsyncScenario(inner);
        scenario.addAssert(scenario.getAsyncVar("userId") + " == 7");
        // The expected string is quoted inside the expression, while the numeric compare of userId
        // above is not.
        scenario.addAssert(inner.getAsyncScenarioValue("trace") + " == \"trace-GET\"");

        AsyncTestStatus status = AsyncTestStatus.create(client.sendScenario(scenario, LoadTestConfig.builder().build()));

        assertInstanceOf(AsyncIntegrationTestStatus.class, status);
        AsyncIntegrationTestStatus.AsyncScenarioStatus users =
                (AsyncIntegrationTestStatus.AsyncScenarioStatus) status.getScenario("users");
        assertTrue(users.assertStatus(), users.getError());
        // With null, both users and its nested inner scenario are returned, which makes two.
        assertEquals(2, status.getScenarios(null).size());
        assertEquals(List.of("inner"), users.getSubScenarios().stream().map(s -> s.getName()).toList());
        AsyncTestStatus.BaseAsyncRequestStatus fetched = status.getRequest("users", "get_users_id");
        assertTrue(fetched.getResponse(null).contains("\"path\":\"/users/7\""), fetched.getResponse(null));
        assertEquals("7", fetched.getVarValue("userId"));
        JsonNode overall = mapper.readTree(status.getOverallStatus());
        // The overall status lists only the top-level scenario.
        assertEquals(1, overall.size());
        assertEquals("users", overall.at("/0/name").asText());
        assertEquals("finished", overall.at("/0/status").asText());
    }

    @Test
    void aFailingAssertFailsItsScenario() throws Exception {
        AsyncScenario scenario = new AsyncScenario("broken");
        AsyncRequestResponse list = scenario.addAsyncRequest(request("GET", "/users"));
        // The echo server answers GET with 200, so this 404 check fails, and the error quotes the
        // expression requests.get_users.code == 404.
        scenario.addAssert(list.requestStatusCheck(404));

        AsyncTestStatus status = AsyncTestStatus.create(client.sendScenario(scenario, LoadTestConfig.builder().build()));

        AsyncIntegrationTestStatus.AsyncScenarioStatus broken =
                (AsyncIntegrationTestStatus.AsyncScenarioStatus) status.getScenario("broken");
        assertFalse(broken.assertStatus());
        assertEquals("assert failed: requests.get_users.code == 404", broken.getError());
        // A scenario name that was never sent makes getScenario throw instead of returning null.
        assertThrows(RuntimeException.class, () -> status.getScenario("missing"));
    }

    @Test
    void aNestedScenarioWhoseUntilIsNeverMetFailsAfterItsRetries() throws Exception {
        AsyncScenario scenario = new AsyncScenario("poll");
        AsyncScenario inner = new AsyncScenario("inner");
        AsyncRequestResponse health = inner.addAsyncRequest(request("GET", "/health"));
        // The until condition wants 204, but the echo server answers GET with 200, so the
        // condition is never met. The inner failure also fails the outer poll scenario.
        scenario.addAsyncScenario(inner, health.requestStatusCheck(204), 2, 0);

        AsyncTestStatus status = AsyncTestStatus.create(client.sendScenario(scenario, LoadTestConfig.builder().build()));

        AsyncIntegrationTestStatus.AsyncScenarioStatus polled =
                (AsyncIntegrationTestStatus.AsyncScenarioStatus) status.getScenario("inner");
        assertEquals("until not met: requests.get_health.code == 204", polled.getError());
        // The inner scenario still reports a single request entry.
        assertEquals(1, polled.getRequests().size());
        assertFalse(((AsyncIntegrationTestStatus.AsyncScenarioStatus) status.getScenario("poll")).assertStatus());
    }

    @Test
    void runsALoadTestAndReadsItsStatistics() throws Exception {
        AsyncScenario scenario = new AsyncScenario("users");
        AsyncRequestResponse list = scenario.addAsyncRequest(request("GET", "/users"));
        scenario.addAssert(list.requestStatusCheck(200));

        AsyncTestStatus status = AsyncTestStatus.create(
                client.sendScenario(scenario, LoadTestConfig.builder().loadCount(5).build()));

        assertInstanceOf(AsyncLoadTestStatus.class, status);
        TestStat scenarioStat = ((AsyncLoadTestStatus.AsyncScenarioStatus) status.getScenario("users")).getStats();
        assertEquals(5, scenarioStat.getCount());
        assertEquals(5, scenarioStat.getExecuted());
        assertEquals(0, scenarioStat.getFail());
        AsyncLoadTestStatus.AsyncRequestStatus request =
                (AsyncLoadTestStatus.AsyncRequestStatus) status.getRequest("users", "get_users");
        TestStat requestStat = request.getTestStatus();
        assertEquals(5, requestStat.getExecuted());
        assertNotNull(requestStat.getAvgLatency());
        assertTrue(requestStat.getMinLatency() <= requestStat.getMaxLatency());
        // Status codes are keyed as strings, so five 200 replies give {"200": 5}.
        assertEquals(Map.of("200", 5), requestStat.getCodeTable());
        // The response kept for code 200 is the echoed JSON, whose path field is /users.
        assertEquals("/users", mapper.readTree(request.getLoadTestResponse("200", null)).get("path").asText());
        assertEquals(List.of(Map.of("name", "users", "status", "finished")),
                mapper.readValue(status.getOverallStatus(), List.class));
    }

    @Test
    void aLoadTestStopsAtItsFirstFailedRunByDefault() throws Exception {
        AsyncScenario scenario = new AsyncScenario("users");
        // A 500 check against a 200 reply fails on the first run, and with the default config the
        // load stops there. The counts are then 5 planned, 1 executed and 1 failed, and the
        // overall status reads failed.
        scenario.addAssert(scenario.addAsyncRequest(request("GET", "/users")).requestStatusCheck(500));

        AsyncTestStatus status = AsyncTestStatus.create(
                client.sendScenario(scenario, LoadTestConfig.builder().loadCount(5).build()));

        TestStat stat = ((AsyncLoadTestStatus.AsyncScenarioStatus) status.getScenario("users")).getStats();
        assertEquals(5, stat.getCount());
        assertEquals(1, stat.getExecuted());
        assertEquals(1, stat.getFail());
        assertEquals(List.of(Map.of("name", "users", "status", "failed")),
                mapper.readValue(status.getOverallStatus(), List.class));
    }
}
