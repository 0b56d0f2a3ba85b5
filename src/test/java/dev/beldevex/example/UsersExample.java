/*
 * Starts an in-memory users service on an ephemeral port and drives the client against it. The
 * client sends one POST, then runs a two-request scenario with a 201 check as an integration test
 * and again with a load count of 5, and finally deploys the dashboard. The server is stopped in
 * finally even when a client call throws.
 */
package dev.beldevex.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.beldevex.api.BeldevexClient;
import dev.beldevex.model.AsyncLoadTestStatus;
import dev.beldevex.model.AsyncRequestResponse;
import dev.beldevex.model.AsyncScenario;
import dev.beldevex.model.AsyncTestStatus;
import dev.beldevex.model.LoadTestConfig;
import dev.beldevex.model.RequestV2;
import dev.beldevex.model.ResponseV2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the library against a small users service on 127.0.0.1: one request, a scenario as an
 * integration test and as a load test, and the dashboard.
 */
public class UsersExample {
    /**
     * The handler reads and changes this list only inside a block synchronized on it, and the list
     * keeps its entries for the life of the program.
     */
    private static final List<String> users = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/users", UsersExample::users);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            BeldevexClient client = new BeldevexClient("beldevex", 35142);

            // This POST stores the first user, so the printed reply should be 201 with id 1.
            ResponseV2 response = client.sendRequest(RequestV2.builder().url(url).path("/users").method("POST")
                    .body("{\"name\":\"grace\"}").build());
            System.out.println("POST /users: " + response.getStatusCode() + " " + response.getBody());

            AsyncScenario scenario = new AsyncScenario("users");
            // The returned handle is kept so the scenario can assert on this request's status
            // code.
            AsyncRequestResponse create = scenario.addAsyncRequest(RequestV2.builder().url(url).path("/users")
                    .method("POST").body("{\"name\":\"ada\"}").build());
            scenario.addAsyncRequest(RequestV2.builder().url(url).path("/users").method("GET").build());
            scenario.addAssert(create.requestStatusCheck(201));

            // The default config runs the scenario once as an integration test.
            AsyncTestStatus integration = AsyncTestStatus.create(
                    client.sendScenario(scenario, LoadTestConfig.builder().build()));
            System.out.println("integration test: " + integration.getOverallStatus());

            // With loadCount(5), the result is a load-test status, which is why the scenario
            // status is cast to the load-test type to read its statistics.
            AsyncTestStatus load = AsyncTestStatus.create(
                    client.sendScenario(scenario, LoadTestConfig.builder().loadCount(5).build()));
            AsyncLoadTestStatus.AsyncScenarioStatus loaded = (AsyncLoadTestStatus.AsyncScenarioStatus) load.getScenario("users");
            System.out.println("load test: " + loaded.getStats().toJson());

            client.deployDashboard("");
        } finally {
            server.stop(0);
        }
    }

    /** GET lists the users as JSON; POST adds the one in its body and answers it with 201. */
    private static void users(HttpExchange exchange) throws IOException {
        // The code stays 200 unless the request is a POST.
        int code = 200;
        String body;
        synchronized (users) {
            if ("POST".equals(exchange.getRequestMethod())) {
                String user = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The id is the list size plus one, taken before the add, and it is inserted after
                // the first brace. For example, the first POST of {"name":"grace"} is stored as
                // {"id":1,"name":"grace"}.
                users.add(user.replaceFirst("\\{", "{\"id\":" + (users.size() + 1) + ","));
                body = users.get(users.size() - 1);
                code = 201;
            } else {
                // Stored users are joined into a JSON array, so an empty list gives [].
                body = "[" + String.join(",", users) + "]";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
