/*
 * Shares one YAML mapper and one JSON mapper for converting objects to and from text, and guesses
 * a string's format by trying JSON first and then YAML. Both mappers omit null properties when
 * writing.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

public final class Parser {
    public static final String yaml = "yaml";
    public static final String json = "json";
    public static final String unknown = "unknown";

    /**
     * SPLIT_LINES off keeps long strings on one YAML line, and MINIMIZE_QUOTES leaves quotes off
     * strings that do not need them.
     */
    public static final ObjectMapper yamlMapper = new ObjectMapper(
        YAMLFactory.builder()
            .configure(YAMLGenerator.Feature.MINIMIZE_QUOTES, true)
            .configure(YAMLGenerator.Feature.SPLIT_LINES, false)
            .build()
    ).setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static final ObjectMapper jsonMapper = new ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static ObjectMapper getYamlMapper() {
        return yamlMapper;
    }

    private Parser() {
    }

    public static String toYaml(Object obj) throws Exception {
        return yamlMapper.writeValueAsString(obj);
    }

    public static <T> T fromYaml(String yaml, Class<T> clazz) throws Exception {
        return yamlMapper.readValue(yaml, clazz);
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws Exception {
        return jsonMapper.readValue(json, clazz);
    }

    public static String toJson(Object obj) throws Exception {
        return jsonMapper.writeValueAsString(obj);
    }

    /**
     * JSON is tried first because YAML parsing would also accept typical JSON input. For example,
     * {"a":1} gives json, while a: 1 fails as JSON but parses as YAML and gives yaml. The result
     * is unknown only when both parsers reject the input.
     */
    public static String detectFormat(String input) {
        try {
            jsonMapper.readTree(input);
            return json;
        } catch (Exception e) {
            try {
                yamlMapper.readTree(input);
                return yaml;
            } catch (Exception ex) {
                return unknown;
            }
        }
    }
}
