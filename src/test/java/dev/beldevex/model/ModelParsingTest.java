/*
 * Checks how the model classes write and read their forms. It covers the version-one YAML of a
 * test description, the version-two JSON of an async scenario, the JSON of a response value,
 * format detection, builder-based parsing of a multipart parameter, and the error raised for bad
 * request JSON.
 */
package dev.beldevex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.beldevex.exception.BeldevexException;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModelParsingTest {
    @Test
    void testDescriptionWritesItsScenarioStepsAsVersionOne() throws Exception {
        // The description's name is reused as the test pattern's scenario name and as the single
        // scenario's name.
        TestDescription description = new TestDescription("smoke", "v1");
        StepV1 step = new StepV1();
        step.setRequestName("get_users");
        step.setAsserts("requests.get_users.code == 200");
        description.addStep(step);
        // addEndpoint and appendEndpoints both add to the same list, so two endpoints are written.
        description.addEndpoint(new Endpoint());
        description.appendEndpoints(List.of(new Endpoint()));

        JsonNode written = Parser.getYamlMapper().readTree(description.toYamlV1());
        assertEquals("smoke", written.at("/test/testPattern/0/scenarioName").asText());
        // Nothing sets a start time here, so the written value is the default of 1s.
        assertEquals("1s", written.at("/test/testPattern/0/startAt").asText());
        assertEquals("smoke", written.at("/scenarios/0/name").asText());
        assertEquals("get_users", written.at("/scenarios/0/steps/0/requestName").asText());
        assertEquals("requests.get_users.code == 200", written.at("/scenarios/0/steps/0/asserts").asText());
        assertEquals(2, written.get("endpoints").size());
    }

    @Test
    void asyncScenarioWritesItsExportStepLastOnEveryCall() throws Exception {
        AsyncScenario scenario = new AsyncScenario("users");
        scenario.addAssert("vars.a == 1");
        scenario.exportAsyncVar("a", "vars.a");
        // The export is written as a step only when JSON is produced. It is not stored, so
        // repeated calls give the same text.
        String first = scenario.toJsonV2();

        assertEquals(first, scenario.toJsonV2());
        scenario.addAssert("vars.b == 2");
        JsonNode steps = new ObjectMapper().readTree(scenario.toJsonV2()).at("/0/steps");
        // Two asserts and the export make three written steps, with varExport last, while getSteps
        // still holds only the two asserts.
        assertEquals(3, steps.size());
        assertEquals("vars.a", steps.at("/2/varExport/a").asText());
        assertEquals(2, scenario.getSteps().size());
    }

    @Test
    void responseValueWritesItsPythonScript() throws Exception {
        ResponseValue value = new ResponseValue();
        value.setPython("def handler(req): return 200");

        // The script is written under the key python exactly as it was set.
        assertEquals("def handler(req): return 200",
                new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(value)).get("python").asText());
    }

    @Test
    void detectsTheFormat() {
        assertEquals(Parser.json, Parser.detectFormat("{\"a\": 1}"));
        assertEquals(Parser.yaml, Parser.detectFormat("a: 1"));
        // Text that neither JSON nor YAML can parse, such as an unclosed bracket, is reported as
        // unknown.
        assertEquals(Parser.unknown, Parser.detectFormat("a: [1"));
    }

    @Test
    void multipartParamIsBuiltThroughItsBuilderAndNeedsAName() throws Exception {
        // The value is built through the class's builder. The decoded flag stays false when the
        // JSON does not give it.
        MultipartParam param = Parser.fromJson("{\"name\": \"file\", \"filename\": \"a.txt\", \"value\": \"abc\"}",
                MultipartParam.class);
        assertEquals("file", param.getName());
        assertEquals("a.txt", param.getFilename());
        assertEquals("abc", param.getValue());
        assertFalse(param.isDecoded());

        // The builder requires a name, and its message ends up in the exception that parsing
        // throws.
        Exception missing = assertThrows(Exception.class,
                () -> Parser.fromJson("{\"value\": \"abc\"}", MultipartParam.class));
        assertTrue(missing.getMessage().contains("name is required"));
    }

    @Test
    void requestFromBadJsonThrows() {
        // A parse failure is raised as BeldevexException whose message starts with "failed to
        // parse json".
        BeldevexException thrown = assertThrows(BeldevexException.class, () -> Request.fromJson("{not json"));
        assertTrue(thrown.getMessage().startsWith("failed to parse json"));
    }
}
