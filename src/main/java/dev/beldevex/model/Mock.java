/*
 * Holds a description and a list of response configurations; each is left out of the output only
 * when it is null.
 */
package dev.beldevex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Mock {
    @JsonProperty("description")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;

    @JsonProperty("responses")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ResponseConfig> responses = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public List<ResponseConfig> getResponses() {
        return responses;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The list starts empty so addResponse works at once. setResponses stores the caller's list
     * itself, so later adds change that list, and a null list makes addResponse throw
     * NullPointerException.
     */
    public void setResponses(List<ResponseConfig> responses) {
        this.responses = responses;
    }

    public void addResponse(ResponseConfig response) {
        this.responses.add(response);
    }
}
