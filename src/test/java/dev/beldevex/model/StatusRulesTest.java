/*
 * Tests, on hand-written JSON, how a status built by AsyncTestStatus.create orders a scenario's
 * requests and resolves variable values. The helpers build a result list of one test, one finished
 * scenario "s" and the given requests, and each test reads the parsed objects back.
 */
package dev.beldevex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * Rules of the status classes that a real run does not easily reach, on hand-made results.
 */
class StatusRulesTest {
    /**
     * The state is spliced in as raw JSON text, so callers must pass a complete object such as
     * "{}".
     */
    static String request(String name, String state) {
        return "{'type': 'request', 'description': 's." + name + "', 'nestedInfo': 't.s." + name
                + "', 'parent': 't.s', 'state': " + state + "}";
    }

    static AsyncTestStatus status(String... requests) throws Exception {
        String json = "{'id': 't', 'results': [{'type': 'test'}, {'type': 'scenario', 'description': 's', "
                + "'nestedInfo': 't.s', 'parent': 't', 'status': 'finished'}, " + String.join(", ", requests) + "]}";
        // Literals use single quotes for readability and all become double quotes here, so no
        // value may contain an apostrophe.
        return AsyncTestStatus.create(json.replace('\'', '"'));
    }

    @Test
    void requestsAreOrderedByTheirIdsAsText() throws Exception {
        // Ten requests push ids past one digit, which is what exposes ordering as text.
        String[] requests = IntStream.rangeClosed(1, 10).mapToObj(i -> request("r" + i, "{}")).toArray(String[]::new);

        List<String> names = status(requests).getScenario("s").getRequests().stream()
                .map(AsyncTestStatus.BaseAsyncRequestStatus::getName).collect(Collectors.toList());

        // Ids are the positions 2 to 11, and "10" and "11" sort before "2".
        assertEquals(List.of("r9", "r10", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"), names);
    }

    @Test
    void variablesAreLookedUpInExportsThenVarsThenScenarioVars() throws Exception {
        AsyncTestStatus.BaseAsyncRequestStatus request = status(request("r", "{'exports': {'a': 'e', 'n': null}, "
                + "'vars': {'a': 'v', 'b': 'v', 'n': 'v'}, 'scenarioVars': {'a': 's', 'b': 's', 'c': 's'}}"))
                .getRequest("s", "r");

        assertEquals("e", request.getVarValue("a"));
        assertEquals("v", request.getVarValue("b"));
        assertEquals("s", request.getVarValue("c"));
        // A null export for "n" still wins and yields null, not the var "v".
        assertNull(request.getVarValue("n"));
        // A name found in none of the three maps throws instead of returning null.
        assertThrows(RuntimeException.class, () -> request.getVarValue("missing"));
    }
}
