package dev.beldevex.api;

import dev.beldevex.model.MockDescription;

/**
 * An endpoint to mock, described by its mock description.
 */
public class Endpoint {
    private final MockDescription mockDescription;

    public Endpoint(MockDescription mockDescription) {
        this.mockDescription = mockDescription;
    }

    public MockDescription getMockDescription() {
        return mockDescription;
    }
}
