/*
 * Writes StepV1 objects as a JSON array with one object per step, holding requestName and asserts
 * where they are set. An empty list yields [].
 */
package dev.beldevex.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

// Custom serializer for List<StepV1>
public class StepSerializerV1 extends JsonSerializer<List<StepV1>> {
    @Override
    public void serialize(List<StepV1> steps, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        gen.writeStartArray();
        for (StepV1 step : steps) {
            gen.writeStartObject();

            if (step.getRequestName() != null && !step.getRequestName().isEmpty()) {
                gen.writeStringField("requestName", step.getRequestName());
            }
            // Unlike requestName, an empty asserts string is still written as an empty string;
            // only null is skipped.
            if (step.getAsserts() != null) {
                gen.writeObjectField("asserts", step.getAsserts());
            }
            gen.writeEndObject();
        }
        gen.writeEndArray();
    }
}
