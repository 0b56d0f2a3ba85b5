/*
 * Reads a JSON array into StepV1 objects, copying requestName and asserts when they are present
 * and non-empty. Input that is not an array gives an empty list.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Custom deserializer for List<Step>
public class StepDeserializerV1 extends JsonDeserializer<List<Step>> {
    @Override
    public List<Step> deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException {
        List<Step> steps = new ArrayList<>();
        JsonNode array = p.getCodec().readTree(p);
        if (array.isArray()) {
            for (JsonNode node : array) {
                // Currently, only StepV1 is supported
                StepV1 step = new StepV1();
                if (node.has("requestName") && !node.get("requestName").asText().isEmpty()) {
                    step.setRequestName(node.get("requestName").asText());
                }
                // asText returns an empty string for object and array nodes, so only scalar
                // asserts values are kept.
                if (node.has("asserts") && !node.get("asserts").asText().isEmpty()) {
                    step.setAsserts(node.get("asserts").asText());
                }
                // A node that lacks both fields still yields a step, with both fields null.
                steps.add(step);
            }
        }
        return steps;
    }
}
