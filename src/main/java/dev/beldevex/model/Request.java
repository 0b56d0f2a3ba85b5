/*
 * Reads Request values from JSON or YAML text, creating a fresh mapper on each call. listFromJson
 * parses a JSON array into a list and lets Jackson's exceptions escape as they are, whereas the
 * single-value readers convert them to BeldevexException.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import dev.beldevex.exception.BeldevexException;

import java.io.IOException;
import java.util.List;

public class Request extends Value {
    public static List<Request> listFromJson(String json) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Inclusion settings govern only writing, so NON_NULL has no effect on parsing here or in
        // the readers below.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The anonymous TypeReference subclass keeps the List<Request> element type at run time,
        // so the elements become Request objects rather than maps.
        TypeReference<List<Request>> typeRef = new TypeReference<List<Request>>() {
        };
        return mapper.readValue(json, typeRef);
    }

    /**
     * Jackson parse errors are IOExceptions, so they surface as BeldevexException carrying only the
     * message text.
     */
    public static Request fromYaml(String yaml) throws BeldevexException {
        try {
            ObjectMapper mapper = new ObjectMapper(
                YAMLFactory.builder()
                    .configure(YAMLGenerator.Feature.MINIMIZE_QUOTES, true)
                    .build()
            );
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return mapper.readValue(yaml, Request.class);
        } catch (IOException e) {
            throw new BeldevexException("failed to parse yaml: " + e.getMessage());
        }
    }

    public static Request fromJson(String json) throws BeldevexException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return mapper.readValue(json, Request.class);
        } catch (IOException e) {
            // The cause is not attached, so only the message, prefixed with failed to parse json,
            // survives.
            throw new BeldevexException("failed to parse json: " + e.getMessage());
        }
    }
}
