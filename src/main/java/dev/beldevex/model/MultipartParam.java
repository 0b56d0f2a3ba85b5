/*
 * Immutable multipart form-data parameter created only through its Builder. Jackson deserializes
 * it by calling the builder's prefix-less methods and then build, which rejects a missing name.
 * The builder supplies an empty filename and decoded false when they are not given.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Represents a multipart form-data parameter with optional file handling
 */
@JsonDeserialize(builder = MultipartParam.Builder.class)
public class MultipartParam {
    private final String name;
    private final String filename;
    private final boolean decoded;
    private final String value;
    
    private MultipartParam(Builder builder) {
        this.name = builder.name;
        this.filename = builder.filename;
        this.decoded = builder.decoded;
        this.value = builder.value;
    }
    
    public String getName() {
        return name;
    }
    
    public String getFilename() {
        return filename;
    }
    
    public boolean isDecoded() {
        return decoded;
    }
    
    public String getValue() {
        return value;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * An empty prefix lets Jackson map a JSON property such as "filename" straight to the method
     * filename(...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String name;
        /**
         * Defaults apply when the property is not set: filename "" and decoded false, while value
         * stays null.
         */
        private String filename = "";
        private boolean decoded = false;
        private String value;
        
        public Builder name(String name) {
            this.name = name;
            return this;
        }
        
        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }
        
        public Builder decoded(boolean decoded) {
            this.decoded = decoded;
            return this;
        }
        
        public Builder value(String value) {
            this.value = value;
            return this;
        }
        
        public MultipartParam build() {
            // For example builder().value("x").build() throws IllegalArgumentException, as does
            // name(""), because name is the only required field.
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("name is required");
            }
            return new MultipartParam(this);
        }
    }
    
    @Override
    public String toString() {
        // Includes the value in full, so large or sensitive contents appear in any log that prints
        // this object.
        return "MultipartParam{" +
                "name='" + name + '\'' +
                ", filename='" + filename + '\'' +
                ", decoded=" + decoded +
                ", value='" + value + '\'' +
                '}';
    }
}
